/*
 * Captures logcat output into a shared ring buffer of 2000 lines. start creates a LogcatThread if
 * none exists, and that thread runs logcat as a child process and stores each non-empty line at
 * lineIndex. stop signals the thread and drops it, so a later start creates a fresh thread.
 */
package com.syvolin.mirrorlesscamera.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * 读取logcat日志
 */
public class LogcatReader {
  public static String[] logLines = new String[2000];
  public static int lineIndex = 0;
  private static LogcatReader instance = null;
  private int pid;
  private LogcatThread readerThread = null;

  private LogcatReader() {
    pid = android.os.Process.myPid();
  }

  public static LogcatReader getInstance() {
    if (instance == null) {
      instance = new LogcatReader();
    }

    return instance;
  }

  public void start() {
    if (readerThread == null) {
      readerThread = new LogcatThread();
    }

    // active is set before Thread.start, so a second start on the same thread object returns here
    // instead of letting Thread.start throw IllegalThreadStateException.
    if (readerThread.active) {
      return;
    }

    readerThread.active = true;
    readerThread.start();
  }

  public void stop() {
    if (readerThread != null) {
      // shutdown only clears flags. A readLine that is blocked returns only when logcat emits a
      // line or ends, and the loop then exits and the finally block destroys the process.
      readerThread.shutdown();
      readerThread = null;
    }
  }

  // 调试信息一般包含如下五个级别：
  // V - Verbose (最低，输出得最多，应用程序的所有信息)
  // D - Debug
  // I - Info
  // W - Warning
  // E - Error
  // F - Fatal (致命的)
  // S - Silent (最高级别, 绝对安静)
  private class LogcatThread extends  Thread{
    private BufferedReader reader = null;
    private Process process;
    private volatile boolean running = true;
    private boolean active = false;

    String command = null;

    public LogcatThread() {
      command = "logcat -v time *:i *:d";
    }

    public void shutdown() {
      active = false;
      running = false;
    }

    public void run() {
      try {
        active = true;
        process = Runtime.getRuntime().exec(command);
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);

        String line;
        while (running && (line = reader.readLine()) != null) {
          if (!running) {
            break;
          }
          // Empty lines are skipped so that they don't take slots in the ring buffer.
          if (line.length() == 0) {
            continue;
          }
          logLines[lineIndex++] = line;
          if (lineIndex >= 2000) {
            lineIndex = lineIndex % 2000;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        // Whether the loop ended normally or by an IOException, the logcat process is destroyed
        // and the reader is closed.
        if (process != null) {
          process.destroy();
          process = null;
        }

        if (reader != null) {
          try {
            reader.close();
            reader = null;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
  };
}
