// Stand-in for okhttputils' RequestCall (com.zhy.http.okhttp.request.RequestCall): per-call timeouts,
// asynchronous execute(Callback) with main-thread delivery and upload progress, synchronous execute().
package com.zhy.http.okhttp.request;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

public class RequestCall {
    private final Request request;
    private final boolean reportsUpload;
    private long readTimeOut;
    private long writeTimeOut;
    private long connTimeOut;
    private Call call;

    public RequestCall(Request request, boolean reportsUpload) {
        this.request = request;
        this.reportsUpload = reportsUpload;
    }

    public RequestCall readTimeOut(long millis) {
        readTimeOut = millis;
        return this;
    }

    public RequestCall writeTimeOut(long millis) {
        writeTimeOut = millis;
        return this;
    }

    public RequestCall connTimeOut(long millis) {
        connTimeOut = millis;
        return this;
    }

    private Call buildCall(Request req) {
        OkHttpClient client = OkHttpUtils.getInstance().getOkHttpClient();
        // In this stub, timeouts not set on this call keep the shared client's values. okhttputils
        // instead sets each unset timeout to its ten-second default once any one of them is set.
        if (readTimeOut > 0 || writeTimeOut > 0 || connTimeOut > 0) {
            OkHttpClient.Builder builder = client.newBuilder();
            if (readTimeOut > 0) builder.readTimeout(readTimeOut, TimeUnit.MILLISECONDS);
            if (writeTimeOut > 0) builder.writeTimeout(writeTimeOut, TimeUnit.MILLISECONDS);
            if (connTimeOut > 0) builder.connectTimeout(connTimeOut, TimeUnit.MILLISECONDS);
            client = builder.build();
        }
        call = client.newCall(req);
        return call;
    }

    /** Blocking request; the caller reads and closes the response. */
    public Response execute() throws IOException {
        return buildCall(request).execute();
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }

    /** Sends the request in the background; every callback method runs on the delivery executor. */
    @SuppressWarnings("unchecked")
    public void execute(final Callback callback) {
        final Executor delivery = OkHttpUtils.getInstance().getDelivery();
        Request req = request;
        if (callback != null) {
            callback.onBefore(request);
            if (reportsUpload && request.body() != null) {
                req = request.newBuilder()
                        .method(request.method(), new CountingBody(request.body(), callback, delivery))
                        .build();
            }
        }
        buildCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(callback, call, e, delivery);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (call.isCanceled()) {
                        deliverError(callback, call, new IOException("Canceled!"), delivery);
                        return;
                    }
                    if (callback == null) {
                        return;
                    }
                    if (!callback.validateReponse(response)) {
                        deliverError(callback, call,
                                new IOException("request failed , reponse's code is : " + response.code()), delivery);
                        return;
                    }
                    final Object result = callback.parseNetworkResponse(response);
                    delivery.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResponse(result);
                            callback.onAfter();
                        }
                    });
                } catch (Exception e) {
                    deliverError(callback, call, e, delivery);
                } finally {
                    if (response.body() != null) {
                        response.body().close();
                    }
                }
            }
        });
    }

    private static void deliverError(final Callback callback, final Call call, final Exception e, Executor delivery) {
        if (callback == null) {
            return;
        }
        delivery.execute(new Runnable() {
            @Override
            public void run() {
                callback.onError(call, e);
                callback.onAfter();
            }
        });
    }

    /** Reports the fraction of the body written, as inProgress(0..1), on the delivery executor. */
    private static class CountingBody extends RequestBody {
        private final RequestBody delegate;
        private final Callback callback;
        private final Executor delivery;

        CountingBody(RequestBody delegate, Callback callback, Executor delivery) {
            this.delegate = delegate;
            this.callback = callback;
            this.delivery = delivery;
        }

        @Override
        public MediaType contentType() {
            return delegate.contentType();
        }

        @Override
        public long contentLength() throws IOException {
            return delegate.contentLength();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            final long total = contentLength();
            Sink counting = new ForwardingSink(sink) {
                private long written;

                @Override
                public void write(Buffer source, long byteCount) throws IOException {
                    super.write(source, byteCount);
                    written += byteCount;
                    final float progress = total > 0 ? written * 1.0f / total : 0f;
                    delivery.execute(new Runnable() {
                        @Override
                        public void run() {
                            callback.inProgress(progress);
                        }
                    });
                }
            };
            BufferedSink buffered = Okio.buffer(counting);
            delegate.writeTo(buffered);
            buffered.flush();
        }
    }
}
