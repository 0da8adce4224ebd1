/*
 * Writes an uncaught exception's message and stack trace to a timestamped file under
 * Constant.LOG_DIR, then passes the exception to whatever handler was the default when this
 * instance was constructed, or ends the process if there was none.
 */
package com.syvolin.mirrorlesscamera.common;

import com.pd.module.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler() {
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // recordCrash returns false in every case, so the process is killed here only when no
        // earlier handler was captured.
        if (recordCrash(ex) || defaultHandler == null) {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            defaultHandler.uncaughtException(thread, ex);
        }
    }

    private boolean recordCrash(Throwable ex) {
        if (ex == null) {
            return false;
        }

        writeLog(ex);

        return false;
    }

    private void writeLog(Throwable throwable) {
        // Creates the app directory first and then the log directory, one level each with mkdir.
        File file = new File(Constant.APP_DIR);
        if (!file.exists()) {
            file.mkdir();
        }

        File file1 = new File(Constant.LOG_DIR);
        if (!file1.exists()) {
            file1.mkdir();
        }

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        Date d = new Date(System.currentTimeMillis());
        // The name is "FC" plus a 14-digit timestamp down to the second; the file is opened in
        // append mode, so two crashes in the same second go into one file.
        String path = Constant.LOG_DIR + "FC" + format.format(d) + ".txt";
        // A null message makes the text start with "null" once the stack frames are appended.
        String mess = throwable.getMessage();

        StackTraceElement[] traceElements = throwable.getStackTrace();
        for (StackTraceElement element : traceElements) {
            mess += "\n" + element.toString();
        }

        FileOutputStream fos = null;
        try {
            // getBytes uses the platform's default charset.
            fos = new FileOutputStream(path, true);
            fos.write(mess.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
