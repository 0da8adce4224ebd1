/*
 * Collects a feedback message and a contact string, checks them, and then starts two independent
 * jobs. One sends the text together with app, firmware and lens versions through ServerHttpApi.
 * The other writes LogcatReader's ring buffer of log lines to a cache file and PUTs it to an
 * upload URL that the server supplies. LogcatReader is started in onCreate and stopped in
 * onDestroy, and writeLogFile reads its static logLines and lineIndex directly. If the phone is on
 * the camera's Wi-Fi when the page opens, a disconnect dialog is shown; its callbacks do nothing
 * here.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.common.CameraManager;
import com.syvolin.mirrorlesscamera.common.CameraWifiManager;
import com.syvolin.mirrorlesscamera.http.callback.ApiCallback;
import com.syvolin.mirrorlesscamera.http.callback.ResultCallback;
import com.syvolin.mirrorlesscamera.http.server.ServerHttpApi;
import com.syvolin.mirrorlesscamera.util.CommonUtil;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.util.KeyboardUtil;
import com.syvolin.mirrorlesscamera.util.LogcatReader;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedbackActivity extends BaseActivity
{

    private EditText contentEdit;
    private EditText phoneEdit;
    private ServerHttpApi feedbackApi;
    private File logFile;
    private String content;
    private String phoneNumber;
    /**
     * Two-byte line terminator written after each log line, and four times at the end of the file.
     */
    byte[] newLine = {13, 10};
    private RelativeLayout rootLayout;
    /**
     * Created during construction on the main thread, so delayed runnables posted to it run on the
     * UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Length of the raw, untrimmed content text, updated on every edit by the watcher set in
     * initViews.
     */
    private int contentLength;

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.feedback_submit_tv:
                    // The limit counts untrimmed characters: 301 characters, even if some are
                    // trailing spaces, gives the max-length toast and nothing is sent.
                    if (contentLength > 300)
                    {
                        ToastUtil.showShort(getString(R.string.feedback_max_length));
                    }
                    else
                    {
                        KeyboardUtil.hideKeyboard(v, appContext);
                        submitFeedback();
                    }
                    break;

                case R.id.tv_left:
                    finish();
                    break;

                // Tapping the root layout outside the inputs only hides the keyboard.
                case R.id.feedback_lv:
                    KeyboardUtil.hideKeyboard(v, appContext);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        contentEdit = (EditText) findViewById(R.id.feedback_content_et);
        phoneEdit = (EditText) findViewById(R.id.feedback_phone_et);

        initViews();
        feedbackApi = new ServerHttpApi(FeedbackActivity.this);
        // This fills the line buffer that writeLogFile later reads; it is paired with stop() in
        // onDestroy.
        LogcatReader.getInstance().start();
        // The dialog's four callbacks are empty, so whatever the user picks, the page stays open
        // and carries on.
        if (CameraWifiManager.getInstance().isConnectedToCamera())
        {
            CameraWifiManager.getInstance().showDisconnectDialog(this, new CameraWifiManager.DisconnectCallback()
            {
                @Override
                public void onConfirmDisconnect()
                {
                }

                @Override
                public void onKeepConnection()
                {
                }

                @Override
                public void onSwitchSucceeded()
                {

                }

                @Override
                public void onSwitchFailed()
                {

                }
            });
        }
    }

    private void initViews()
    {
        // International builds show a different hint for the contact field, matching
        // isValidContact, which accepts only email there.
        phoneEdit.setHint(AppEnvironment.isInternational() ? R.string.feedback_phone_hint_int : R.string.feedback_phone_hint);
        rootLayout = (RelativeLayout) findViewById(R.id.feedback_lv);
        rootLayout.setOnClickListener(clickListener);
        findViewById(R.id.feedback_submit_tv).setOnClickListener(clickListener);
        getTitleTextView().setText(R.string.setting_feedback);
        TextView leftView = getLeftTextView();
        leftView.setBackgroundResource(R.drawable.nav_back);
        leftView.setOnClickListener(clickListener);
        offsetContentBelowBars();
        contentEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // This records the length before trimming; the 300-character check in the click
                // listener uses this value.
                contentLength = s.length();
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

    }

    private void offsetContentBelowBars()
    {
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
                FrameLayout.LayoutParams mParams = new FrameLayout.LayoutParams(layoutParams);
                // The offset is the action bar height plus the status bar height, both read only
                // after the posted runnable runs, when the layout has been set up.
                mParams.topMargin = getActionBar().getHeight() + tintManager.getConfig().getStatusBarHeight();
                Log.d("----", "" + mParams.topMargin);
                rootLayout.setLayoutParams(mParams);
            }
        });
    }

    private void submitFeedback()
    {
        // The checks run in order: empty content, then empty contact, then an invalid contact.
        // Each shows its own toast and stops.
        phoneNumber = phoneEdit.getText().toString().trim();
        content = contentEdit.getText().toString().trim();
        if (content.equals(""))
        {
            ToastUtil.showShort(R.string.feedback_content_no_empty);
        }
        else
        {
            if (phoneNumber.equals(""))
            {
                ToastUtil.showShort(R.string.feedback_phone_no_empty);
            }
            else
            {
                if (!isValidContact(phoneNumber))
                {
                    ToastUtil.showShort(R.string.feedback_correct_contact);
                }
                else
                {
                    // The feedback request and the log upload start independently, so either can
                    // succeed while the other fails.
                    sendFeedback(phoneNumber, content);
                    uploadLog(phoneNumber);
                }
            }
        }
    }

    private void sendFeedback(String phoneNumber, String content)
    {
        // This is -1 if the package lookup fails.
        final String appVersion = String.valueOf(getAppVersionCode());
        String lensVersion = CameraManager.getInstance().getCameraBean().getLensVersion();
        String lensType = CommonUtil.formatLensName(CameraManager.getInstance().getCameraBean().getLensType());

        String cameraVersion = CameraManager.getInstance().getCameraBean().getFirmwareVersion();
        String cameraVersion4Display = CameraManager.getInstance().getCameraBean().getFirmwareVersion4Display();
        // When the raw firmware version is empty, the display version gets a "+" suffix: a display
        // version of "1.2" is sent as "1.2+". Otherwise the display version is sent unchanged.
        cameraVersion = TextUtils.isEmpty(cameraVersion) ? cameraVersion4Display + "+" : cameraVersion4Display;

        showLoadingDialog();
        feedbackApi.submitFeedback(phoneNumber, content, appVersion, cameraVersion, lensType, lensVersion, new ApiCallback()
        {

            @Override
            public void onException(Exception ex)
            {
                ToastUtil.showShort(R.string.feedback_send_fail);
                Logger.debug("FeedbackActivity", "Upload Feedback <onError>");
                ex.printStackTrace();
                dismissLoadingDialog();
            }

            @Override
            public void onSuccess(String response)
            {
                ToastUtil.showShort(R.string.feedback_send_success);
                Logger.debug("FeedbackActivity", "Upload Feedback <onSuccess> : " + response);
                // After the success toast the dialog stays up for 1500 ms, then the dialog is
                // closed and the page finishes.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        dismissLoadingDialog();
                        finish();
                    }
                }, 1500);
            }

            @Override
            public void onCodeError(final int code, final String message)
            {
                ToastUtil.showShort(R.string.feedback_send_fail);
                Logger.debug("FeedbackActivity", "Upload Feedback <onFailure> : " + message);
                dismissLoadingDialog();
            }
        });
    }

    private String getCacheDirPath()
    {
        // getExternalCacheDir returns null when external storage is unavailable, in which case the
        // internal cache directory is used.
        if (getExternalCacheDir() != null)
        {
            return getExternalCacheDir().getAbsolutePath();
        }
        else
        {
            return getCacheDir().getAbsolutePath();
        }
    }

    public int getAppVersionCode()
    {
        int versionCode = -1;
        PackageManager packageManager = getPackageManager();
        try
        {
            versionCode = packageManager.getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 上传日志
     */
    private void uploadLog(final String token)
    {

        try
        {
            // If the log file cannot be written, only the upload is abandoned; the feedback text
            // has already been sent by sendFeedback.
            logFile = writeLogFile(token);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }

        // The product tag is passed to getLogUploadUrl; the returned map's "uploadUrl" entry is
        // the target of the PUT.
        feedbackApi.getLogUploadUrl(getProductTag(), new ResultCallback<Map<String, String>>()
        {
            @Override
            public void onSuccess(Map<String, String> urlMap)
            {
                Logger.debug("FeedbackActivity", "Get URL <onSuccess>");
                if (urlMap != null)
                {
                    final String uploadUrl = urlMap.get("uploadUrl");
                    Logger.debug("FeedbackActivity", "----------" + uploadUrl);
                    // OkHttp's execute() blocks, and Android rejects network calls on the main
                    // thread, so the upload runs on its own thread.
                    new Thread()
                    {
                        @Override
                        public void run()
                        {
                            super.run();

                            // The body streams the logFile field that uploadLog set just before
                            // requesting the URL.
                            RequestBody requestBody = RequestBody.create(MediaType.parse("*/*;utf-8"), logFile);
                            Request request = new Request.Builder().url(uploadUrl).put(requestBody).build();
                            // This client is built for this one upload: 20 s to connect, 20 s to
                            // write the file and 10 s to read the reply.
                            OkHttpClient okHttpClient = new OkHttpClient.Builder().connectTimeout(20L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS)
                                    .writeTimeout(20L, TimeUnit.SECONDS).build();
                            Response logResponse = null;

                            try
                            {
                                logResponse = okHttpClient.newCall(request).execute();
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }

                            if (logResponse != null)
                            {
                                try
                                {
                                    // The body is read once here for logging, and the finally
                                    // block closes it even when reading fails.
                                    Logger.debug("FeedbackActivity", "log Response: " + logResponse.body().string() + "Response Code: "
                                            + logResponse.code());
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    logResponse.body().close();
                                }
                            }
                            else
                            {
                                Logger.debug("FeedbackActivity", "------logResponse NULL---------");
                            }
                        }
                    }.start();

                }
            }

            @Override
            public void onCodeError(final int code, final String message)
            {
                Logger.error("FeedbackActivity", "Get URL <onFailure> : " + message);
            }

            @Override
            public void onException(Exception ex)
            {
                Logger.error("FeedbackActivity", "Get URL <onError> : ");
                ex.printStackTrace();
            }
        });
    }

    private File writeLogFile(String token) throws IOException
    {
        File logDir = new File(getCacheDirPath() + "/log");
        if (!logDir.exists())
        {
            logDir.mkdirs();
        }

        // The name has the form MLC_<contact>_<yyyyMMdd>.txt. A second submission with the same
        // contact on the same day opens the same file again.
        File logFile = new File(logDir, "MLC_" + token + "_" + DateUtils.formatDate("yyyyMMdd", System.currentTimeMillis()) + ".txt");
        FileOutputStream out = new FileOutputStream(logFile);
        // lineIndex is the slot the reader will write next. A non-empty entry at that slot means
        // the 2000-slot buffer has wrapped.
        int index = LogcatReader.lineIndex;

        // 日志缓冲区已写满一圈时,先写出从当前位置到末尾的旧日志,再写出开头到当前位置的新日志
        if (LogcatReader.logLines[index] != null && !LogcatReader.logLines[index].equals(""))
        {
            // After a wrap the output runs from the oldest to the newest line. For example, with
            // index 5, slots 5 to 1999 are written first, then slots 0 to 4.
            for (int k = index; k < 2000; k++)
            {
                out.write(LogcatReader.logLines[k].getBytes());
                out.write(newLine);
            }
            for (int k = 0; k < index; k++)
            {
                out.write(LogcatReader.logLines[k].getBytes());
                out.write(newLine);
            }
        }
        else
        {
            // Before a wrap, only slots 0 to index-1 hold lines.
            for (int k = 0; k < index; k++)
            {
                out.write(LogcatReader.logLines[k].getBytes());
                out.write(newLine);
            }
        }

        out.write(newLine);
        out.write(newLine);
        out.write(newLine);
        out.write(newLine);
        out.flush();
        out.close();
        return logFile;
    }

    private boolean isValidContact(String contact)
    {
        boolean isEmail = false;
        boolean isMobilePhone = false;
        boolean isQQ = false;
        // The email pattern needs a local part, an "@", and at least one dot-separated domain
        // label. matches() requires the whole string to fit.
        String emailRegex = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\.[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])?\\.)+[\\w](?:[\\w-]*[\\w])?";
        // Fits 6 to 12 digits with no leading zero, and the mobile pattern fits 7 to 11 of any
        // digits. For example, "0123456" passes only the mobile pattern and "123456789012" passes
        // only qqRegex.
        String qqRegex = "^[1-9][0-9]{5,11}";
        String mobilePhoneRegex = "^[0-9]{7,11}";
        Pattern regexEmail = Pattern.compile(emailRegex);
        Pattern regexQQ = Pattern.compile(qqRegex);
        Pattern regexMobilePhone = Pattern.compile(mobilePhoneRegex);
        Matcher m1 = regexEmail.matcher(contact);
        Matcher qqMatcher = regexQQ.matcher(contact);
        Matcher mpMatcher = regexMobilePhone.matcher(contact);
        isEmail = m1.matches();
        isMobilePhone = mpMatcher.matches();
        isQQ = qqMatcher.matches();
        Logger.debug("FeedbackActivity", "------Email Matches:  " + isEmail + "QQ Matches:  " + isQQ + "MobilePhone Matches:  "
                + isMobilePhone);
        // International builds accept only an email; other builds accept any of the three
        // patterns.
        if (AppEnvironment.isInternational())
        {
            return isEmail;
        }
        else
        {
            return (isEmail || isMobilePhone || isQQ);
        }

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // This stops the reader started in onCreate.
        LogcatReader.getInstance().stop();
    }

    private String getProductTag()
    {
        // Fixed tag sent with the upload-URL request.
        return "mirrorless";
    }
}
