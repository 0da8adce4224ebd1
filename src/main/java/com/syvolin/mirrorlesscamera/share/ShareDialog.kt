/*
 * Shows the share platforms as a horizontal row in a bottom panel and carries one ShareInfo from
 * the caller to the chosen platform. newInstance stores the info in the fragment arguments. When a
 * row is tapped, the adapter's listener reads the info back and calls that platform's doShare with
 * the hosting activity. Complete, cancel and error from the platform listener each dismiss the
 * dialog, and a click on the outer frame dismisses it as well.
 */
package com.syvolin.mirrorlesscamera.share

import android.app.DialogFragment
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import cn.sharesdk.framework.Platform
import cn.sharesdk.framework.PlatformActionListener

import com.syvolin.mirrorlesscamera.R

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.wrapContent

class ShareDialog : DialogFragment() {

    companion object {
        fun newInstance(shareInfo: ShareInfo) : ShareDialog {
            val dialog = ShareDialog()
            val bundle = Bundle()
            // The key "ShareInfo" must match the one read in the click listener; with a different
            // key the lookup returns null and a tap does nothing.
            bundle.putParcelable("ShareInfo",shareInfo)
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * The adapter is created with the fragment, so the platform row is fixed by PlatformList's
     * init when the dialog object is constructed.
     */
    private val listAdapter = PlatformAdapter(PlatformList(), object : ItemClickListener {
        override fun onClick(item: PlatformItem) {
            val shareInfo = arguments.getParcelable<ShareInfo>("ShareInfo")
            // When the arguments hold no info, the tap is ignored and the dialog stays open.
            if (shareInfo != null) {
                // Only ShareSDK-backed platforms call this listener; intent-based platforms and a
                // missing-app toast leave the dialog open.
                item.sharePlatform.doShare(activity,shareInfo,object : PlatformActionListener {
                    override fun onComplete(platform: Platform?, action: Int, map: HashMap<String, Any?>?) {
                        logValue("ShareComplete", "---->>")
                        dismiss()
                    }

                    override fun onCancel(platform: Platform?, action: Int) {
                        logValue("ShareCancel", "---->>")
                        dismiss()
                    }

                    override fun onError(platform: Platform?, action: Int, error: Throwable?) {
                        error?.message?.let { logValue(it, "---->>share error:  ") }
                        // The error message is only logged; the user sees the generic failure
                        // toast.
                        Toast.makeText(activity,getString(R.string.album_share_fail),Toast.LENGTH_SHORT).show()
                        dismiss()
                    }

                })
            }
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle sits in onCreate because it has to run before the dialog itself is built.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Dialog_Panel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         return UI {
            // The outer frame fills the dialog and dismisses on click. The inner frame pins the
            // rounded panel to the bottom, with the list centred and 20dp side margins.
            frameLayout {
                frameLayout {
                    backgroundResource = R.drawable.corner_top_white_bg
                    recyclerView {
                        layoutManager = LinearLayoutManager(context,LinearLayoutManager.HORIZONTAL,false)
                        adapter = listAdapter
                    }.lparams(width = wrapContent, height = wrapContent) {
                        gravity = Gravity.CENTER
                        leftMargin = dip(20)
                        rightMargin = dip(20)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    gravity = Gravity.BOTTOM
                }
            }.setOnClickListener { dismiss() }
        }.view
    }
}
