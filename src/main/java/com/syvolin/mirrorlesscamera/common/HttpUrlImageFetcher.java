/*
 * Downloads images for Fresco's network layer over plain HttpURLConnection on a background thread.
 * fetch queues a task that opens the URI, reconnects in a loop while the Location header points to
 * a different scheme, and then hands the response stream to the callback. An exception while
 * connecting or reading goes to onFailure instead. It also registers a producer-context callback
 * so a cancelled request can withdraw its task. resetExecutor swaps the thread pool used by every
 * later fetch.
 */
package com.syvolin.mirrorlesscamera.common;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;
import com.syvolin.util.Logger;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HttpUrlImageFetcher extends BaseNetworkFetcher<FetchState> {
    /**
     * One worker thread, so fetches run one at a time in submit order.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public void resetExecutor(){
        // shutdownNow interrupts the running fetch and drops queued ones; only the new pool
        // created below receives later fetches.
        executor.shutdownNow();
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
        return new FetchState(consumer, producerContext);
    }

    @Override
    public void fetch(final FetchState fetchState, final NetworkFetcher.Callback callback) {
        final Future future = this.executor.submit(new Runnable() {
            @Override
            public void run() {
                String scheme;
                String scheme2 = fetchState.getUri().getScheme();
                String str = fetchState.getUri().toString();
                Logger.info("MHttpUrlConnectionNetworkFetcher", "request image url:" + str);
                HttpURLConnection httpURLConnection = null;
                // HttpURLConnection follows same-protocol redirects on its own, so a Location
                // header seen here usually marks an http/https switch; each pass opens the
                // redirect target and compares its scheme with the previous one.
                while (true) {
                    try {
                        httpURLConnection = (HttpURLConnection) new URL(str).openConnection();
                        httpURLConnection.setConnectTimeout(30000);
                        httpURLConnection.setReadTimeout(30000);
                        // Reading a header makes the connection connect, so timeouts and I/O
                        // errors surface here and land in the catch below.
                        str = httpURLConnection.getHeaderField("Location");
                        if (str != null) {
                            scheme = Uri.parse(str).getScheme();
                        } else {
                            scheme = null;
                        }
                        // A redirect to another scheme is followed here by opening a new connection
                        if (str == null || TextUtils.equals(scheme, scheme2)) {
                            InputStream inputStream = httpURLConnection.getInputStream();
                            callback.onResponse(inputStream, -1);
                            return;
                        }
                    } catch (Exception e) {
                        callback.onFailure(e);
                        return;
                    } finally {
                        if (httpURLConnection != null) {
                            httpURLConnection.disconnect();
                        }
                    }
                    scheme2 = scheme;
                }
            }
        });

        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                // cancel(false) does not interrupt a task already running; onCancellation is sent
                // only when the future reports it was cancelled.
                if (future.cancel(false)) {
                    callback.onCancellation();
                }
            }
        });
    }
}
