/*
 * Shows one discover post as a web page with its comments below and a comment box pinned to the
 * bottom. start puts the post id into the intent, and each loader reads it back under extraKey,
 * giving up when it is missing. onCreate builds the views with Anko, ties the mask to keyboard
 * state, then loads the page, and comments are fetched only once the page finishes. Sending needs
 * a logged-in user; otherwise login opens and onActivityResult retries the send.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import com.syvolin.mirrorlesscamera.R
import com.syvolin.mirrorlesscamera.activity.BaseActivity
import com.syvolin.mirrorlesscamera.activity.LoginActivity
import com.syvolin.mirrorlesscamera.activity.LoginFacebookActivity
import com.syvolin.mirrorlesscamera.common.AppEnvironment
import com.syvolin.mirrorlesscamera.common.AppState
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi
import com.syvolin.mirrorlesscamera.kotlin.Discover.DiscoverInfo.CommentInfo
import com.syvolin.mirrorlesscamera.kotlin.Discover.DiscoverInfo.DetailH5Info
import com.syvolin.mirrorlesscamera.share.logValue
import com.zhy.http.okhttp.callback.Callback

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import org.jetbrains.anko.*
import org.json.JSONObject

class DiscoverDetailActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key under which start stores the post id; sendComment, loadDetailPage and
         * loadComments all read it with -1 as the missing value.
         */
        private val extraKey = "id"

        fun start(context: Context, commentId: Int) {
            val intent = Intent(context, DiscoverDetailActivity::class.java)
            intent.putExtra(extraKey, commentId)
            context.startActivity(intent)
        }
    }

    /**
     * Keyboard-state subscription made at the end of onCreate and disposed in onDestroy.
     */
    private lateinit var disposable: Disposable
    private lateinit var discoverScrollView: CommentListView
    private lateinit var editView: EditText
    /**
     * Dimming layer over the content, shown while the keyboard observable emits true.
     */
    private lateinit var maskView: View
    /**
     * Request code matched in onActivityResult to recognise a return from the login screen.
     */
    private val loginRequestCode = 1001
    private lateinit var mProgressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        frameLayout {
            backgroundColor = ContextCompat.getColor(context, R.color.discover_bg_color)
            verticalLayout {
                relativeLayout {
                    backgroundColor = ContextCompat.getColor(context, R.color.base_color)

                    imageView {
                        scaleType = ImageView.ScaleType.CENTER
                        padding = dip(5)
                        imageResource = R.drawable.btn_back
                        setOnClickListener {
                            finish()
                        }
                    }.lparams(wrapContent, wrapContent){
                        centerVertically()
                        alignParentLeft()
                    }

                    textView {
                        text = getString(R.string.discover_title)
                        textColor = ContextCompat.getColor(context, R.color.red_text_color)
                        textSize = 14f
                    }.lparams(wrapContent, wrapContent) { centerInParent() }
                }.lparams(matchParent, dip(40))

                // Thin page-load bar fed by onProgressChanged and hidden when the page finishes.
                mProgressBar = horizontalProgressBar {
                    progressDrawable = ContextCompat.getDrawable(context, R.drawable.video_progress_bar_style)
                }.lparams(matchParent, dip(1.5f))

                discoverScrollView = CommentListView(context).lparams(matchParent, matchParent).also {
                    addView(it)
                }

            }.lparams(width = matchParent, height = matchParent) {
                // Leaves room below the content for the 40dp comment bar that the frame places at
                // its bottom edge.
                bottomMargin = dip(41)
            }

            // Added after the content but before the comment bar, so it covers the content while
            // the bar stays drawn above it and usable.
            maskView = view { backgroundColor = ContextCompat.getColor(context, R.color.black50)
                visibility = View.GONE
            }.lparams(width = matchParent, height = matchParent)

            relativeLayout {
                backgroundColor = ContextCompat.getColor(context, R.color.white)

                val send = textView {
                    // A generated id is needed because the edit box is placed with leftOf(send),
                    // which refers to this view by id.
                    id = View.generateViewId()
                    paint.isFakeBoldText = true
                    text = getString(R.string.comment_publish)
                    textSize = 12f
                    padding = dip(5)
                    textColor = ContextCompat.getColor(context, R.color.black40)
                    setOnClickListener {
                        sendComment(editView.text.toString())
                    }
                }.lparams(wrapContent, wrapContent) {
                    alignParentEnd()
                    centerVertically()
                    rightMargin = dip(20)
                }

                editView = editText {
                    setPadding(dip(10), 0, dip(10), 0)
                    backgroundResource = R.drawable.comment_bg
                    hintResource = R.string.hint_comment_content
                    hintTextColor = ContextCompat.getColor(context, R.color.black40)
                    textSize = 12f
                    // Touching the box while logged out opens the login screen; returning false
                    // lets the EditText still handle the touch normally.
                    setOnTouchListener {
                        v, ev ->
                        when (ev.action) {
                            MotionEvent.ACTION_DOWN -> {
                                ensureLoggedIn()
                            }
                        }
                        return@setOnTouchListener false
                    }
                }.lparams(matchParent, dip(28)) {
                    leftMargin = dip(13)
                    rightMargin = dip(20)
                    leftOf(send)
                    alignParentStart()
                    centerVertically()
                }

            }.lparams(matchParent, dip(40)) {
                gravity = Gravity.BOTTOM
            }
        }

        // 根据发出的状态显示或隐藏遮罩
        disposable = Observable.create(KeyboardObservable(maskView)).subscribe {
            maskView.visibility = if (it) View.VISIBLE else View.GONE
        }
        loadDetailPage()
    }

    /**
     * Returns true when a user is set; otherwise starts login for result, using the Facebook login
     * when AppEnvironment reports international, and returns false so the caller stops.
     */
    private fun ensureLoggedIn(): Boolean {
        val currentUser = AppState.currentUser
        if (null == currentUser) {
            val intent = Intent(appContext, if (AppEnvironment.isInternational()) {
                LoginFacebookActivity::class.java }
                else {
                    LoginActivity::class.java
                })
            startActivityForResult(intent, loginRequestCode)
            return false
        }
        return true
    }

    private fun sendComment(content: String) {
        // The login check runs before the empty check, so pressing publish while logged out opens
        // login even with an empty box.
        if(!ensureLoggedIn()) return
        if(TextUtils.isEmpty(content)) return

        // 隐藏软键盘
        with(getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager) {
            hideSoftInputFromWindow(this@DiscoverDetailActivity.currentFocus?.windowToken, 0)
        }

        // A missing extra reads as -1, and the send is dropped silently after the keyboard has
        // already been hidden.
        val postId = intent.getIntExtra(extraKey, -1)
        if(postId == -1) return

        // ensureLoggedIn returned true just above, which is why the user is dereferenced directly.
        val userId = AppState.currentUser!!.userId
        val nickname = ""
        ServerHttpApi.getInstance().addDiscoverComment(userId, postId, content, nickname, object : Callback<String>() {
            override fun onResponse(json: String?) {
                // A refused comment comes back with the server's own code in the body; it is an
                // error like a failed request, and the editor keeps the text.
                val code = JSONObject(json).optInt("code")
                // Only 200 and 2000 count as success; for example a body with code 500 shows the
                // publish-error toast.
                if (code != 200 && code != 2000) {
                    onError(null, null)
                    return
                }

                // The local copy is built from the editor's current text, not from the content
                // argument that was sent.
                val et = editView.text
                val newlyComment = createComment(et.toString())
                // createComment returns null when no user is set; then nothing is appended
                // locally, but the box is still cleared and the list reloaded.
                if (newlyComment != null) {
                    with(discoverScrollView) {
                        val newComment = CommentInfo(newlyComment!!)
                        addComment(newComment)
                        scrollToBottom()
                    }
                }
                et.clear()
                // The server list is fetched again after the local append.
                loadComments()
            }

            override fun parseNetworkResponse(response: okhttp3.Response?): String {
                // A null response gives an empty string instead of a read body.
                var s = ""
                if (response != null) {
                    s = response.body()!!.string()
                }

                return s
            }

            override fun onError(call: okhttp3.Call?, e: java.lang.Exception?) {
                val hint = getString(R.string.publish_error)
                val toast = Toast.makeText(this@DiscoverDetailActivity, hint, Toast.LENGTH_SHORT)
                toast.show()
            }
        })
    }

    /**
     * Builds a local CommentData for the current user so the comment can appear before the server
     * list is reloaded; fields only the server knows are filled with -1, and the timestamp is the
     * current clock in milliseconds.
     */
    private fun createComment(et: String): CommentData? {
        val user = AppState.currentUser
        user?.let {
            val timestamp = System.currentTimeMillis()
            // userId and userName are cast to String, and userId is parsed as Int, so a
            // non-numeric id throws here.
            val ui = ((user.userId) as String).toInt()
            val nick = (user.userName) as String
            val headerUrl = user.userImg
            val uuid = -1
            val ab = -1
            val gid = -1
            val gb = ""
            val txt = et
            val com = CommentData(uuid, txt, timestamp, gb, ui, nick, headerUrl, ab, gid, ab)
            return com
        }
        return null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // resultCode is ignored; success is judged only by whether a user is now set.
        if (requestCode == loginRequestCode) {
            val currentUser = AppState.currentUser
            if (null != currentUser) {
                val content = editView.text.toString()
                // Resends text typed before login; an empty box, as after the touch-triggered
                // login, sends nothing.
                if (!TextUtils.isEmpty(content)) {
                    sendComment(content)
                }
            }
        }
    }



    /**
     * Binds the post's web page into the list; its callback drives the progress bar and loads
     * comments once the page finishes.
     */
    private fun loadDetailPage() {
        val postId = intent.getIntExtra(extraKey, -1)
        if(postId == -1) return

        val detailInfo = DetailH5Info(postId)
        discoverScrollView.bindWebCell(detailInfo, object : WebPageCallback {
            override fun onPageFinished() {
                mProgressBar.visibility = View.GONE
                loadComments()
            }

            override fun onProgressChanged(progress: Int) {
                mProgressBar.progress = progress
            }

            override fun onReceivedError() {
            }

        })
    }

    /**
     * Fetches the post's comments; both failure paths only log, leaving the list as it was.
     */
    private fun loadComments() {
        val postId = intent.getIntExtra(extraKey, -1)
        if(postId == -1) return

        ServerHttpApi.getInstance().getDiscoverComments(postId, object :
            CommentListCallback() {
            override fun onError(call: okhttp3.Call?, e: java.lang.Exception?) {
                logValue(e?.message, "--->> request comment error: ")
            }

            override fun onListError(id: Int, error: String) {
                logValue(error, "--->> request comment failed: ")
            }

            override fun onListLoaded(id: Int, list: List<CommentData>) {
                with(discoverScrollView) {
                    val newCommentsInfo = arrayListOf<CommentInfo>()
                    // The server list is handed to the view in reverse order, e.g. [a, b, c]
                    // arrives as [c, b, a].
                    list.reversed().forEach {
                        val info = CommentInfo(it)
                        newCommentsInfo.add(info)
                    }
                    // Inside with, this resolves to CommentListView.loadComments, not the
                    // activity's own method of the same name.
                    loadComments(id, newCommentsInfo)
                }
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the keyboard subscription so it stops updating maskView after the activity is gone.
        disposable.dispose()
    }
}
