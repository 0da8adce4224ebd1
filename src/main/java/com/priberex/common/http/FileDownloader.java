/*
 * Downloads a URL into a file at a given path and reports progress, errors and success to an
 * optional ProgressCallback. A single shared instance is created lazily. download issues an
 * OkHttpUtils GET whose response parser calls writeResponseToFile. That method creates the file
 * and any missing parent directories through ensureFileExists, streams the body in 2048-byte
 * chunks and posts each progress step through the library's delivery executor. Once the file is
 * written, onResponse forwards to handleFile, which signals onSuccess. Request failures are
 * reported through onError.
 */
package com.priberex.common.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

public class FileDownloader {

    private static FileDownloader instance;

    /**
     * The first check skips locking once the instance exists; the second, inside the class lock,
     * keeps two racing first callers from each building one.
     */
    public static FileDownloader getInstance() {
        if (instance == null) {
            synchronized (FileDownloader.class) {
                if (instance == null) {
                    instance = new FileDownloader();
                }
            }
        }
        return instance;
    }

    /**
     * The result is reported only through the callback, which may be null to download silently;
     * the method itself returns nothing.
     */
    public void download(String url, final String path, final ProgressCallback callback) {
        com.zhy.http.okhttp.OkHttpUtils.get()
                .url(url)
                .build()
                .execute(new com.zhy.http.okhttp.callback.Callback() {
                    @Override
                    public Object parseNetworkResponse(Response response) throws IOException {
                        return parseFile(response);
                    }

                    public File parseFile(Response response) throws IOException {
                        return writeResponseToFile(path, response, callback);
                    }

                    @Override
                    public void onResponse(Object response) {
                        // Only success is signalled and the File is not passed on, so callers
                        // locate the result by the path they supplied.
                        handleFile((File) response);
                    }

                    @Override
                    public void onError(Call call, Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }

                    public void handleFile(File file) {
                       if (callback != null) {
                           callback.onSuccess();
                       }
                    }
                });
    }

    /**
     * FileOutputStream is opened without append, so an existing file at path is overwritten.
     * contentLength is -1 when the server sends no length, and in that case no progress is posted
     * at all.
     */
    private File writeResponseToFile(String path, Response response,
                                      final ProgressCallback callback) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            is = response.body().byteStream();
            final long total = response.body().contentLength();
            long sum = 0;

            File file = new File(path);
            ensureFileExists(file, true);
            fos = new FileOutputStream(file);
            while ((len = is.read(buf)) != -1) {
                sum += len;
                fos.write(buf, 0, len);
                // The anonymous Runnable may only capture an effectively final variable, and sum
                // keeps changing, so each chunk gets its own copy.
                final long finalSum = sum;
                if (callback != null && total > 0) {
                    // With a known length, progress is posted once per chunk, so a 1 MB body posts
                    // at least 512 times.
                    com.zhy.http.okhttp.OkHttpUtils.getInstance().getDelivery().execute(new Runnable() {
                        @Override
                        public void run() {
                            // Multiplying by 1.0f avoids long integer division, which would yield
                            // 0 until the end. For example, with total 4096, the first 2048-byte
                            // chunk posts 0.5.
                            callback.onProgress(finalSum * 1.0f / total, total);
                        }
                    });
                }
            }
            fos.flush();
            return file;
        } finally {
            try {
                if (is != null) is.close();
            } catch (IOException e) {
            }
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * genFile true makes an empty file and false makes a directory; an existing path is left
     * alone. For a/b/c.txt with only a's parent present, the steps are mkdirs a, then b, then
     * createNewFile c.txt.
     */
    public void ensureFileExists(File file, boolean genFile) {
        if (file.exists()) return;

        //ensure parent exists
        File parent = file.getParentFile();
        if (!parent.exists()) {
            ensureFileExists(parent, false);
            // retry once the parent was created, so every missing level gets made
            if (parent.exists()) {
                ensureFileExists(file, genFile);
            }
        } else {
            if (genFile) {
                try {
                    // A failure here is only printed, so the caller gets no signal from this
                    // method.
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                file.mkdirs();
            }
        }
    }
}
