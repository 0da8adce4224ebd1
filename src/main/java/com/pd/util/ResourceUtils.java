/*
 * Streams an asset through a shared 8 KB copy loop, either into memory as UTF-8 text or into a
 * file, and quietly closes every stream in finally. Errors are printed and turned into null or
 * false instead of being thrown.
 */
package com.pd.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads the editor's bundled assets (the offline sticker pack).
 */
public class ResourceUtils {

    /** The asset's text (UTF-8), or null when it cannot be read. */
    public static String getTextFromAssets(Context ctx, String path) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole asset is buffered in memory before it is decoded.
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /** Copies an asset to dest, making its folder first. Returns false when it fails. */
    public static boolean copyToSdcard(Context ctx, String assetPath, String dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File file = new File(dest);
            File parent = file.getParentFile();
            // If mkdirs fails, opening the output file throws and the method returns false.
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            in = ctx.getAssets().open(assetPath);
            // The output is opened only after the asset has opened, so a missing asset leaves an
            // existing dest file untouched.
            out = new FileOutputStream(file);
            copy(in, out);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            close(in);
            close(out);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at the end of the stream, and each pass writes only the n bytes it
        // actually read.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
