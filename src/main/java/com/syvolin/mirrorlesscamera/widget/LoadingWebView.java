/*
 * Drives a horizontal progress bar pinned to the top edge as a child of the WebView, using the
 * view's own WebViewClient and WebChromeClient. init installs both through super, so the
 * overridden setWebChromeClient cannot replace them. Page start and the load wrappers reset the
 * bar to zero and show it; chrome progress below 100 moves it, and 100 or page finish hides it. A
 * chrome client passed in by a caller is stored and receives onProgressChanged and
 * onReceivedTitle; its other callbacks are not called. The remaining public methods are thin names
 * over WebView's navigation and lifecycle calls.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * A WebView that shows a thin progress bar along its top edge while a page loads. Links open in
 * the view itself. A chrome client set by the caller still gets its callbacks (page title,
 * progress); the bar is driven alongside it.
 */
@SuppressWarnings("deprecation")
public class LoadingWebView extends WebView {

    private ProgressBar progressBar;
    /**
     * Null until setWebChromeClient is called; every forward checks for that.
     */
    private WebChromeClient callerChromeClient;

    public LoadingWebView(Context context) {
        super(context);
        // Each constructor calls init, so every inflation path gets the bar and the clients.
        init(context);
    }

    public LoadingWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // Matches WebChromeClient's progress range of 0 to 100.
        progressBar.setMax(100);
        // 3 dp in pixels, truncated by the cast; density 2.0 gives 6 px, and density 0.75 gives
        // 2.25, which becomes 2.
        int height = (int) (3 * context.getResources().getDisplayMetrics().density);
        // AbsoluteLayout params with x 0 and y 0 pin the bar to the top-left at full width.
        addView(progressBar, new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                height, 0, 0));
        progressBar.setVisibility(View.GONE);

        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // A later setWebViewClient from a caller is not intercepted and would replace this client,
        // ending the start and finish updates.
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // False keeps every link loading inside this view.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showProgress(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });
        // Super bypasses the override below, which would only store this as the caller's client.
        super.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 100 means done; a lower value shows the bar at that value, e.g. 40 fills 40 of
                // 100.
                if (newProgress >= 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    showProgress(newProgress);
                }
                // Forwarded after the bar updates.
                if (callerChromeClient != null) {
                    callerChromeClient.onProgressChanged(view, newProgress);
                }
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (callerChromeClient != null) {
                    callerChromeClient.onReceivedTitle(view, title);
                }
            }
        });
    }

    private void showProgress(int progress) {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);
    }

    /**
     * The caller's client is kept and called from the view's own client, so the progress bar
     * keeps working.
     */
    @Override
    public void setWebChromeClient(WebChromeClient client) {
        callerChromeClient = client;
    }

    /**
     * Nothing loads for a null or empty url.
     */
    public void loadPage(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        // Shows the bar at once, before onPageStarted arrives.
        showProgress(0);
        loadUrl(url);
    }

    public void reloadPage() {
        showProgress(0);
        reload();
    }

    public boolean canNavigateBack() {
        return canGoBack();
    }

    public void navigateBack() {
        goBack();
    }

    public void resumeWebView() {
        onResume();
    }

    public void pauseWebView() {
        onPause();
    }

    public void stopWebView() {
        stopLoading();
        // Hidden directly rather than waiting on a client callback.
        progressBar.setVisibility(View.GONE);
    }
}
