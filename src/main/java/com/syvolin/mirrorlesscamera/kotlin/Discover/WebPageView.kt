/*
 * Shows an H5 guide page inside a discover row. bindItem builds the page URL from the API base
 * address and the item id, and the WebView's client objects forward finish, error and progress
 * events to an optional WebPageCallback. Calling load rather than bindItem stores that callback
 * first, so events from the new page reach it.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

import android.annotation.TargetApi
import android.content.Context
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvolin.mirrorlesscamera.common.AppEnvironment
import com.syvolin.mirrorlesscamera.share.logValue
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.webView
import org.jetbrains.anko.wrapContent

/**
 * @desc 网页
 */
class WebPageView(ctx: Context) : DiscoverBaseView(ctx) {

    private lateinit var webView: WebView

    /**
     * Stays null unless load was called, and until then the client callbacks forward nothing.
     */
    private var listener: WebPageCallback? = null

    override fun bindItem(data: DiscoverInfo) {
        // Any DiscoverInfo other than DetailH5Info fails this cast.
        val data = data as DiscoverInfo.DetailH5Info
        webView.loadUrl( AppEnvironment.getApiBaseUrl()+ "/h5/guide/${data.id}" )
    }

    fun load(data: DiscoverInfo, listener: WebPageCallback) {
        this.listener = listener;
        bindItem(data)
    }

    /**
     * The WebView uses wrap_content height, so this is zero before its first measure pass.
     */
    val contentHeight: Int get(){
        return webView.measuredHeight;
    }

    init {
        frameLayout {
             webView = webView(){
                 webViewClient=object : WebViewClient(){
                     override fun onPageFinished(view: WebView, url: String?) {
                         super.onPageFinished(view, url)
                         listener?.onPageFinished()
                     }

                     // This overload exists from API 23, so older systems never call it; it also
                     // fires for failed subresources, not only the main page.
                     @TargetApi(23)
                     override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                         super.onReceivedError(view, request, error)
                         "onReceivedError".logValue("--->>WebViewClient ")
                         listener?.onReceivedError()
                     }
                 }

                 webChromeClient = object : WebChromeClient(){
                     // newProgress runs from 0 to 100.
                     override fun onProgressChanged(view: WebView?, newProgress: Int) {
                         listener?.onProgressChanged(newProgress)
                         super.onProgressChanged(view, newProgress)
                     }

                 }
            }.lparams(width = matchParent,height = wrapContent)
        }
    }
}
