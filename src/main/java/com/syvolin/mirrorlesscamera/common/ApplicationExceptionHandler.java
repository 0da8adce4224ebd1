/*
 * Uncaught exception handler that first appends the crash message and stack trace to a timestamped
 * file under Constant.LOG_DIR. It captures the default handler at construction and passes the
 * exception on to it afterwards. When no earlier default handler existed, it kills the process
 * instead.
 */
package com.syvolin.mirrorlesscamera.common;

import com.pd.module.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApplicationExceptionHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler mDefaultUEH;

    public ApplicationExceptionHandler() {

        // Read once here; a default handler registered after construction is not seen.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handleException always returns false, so the branch depends only on whether an earlier
        // default handler was captured.
        if (!handleException(ex) && mDefaultUEH != null) {
            // 如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultUEH.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        }
    }

    private boolean handleException(Throwable ex) {

        if (ex != null) {
            writelog(ex);
        }

        return false;
    }

    private void writelog(Throwable ex) {
        // mkdir creates a single level, so APP_DIR is made before LOG_DIR; failures are not
        // checked and show up as an exception when the file is opened, which the catch prints.
        File dir_app = new File(Constant.APP_DIR);
        if (!dir_app.exists()) {
            dir_app.mkdir();
        }
        File dir_app_log = new File(Constant.LOG_DIR);
        if (!dir_app_log.exists()) {
            dir_app_log.mkdir();
        }

        // 以当前时间创建log文件
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = sdf.format(curDate);
        FileOutputStream outStream = null;
        // The name is FC, the 14-digit yyyyMMddHHmmss timestamp and .txt; two crashes in the same
        // second share one file because the stream opens in append mode.
        String fileName = Constant.LOG_DIR + "FC" + str + ".txt";

        // getMessage may be null, in which case the concatenated text starts with the word null.
        String info = ex.getMessage();
        StackTraceElement[] messages = ex.getStackTrace();
        int length = messages.length;
        for (int i = 0; i < length; i++) {
            info += "\n" + messages[i].toString();
        }

        try {
            outStream = new FileOutputStream(fileName, true);
            // getBytes uses the platform default charset.
            byte[] buffer = info.getBytes();
            outStream.write(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the stream is released even when the write fails.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
