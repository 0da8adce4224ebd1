package com.syvolin.mirrorlesscamera.util;

import java.io.Closeable;
import java.io.IOException;

/**
 * Closing helpers for streams in finally blocks.
 */
public class IoUtils {

    /** Closes the given stream; null is allowed and an IOException on close is ignored. */
    public static void close(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
