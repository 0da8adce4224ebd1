// Stand-in for the Xiaomi account OAuth SDK's com.xiaomi.account.openauth.XiaomiOAuthFuture (vendor jar,
// not served): the pending result of an authorisation; getResult() blocks until it is there.
package com.xiaomi.account.openauth;

import android.accounts.OperationCanceledException;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class XiaomiOAuthFuture<V> {
    private final FutureTask<V> task;

    XiaomiOAuthFuture(Callable<V> work) {
        task = new FutureTask<V>(work);
        Thread thread = new Thread(task, "XiaomiOAuth");
        thread.setDaemon(true);
        thread.start();
    }

    /** Must not be called on the main thread. */
    public V getResult() throws IOException, OperationCanceledException, XMAuthericationException {
        try {
            return task.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationCanceledException("interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof XMAuthericationException) {
                throw (XMAuthericationException) cause;
            }
            if (cause instanceof IOException) {
                throw (IOException) cause;
            }
            throw new XMAuthericationException(String.valueOf(cause));
        }
    }
}
