/*
 * Shows a photo's capture details: date, file name and size, make, model, aperture, shutter speed,
 * focal length, white balance, ISO and focus mode. onCreate reads the AlbumFile and its source
 * from the Intent, and onResume calls loadPhotoDetails every time the screen returns. For a
 * "Local" source, showExifInfo takes the values from the AlbumFile's exifInterface. Otherwise the
 * values are requested from the camera through CameraHttpApi and shown by showCameraInfo, and when
 * only Bluetooth is linked a Wi-Fi connection is made first through cameraCallback. The
 * MultiStateView covers the error states and routes its bind, connect and retry buttons to
 * binding, connecting or a new load.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.common.BleCameraManager;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.ActivityNavigator;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.widget.MultiStateView;
import com.syvolin.util.Logger;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class PhotoDetailActivity extends BaseActivity {

  private MultiStateView stateView;
  private TextView dateTimeText;
  private TextView weekTimeText;
  private TextView fileNameText;
  private TextView fileSizeText;
  private TextView factoryText;
  private TextView deviceText;
  private TextView apertureText;
  private TextView shutterSpeedText;
  private TextView focalText;
  private TextView whiteBalanceText;
  private TextView isoText;
  private TextView focusModeText;

  /**
   * Set in onCreate from the "albumFile" extra, and dereferenced by every load path.
   */
  private AlbumFile albumFile;
  /**
   * Only the exact value "Local" selects the on-device EXIF path; any other value, including null,
   * goes to the camera.
   */
  private String fromSource;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_photo_detail);
    setupActionBarView();
    initViews();
    initStateView();

    Intent intent = getIntent();
    albumFile = intent.getParcelableExtra("albumFile");
    fromSource = intent.getStringExtra("photo_preview_data_from");
  }

  @Override protected void onResume() {
    super.onResume();
    // Loading here rather than in onCreate means a return from the binding or connect screens
    // reloads with the new connection state.
    loadPhotoDetails();
  }

  private void loadPhotoDetails() {
    if ("Local".equals(fromSource)) {
      try {
        // Any exception while formatting, such as a malformed date or focal length, switches to
        // state 2 instead of ending the activity.
        showExifInfo(albumFile);
      } catch (Exception e) {
        stateView.setViewState(2);
        e.printStackTrace();
      }
    } else {
      CameraWifiManager.getInstance().setConnecting(true);
      // The camera path needs Bluetooth or camera Wi-Fi, and Wi-Fi must be enabled; otherwise
      // updateErrorState picks between the bind and connect prompts.
      if ((BleCameraManager.getInstance().isConnected()
          || CameraWifiManager.getInstance().isConnectedToCamera()) && CameraWifiManager.getInstance().isWifiEnabled()) {
        if (CameraWifiManager.getInstance().isConnecting()) {
          // With only Bluetooth linked, Bluetooth is dropped and a Wi-Fi connection is started,
          // and cameraCallback later loads the details or shows the error state. Removing the
          // listener before adding it keeps repeated resumes or retries from registering it twice.
          if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
            BleCameraManager.getInstance().disconnect();
            CameraWifiManager.getInstance().removeListener(cameraCallback);
            CameraWifiManager.getInstance().addListener(cameraCallback);
            CameraWifiManager.getInstance().connectToCamera();
            stateView.setViewState(3);
          } else {
            stateView.setViewState(3);
            loadExifFromServer(albumFile);
          }
        } else {
          updateErrorState();
          CameraWifiManager.getInstance().setConnecting(true);
        }
      } else {
        updateErrorState();
      }
    }
  }

  private void setupActionBarView() {
    TextView leftBtn = getLeftTextView();
    leftBtn.setBackgroundResource(R.drawable.nav_back);
    leftBtn.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        finish();
      }
    });
    getTitleTextView().setText(R.string.album_photo_detail);
  }

  private void initViews() {
    dateTimeText = (TextView) findViewById(R.id.date_time_tv);
    weekTimeText = (TextView) findViewById(R.id.week_time_tv);
    fileNameText = (TextView) findViewById(R.id.file_name_tv);
    fileSizeText = (TextView) findViewById(R.id.file_size_tv);
    factoryText = (TextView) findViewById(R.id.factory_tv);
    deviceText = (TextView) findViewById(R.id.device_tv);
    apertureText = (TextView) findViewById(R.id.aperture_tv);
    shutterSpeedText = (TextView) findViewById(R.id.shutter_speed_tv);
    focalText = (TextView) findViewById(R.id.focal_tv);
    whiteBalanceText = (TextView) findViewById(R.id.white_b_tv);
    isoText = (TextView) findViewById(R.id.iso_tv);
    focusModeText = (TextView) findViewById(R.id.focus_mode_tv);
  }

  private void initStateView() {
    stateView = (MultiStateView) findViewById(R.id.msv);
    stateView.setOnBindClickListener(R.id.bind_tv, new MultiStateView.OnBindClickListener() {
      @Override public void onBindClick() {
        ActivityNavigator.launch(activityContext, CameraBindingActivity.class);
      }
    });
    stateView.setOnConnectClickListener(R.id.connect_tv, new MultiStateView.OnConnectClickListener() {
      @Override public void onConnectClick() {
        ActivityNavigator.launch(activityContext, CameraConnectActivity.class);
      }
    });
    stateView.setOnRetryClickListener(R.id.retry_tv, new MultiStateView.OnRetryClickListener() {
      @Override public void onRetryClick() {
        loadPhotoDetails();
      }
    });
  }

  private void updateErrorState() {
    // An unbound camera takes priority over a disconnected one; when both checks pass, the state
    // view is left as it was.
    if (!CameraManager.getInstance().isBound()) {
      stateView.setViewState(4);
    } else if (!CameraWifiManager.getInstance().isConnectedToCamera()) {
      stateView.setViewState(5);
    }
  }

  /**
   * Null and empty text both show the placeholder string.
   */
  private void setTextOrEmpty(TextView textView, String text) {
    if (TextUtils.isEmpty(text)) {
      textView.setText(R.string.photo_empty_content);
    } else {
      textView.setText(text);
    }
  }

  /**
   * One-shot listener that unregisters itself on either outcome, so a later connection change does
   * not trigger another load.
   */
  private CameraWifiManager.WifiConnectListener cameraCallback =
      new CameraWifiManager.WifiConnectListener() {
        @Override public void onWifiOpened() {

        }

        @Override public void onConnected() {
          CameraWifiManager.getInstance().removeListener(cameraCallback);
          loadExifFromServer(albumFile);
        }

        @Override public void onConnectFailed(int error) {
          CameraWifiManager.getInstance().removeListener(cameraCallback);
          updateErrorState();
        }
      };

  private void showExifInfo(AlbumFile albumFile) {
    // Without EXIF data no field is filled and state 2 is shown.
    if (albumFile.exifInterface == null) {
      stateView.setViewState(2);
      return;
    }
    Logger.debug("PhotoDetailActivity","设备型号:" + albumFile.exifInterface.model
        + "\n宽:" + albumFile.exifInterface.imageWidth
        + "\n高:" + albumFile.exifInterface.imageHeight
        + "\n拍摄时间:" + albumFile.exifInterface.dateTime
        + "\n闪光灯:"+ albumFile.exifInterface.flash
        + "\n设备品牌:"+ albumFile.exifInterface.make
        + "\n白平衡:"+albumFile.exifInterface.wb
        + "\niso:"+albumFile.exifInterface.iso
        + "\n曝光时间:"+ albumFile.exifInterface.exposureTime
        + "\n光圈:"+albumFile.exifInterface.aperture
        + "\n焦距:"+ albumFile.exifInterface.focalLength);
    // Focus mode is filled only from camera data, so its row and label are hidden on this path.
    findViewById(R.id.tv5_4).setVisibility(View.GONE);
    focusModeText.setVisibility(View.GONE);
    // 拍摄时间
    if (TextUtils.isEmpty(albumFile.exifInterface.dateTime)) {
      setTextOrEmpty(dateTimeText, getString(R.string.photo_empty_content));
      setTextOrEmpty(weekTimeText, getString(R.string.photo_empty_content));
    } else {
      // The EXIF text is parsed with the "yyyy:MM:dd HH:mm:ss" pattern and shown as "yyyy/MM/dd"
      // plus the weekday and "HH:mm". The calendar that gives the weekday uses the default time
      // zone.
      long time =
          DateUtils.parseDate("yyyy:MM:dd HH:mm:ss", albumFile.exifInterface.dateTime);
      final String DATETIME_FORMAT_PATTEN = "yyyy/MM/dd";
      String date = DateUtils.formatDate(DATETIME_FORMAT_PATTEN, time);
      setTextOrEmpty(dateTimeText, date);
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      String weekTime = DateUtils.getWeekdayName(calendar) + " " + DateUtils.formatDate("HH:mm", time);
      setTextOrEmpty(weekTimeText, weekTime);
    }
    // 文件名
    String[] array = albumFile.originalPath.split("/");
    // The file name is the last "/"-separated segment of originalPath.
    setTextOrEmpty(fileNameText, array[array.length - 1]);
    // 文件大小
    String fileSize = String.valueOf(FileUtils.formatFileSize(FileUtils.getFileSize(albumFile.originalPath.substring(6))));
    fileSize = fileSize + " " + albumFile.exifInterface.imageWidth + "x" + albumFile.exifInterface.imageHeight + getString(R.string.photo_pixel_units);
    setTextOrEmpty(fileSizeText, fileSize);
    // 设备品牌
    setTextOrEmpty(factoryText, albumFile.exifInterface.make);
    // 设备型号
    setTextOrEmpty(deviceText, albumFile.exifInterface.model);
    // 光圈值F
    Double aperture = albumFile.exifInterface.aperture;
    // An aperture of 0 counts as missing. Whole numbers drop the fraction, so 2.0 shows as the
    // prefix plus "2", while 2.8 stays "2.8".
    if (aperture == 0) {
      setTextOrEmpty(apertureText, getString(R.string.photo_empty_content));
    } else {
      String apertureFString = String.valueOf(aperture);
      if (aperture == Math.floor(aperture)) {
        apertureFString = String.valueOf(aperture.intValue());
      }
      setTextOrEmpty(apertureText, getString(R.string.photo_aperture_prefix) + apertureFString);
    }
    // 快门速度
    Double exposure = albumFile.exifInterface.exposureTime;
    StringBuilder shutterSpeedBuilder = new StringBuilder();
    shutterSpeedBuilder.append(getString(R.string.photo_shutter_speed_prefix));
    // Exposures over one second show as seconds truncated to one decimal, so 2.57 becomes 2.5.
    // Shorter ones show the reciprocal truncated to a whole number, so 0.004 becomes 250. Zero or
    // negative clears the prefix and shows the placeholder.
    if (exposure > 1) {
      shutterSpeedBuilder.append(new BigDecimal(exposure.doubleValue()).setScale(1, BigDecimal.ROUND_DOWN));
      shutterSpeedBuilder.append(getString(R.string.photo_shutter_speed_units));
    } else if (exposure > 0) {
      shutterSpeedBuilder.append(new BigDecimal(1 / exposure.doubleValue()).setScale(0, BigDecimal.ROUND_DOWN));
      shutterSpeedBuilder.append(getString(R.string.photo_shutter_speed_units));
    } else {
      shutterSpeedBuilder.delete(0, shutterSpeedBuilder.length());
      shutterSpeedBuilder.append(getString(R.string.photo_empty_content));
    }
    setTextOrEmpty(shutterSpeedText, shutterSpeedBuilder.toString());
    // 焦距
    if (albumFile.exifInterface.focalLength != null
        && albumFile.exifInterface.focalLength.contains("/")) {
      String[] focalLengthArr = albumFile.exifInterface.focalLength.split("/");
      int intFocalLength =
          Integer.valueOf(focalLengthArr[0]) / Integer.valueOf(focalLengthArr[1]);
      String finalFocalLength = String.valueOf(intFocalLength);
      setTextOrEmpty(focalText, finalFocalLength + getString(R.string.photo_focus_length_units));
    } else {
      setTextOrEmpty(focalText, getString(R.string.photo_empty_content));
    }
    // 白平衡
    setTextOrEmpty(whiteBalanceText, getString(albumFile.exifInterface.wb == 0 ?
        R.string.photo_wb_auto : R.string.photo_wb_manual));
    // Iso感光度
    setTextOrEmpty(isoText, albumFile.exifInterface.iso);
    // Reached only when no field above threw.
    stateView.setViewState(0);
  }

  private void loadExifFromServer(final AlbumFile albumFile) {
    // The camera is asked for the file's info by its originalPath, and the reply is a flat string
    // map.
    CameraHttpApi.getInstance().requestFileInfo(albumFile.originalPath, new ResultCallback<Map<String, String>>() {
         @Override public void onSuccess(Map<String, String> result) {
           // State 0 is set before parsing, so a null result leaves the content view showing
           // whatever the fields already held.
           stateView.setViewState(0);
           if (result != null) {
             try {
               showCameraInfo(albumFile, result);
             } catch (Exception e) {
               stateView.setViewState(2);
               e.printStackTrace();
             }
           }
         }

         @Override public void onCodeError(int errorCode, String desc) {
           // Both failures show state 1 and a toast, and the retry button calls loadPhotoDetails
           // again.
           stateView.setViewState(1);
           ToastUtil.showShort(R.string.album_detail_load_fail);
         }

         @Override public void onException(Exception e) {
           stateView.setViewState(1);
           ToastUtil.showShort(R.string.album_detail_load_fail);
         }
       });
  }

  private void showCameraInfo(AlbumFile albumFile, Map<String, String> result) {
    // 拍摄时间
    long time = Long.valueOf(result.get("capture_date"));
    // A 10-digit value is taken as seconds, so 1234567890 becomes 1234567890000 ms. Values of any
    // other length are used as milliseconds.
    long timeMills = String.valueOf(time).length() == 10 ? time * 1000 : time;
    final String DATETIME_FORMAT_PATTEN = "yyyy/MM/dd";
    // The date and time are shown in GMT, and the calendar is set to GMT too so the weekday
    // matches.
    String date = DateUtils.formatDateInZone(DATETIME_FORMAT_PATTEN, timeMills, TimeZone.getTimeZone("GMT"));
    setTextOrEmpty(dateTimeText, date);
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
    calendar.setTimeInMillis(timeMills);
    String weekTime = DateUtils.getWeekdayName(calendar) + " " + DateUtils.formatDateInZone("HH:mm", timeMills, TimeZone.getTimeZone("GMT"));
    setTextOrEmpty(weekTimeText, weekTime);
    // 文件名
    String[] array = albumFile.originalPath.split("/");
    setTextOrEmpty(fileNameText, array[array.length - 1]);
    // 文件大小
    String fileSize = String.valueOf(FileUtils.formatFileSize(Long.valueOf(result.get("size"))));
    fileSize = fileSize + " " + result.get("width") + "x" + result.get("height") + "px";
    setTextOrEmpty(fileSizeText, fileSize);
    // 设备品牌
    setTextOrEmpty(factoryText, result.get("Make"));
    // 设备型号
    setTextOrEmpty(deviceText, result.get("model"));
    // 光圈值F
    double aperture = Double.valueOf(result.get("FNumber"));
    String apertureFString = String.valueOf(aperture);
    if (aperture == Math.floor(aperture)) {
      apertureFString = String.valueOf((int)aperture);
    }
    setTextOrEmpty(apertureText, getString(R.string.photo_aperture_prefix) + apertureFString);
    // 快门速度
    setTextOrEmpty(shutterSpeedText, result.get("shutter_speed"));
    // 焦距
    setTextOrEmpty(focalText, result.get("FocalLength") + "mm");
    // 白平衡
    setTextOrEmpty(whiteBalanceText, getWhiteBalanceText(result.get("WB")));
    // Iso感光度
    setTextOrEmpty(isoText, result.get("ISO"));
    // 聚焦模式
    setTextOrEmpty(focusModeText, result.get("focus_mode"));
  }

  /**
   * Values not listed are shown as received, and Incandescent and Tungsten share one label. A null
   * value is returned as null.
   */
  private String getWhiteBalanceText(String whiteBalance) {
    if (whiteBalance == null) {
      return null;
    }
    switch (whiteBalance) {
      case "Auto":
        return getString(R.string.wb_auto);
      case "Sunny":
        return getString(R.string.wb_sunny);
      case "Cloudy":
        return getString(R.string.wb_cloudy);
      case "Shadow":
        return getString(R.string.wb_shadow);
      case "Incandescent":
      case "Tungsten":
        return getString(R.string.wb_incandescent);
      default:
        return whiteBalance;
    }
  }

  @Override protected void onDestroy() {
    super.onDestroy();
    // Clears the connecting flag that loadPhotoDetails sets.
    CameraWifiManager.getInstance().setConnecting(false);
    // Unregisters in case the screen closes before the Wi-Fi attempt reports back.
    CameraWifiManager.getInstance().removeListener(cameraCallback);
  }
}
