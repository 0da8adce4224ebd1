/*
 * Compresses a list of image files one at a time into an output directory through a singleton.
 * Call setSourceFiles and setOutputDir before start. start posts idleValue to the handler, which
 * reports progress and hands CompressTask to AsyncRunner; CompressTask runs compressNext.
 * compressNext handles one file in one of three ways: it keeps a small file, reuses an existing
 * output file, or calls compressFile, which decodes, downsamples, scales, rotates by EXIF and
 * re-encodes through saveBitmap. After each file, idleValue is posted again until the list is
 * exhausted; then okValue delivers compressedFiles to onFinished. An exception posts errorValue
 * instead, and the chain stops.
 */
package com.syvolin.mirrorlesscamera.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Message;

import com.syvolin.util.Logger;
import com.priberex.common.util.AsyncRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageCompressor {
  // 单例Handler的message.what定义
  private final int idleValue = 0; // 继续压缩下一张
  private final int okValue = 1; // 完成
  private final int errorValue = -1; // 失败
  /**
   * 2 * 1024 * 1024 = 2,097,152 bytes. A file at or below this size whose long side is at most
   * 1920 is passed through unchanged, and saveBitmap shrinks its output until the JPEG bytes fit
   * within this size.
   */
  private long maxSizeBytes = 2 * 1024 * 1024;
  private List<File> sourceFiles;
  private List<File> compressedFiles;
  private static String outputDir; // 输出目录
  private CompressCallback callback;
  /**
   * volatile so that the write in cancel is seen by compressNext wherever AsyncRunner runs it.
   */
  private volatile boolean cancelled;
  /**
   * Points at the next file to take. It advances before that file is processed and is reset to 0
   * once every file has been handled.
   */
  private int currentIndex = 0;// 当前压缩的索引
  private Handler handler;
  private CompressTask compressTask = new CompressTask();

  private static final ImageCompressor instance = new ImageCompressor();

  private ImageCompressor() {
    // The no-argument Handler binds to the Looper of the thread that initializes this class, since
    // the singleton is built at class initialization. All callbacks are delivered there.
    handler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case idleValue:
            // When cancelled, the progress report is skipped but the task still runs. compressNext
            // then returns at its cancelled check without posting, which ends the chain.
            if (!cancelled) {
              // 发送压缩进度通知
              if (callback != null) {
                callback.onProgress(currentIndex, sourceFiles.size());
              }
            }
            AsyncRunner.getInstance().execute(compressTask);
            break;
          case okValue:
            // onFinished fires even after cancel, because compressNext posts okValue without
            // checking cancelled once the index has passed the last file.
            if (!cancelled) {
              // 发送压缩进度通知
              if (callback != null) {
                callback.onProgress(sourceFiles.size(), sourceFiles.size());
              }
            }
            // 所有图片压缩完成
            if (callback != null) {
              callback.onFinished(compressedFiles);
            }
            break;
          case errorValue:
            // The failing exception travels in msg.obj. After onError nothing posts idleValue
            // again, so the remaining files are never processed.
            Throwable throwable = (Throwable) msg.obj;
            if (callback != null) {
              callback.onError(throwable);
            }
            break;
          default:
            break;
        }
      }
    };
  }

  /**
   * 获取 ImageCompressor 实例，单例模式
   */
  public static ImageCompressor getInstance() {
    return instance;
  }

  public interface CompressCallback {

    void onFinished(List<File> compressedFiles);  // 压缩完成

    void onError(Throwable e);

    void onProgress(int index, int total);

    void onCancelled();
  }

  public ImageCompressor setCallback(CompressCallback callback) {
    this.callback = callback;
    return this;
  }

  public ImageCompressor setOutputDir(String dir) {
    this.outputDir = dir;
    return this;
  }

  public ImageCompressor setSourceFiles(List<File> files) {
    this.sourceFiles = files;
    // Each new source list gets a fresh result list, so results from an earlier run are not
    // carried over. A null list throws here.
    compressedFiles = new ArrayList<>(files.size());
    return this;
  }

  /**
   * 开始压缩
   */
  public void start() {
    cancelled = false;
    currentIndex = 0;
    handler.obtainMessage(idleValue).sendToTarget();
  }

  private void compressNext() {
    // With an empty list, size - 1 is -1, so the else branch runs at once and onFinished receives
    // an empty list.
    if (currentIndex <= sourceFiles.size() - 1) {
      if (cancelled) {
        Logger.debug("ImgCompressUtil", "----------compress    cancel---------------");
        return;
      }

      // The post-increment means onProgress(currentIndex, total) reports how many files have
      // already been taken; the first report is (0, n).
      File file = sourceFiles.get(currentIndex++);
      long fileSize = FileUtils.getFileSize(file.getAbsolutePath());

      if (fileSize <= maxSizeBytes && !needsResize(file)) {
        //无需压缩，通知原路径
        compressedFiles.add(file);
        handler.obtainMessage(idleValue).sendToTarget();
      } else {
        //压缩结果路径
        File outFile = new File(outputDir, FileUtils.getFileName(file.getAbsolutePath()));
        //压缩结果文件是否存在
        if (!FileUtils.isFile(outFile.getAbsolutePath())) {
          try {
            // On success, compressFile posts its own idleValue. Any exception, including one from
            // a null decoded bitmap reaching rotateBitmap, becomes an errorValue message.
            compressFile(file);
          } catch (Exception e) {
            e.printStackTrace();
            Message message = handler.obtainMessage(errorValue);
            message.obj = e;
            message.sendToTarget();
          }
        } else {
          //压缩结果文件存在，返回压缩结果
          compressedFiles.add(outFile);
          handler.obtainMessage(idleValue).sendToTarget();
        }
      }
    } else {
      //恢复 currentIndex
      currentIndex = 0;
      handler.obtainMessage(okValue).sendToTarget();
    }

  }

  /**
   * If the bounds decode fails, both sizes are -1, so the file counts as not needing a resize.
   */
  private boolean needsResize(File file) {
    //判断是否需要压缩图片尺寸
    int[] imageSize = getImageSize(file.getAbsolutePath());
    int maxWidth = 1920;
    if (Math.max(imageSize[0], imageSize[1]) > maxWidth) {
      return true;
    }
    return false;
  }

  private void compressFile(File input) throws IOException {
    String fromPath = input.getAbsolutePath();
    //获取exif信息中关于方向的信息
    int degree = getExifRotation(fromPath);
    //获取原文件尺寸
    int[] imageSize = getImageSize(fromPath);
    Logger.info("ImgCompressUtil", "原图--宽>>>" + imageSize[0] + "<--高-->" + imageSize[1] + "<--size-->" + FileUtils.formatFileSize(input.length()));

    BitmapFactory.Options options = new BitmapFactory.Options();
    // 只读取图片尺寸
    options.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(fromPath, options);


    // 最大尺寸
    int maxWidth = 1920;
    // 计算合适的比例
    options.inSampleSize = calcSampleSize(Math.max(imageSize[0], imageSize[1]), maxWidth, 1024, 2);
    Logger.info("ImgCompressUtil", "------options.inSampleSize------>" + options.inSampleSize);
    options.inJustDecodeBounds = false;
    options.inPreferQualityOverSpeed = true;
    Bitmap bitmap = BitmapFactory.decodeFile(fromPath, options);

    // The proportional cap keeps the aspect ratio. For example, 2000x1500 is landscape, so bHeight
    // = 1500 * 1920 / 2000 = 1440.
    if (bitmap != null && Math.max(bitmap.getHeight(), bitmap.getWidth()) > 1920) {
      int bWidth = 1920;//目标宽
      int bHeight = 1920;//目标高
      //根据当前宽/目标宽 和当前高/目标高 比值确定小图的宽高
      if (bitmap.getHeight() > bitmap.getWidth()) {
        bWidth = bitmap.getWidth() * bHeight / bitmap.getHeight();//设定目标宽
      } else {
        bHeight = bitmap.getHeight() * bWidth / bitmap.getWidth();//设定目标高
      }
      Bitmap source = bitmap;
      try {
        bitmap = Bitmap.createScaledBitmap(source, bWidth, bHeight, false);
      } catch (Exception e) {
        e.printStackTrace();
        bitmap = null;
      } finally {
        // 释放原图
        source.recycle();
      }
    }
    // 根据旋转角度，生成旋转矩阵,矫正图片方向
    File out = saveBitmap(rotateBitmap(degree, bitmap), FileUtils.getFileName(fromPath));
    compressedFiles.add(out);
    handler.obtainMessage(idleValue).sendToTarget();
  }


  /**
   * 根据图片长边计算采样率，使采样后的长边不超过 width
   */
  private int calcSampleSize(int longSide, int width, int height, int base) {
    // With base starting at 2, base stays a power of two. It doubles until longSide / base is at
    // most width, then halves once if that part is below height, and is clamped to at least 1. For
    // example, a long side of 1800 gives 900 < 1024, so the result is 1.
    int takePart = longSide / base;
    if (takePart > width) {
      return calcSampleSize(longSide, width, height, base * 2);
    } else {
      if (takePart < height) {
        base /= 2;
      }
    }
    base = Math.max(base, 1);
    return base;
  }

  public int[] getImageSize(String imagePath) {
    int[] res = new int[2];
    BitmapFactory.Options options = new BitmapFactory.Options();
    // 只读取图片尺寸
    options.inJustDecodeBounds = true;
    // 原始比例
    options.inSampleSize = 1;
    // A bounds-only decode allocates no pixels. On a decode failure, BitmapFactory leaves outWidth
    // and outHeight at -1.
    BitmapFactory.decodeFile(imagePath, options);
    // 获取长、宽值
    res[0] = options.outWidth;
    res[1] = options.outHeight;
    return res;
  }

  private int getExifRotation(String imagePath) {
    // 读取图像的旋转信息
    ExifInterface exif = null;
    int degree = 0;
    try {
      exif = new ExifInterface(imagePath);
      // Only the three pure rotations are mapped. Flip and transpose orientations, a missing tag
      // and an unreadable file all give 0.
      int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
      switch (orientation) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          degree = 90;
          break;
        case ExifInterface.ORIENTATION_ROTATE_180:
          degree = 180;
          break;
        case ExifInterface.ORIENTATION_ROTATE_270:
          degree = 270;
          break;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    return degree;
  }

  private static Bitmap rotateBitmap(int degree, Bitmap bitmap) {
    //根据旋转角度，生成旋转矩阵,矫正图片方向
    Matrix m = new Matrix();
    m.postRotate(degree);
    Bitmap source = bitmap;
    bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    // createBitmap may return the source itself, for example for a 0° identity matrix, so the
    // source is recycled only when it is a different object.
    if (source != bitmap) {
      source.recycle();
    }
    return bitmap;
  }

  private File saveBitmap(Bitmap bitmap, String oldName) throws IOException {
    // 创建目录
    File outDir = new File(outputDir);
    // Only if both mkdirs and FileUtils.prepareParentDir fail does this throw; compressNext
    // catches the RuntimeException and reports it through onError.
    if (!outDir.exists() && !outDir.mkdirs()) {
      if (!FileUtils.prepareParentDir(outputDir)) {
        throw new RuntimeException("make dir fail");
      }
    }
    File out = new File(outputDir, oldName);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // Quality stays at 100 throughout. The loop below reduces pixel dimensions rather than JPEG
    // quality.
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    if (baos.toByteArray().length > maxSizeBytes) {
      //计算最大公约数
      int gcd = gcd(bitmap.getHeight(), bitmap.getWidth());
      // 原始宽高，用于按比例计算每次缩小后的高
      int srcWidth = bitmap.getWidth();
      int srcHeight = bitmap.getHeight();
      //按照最大公约数，计算每次缩小的差值大小
      int bHeight = bitmap.getHeight() / gcd;
      int bWidth = gcd > 1 ? bitmap.getWidth() / gcd : 1;
      //需要压缩
      while (baos.toByteArray().length > maxSizeBytes) {
        baos.reset();// 重置baos即清空baos
        Logger.info("ImgCompressUtil", "-------bitmap.getWidth()---->" + bitmap.getWidth() + "--------bWidth------>" + bWidth);
        Logger.info("ImgCompressUtil", "-------bitmap.getHeight()---->" + bitmap.getHeight() + "-------bHeight------->" + bHeight);
        Bitmap previous = bitmap;
        int newWidth = previous.getWidth() - bWidth;
        bitmap = Bitmap.createScaledBitmap(previous, newWidth, srcHeight * newWidth / srcWidth, true);
        if (previous != bitmap) {
          previous.recycle();
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 把压缩后的数据存放到baos中
      }
    }
    // Any existing file of this name is overwritten. The stream is closed in finally even if the
    // write fails.
    FileOutputStream outputFileStream = new FileOutputStream(out);
    try {
      outputFileStream.write(baos.toByteArray());
      outputFileStream.flush();
    } finally {
      outputFileStream.close();
    }
    Logger.info("ImgCompressUtil", "压缩后--宽>>>" + bitmap.getWidth() + "<--高-->" + bitmap.getHeight() + "<--size-->" + FileUtils.formatFileSize(out.length()));
    bitmap.recycle();
    return out;
  }


  /**
   * One CompressTask instance is reused for every step of every run.
   */
  private class CompressTask implements Runnable {

    @Override
    public void run() {
      compressNext();
    }
  }

  /**
   * 欧几里得算法实现 获取a、b的最大公约数
   */
  public int gcd(int a, int b) {
    // When a < b, a % b is a, so the first recursive call swaps the arguments. For example,
    // gcd(1440, 1920) recurses to (1920, 1440), then to (1440, 480), and returns 480.
    int remainder = a % b;
    if (remainder == 0) {
      return b;
    }
    return gcd(b, remainder);
  }

  public void cancel() {
    // onCancelled fires at once. A file already inside compressFile still finishes and posts
    // idleValue, and the next compressNext then stops at its cancelled check.
    cancelled = true;
    if (callback != null) {
      callback.onCancelled();
    }
  }
}
