/*
 * Receives page load events forwarded by WebPageView's WebView clients.
 */
package com.syvolin.mirrorlesscamera.kotlin.Discover

interface WebPageCallback {

    fun onReceivedError()

    fun onProgressChanged(newProgress: Int)

    fun onPageFinished()

}
