/*
 * Lets the user switch the app between the China and overseas regions. On start, the row for the
 * active region, read from AppEnvironment.isInternational, is marked. Tapping the other row opens
 * a confirmation dialog. Confirming starts a background logout, moves the mark, flips the
 * international flag and resubscribes message topics; cancelling only closes the dialog.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppEnvironment;
import com.syvolin.mirrorlesscamera.fragment.ConfirmDialog;
import com.syvolin.mirrorlesscamera.receiver.YiMessageReceiver;

public class SettingAreaSelectActivity extends BaseActivity {
    private TextView chinaView;
    private TextView overseasView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_area_select);
        initViews();
    }

    private void initViews() {
        getTitleTextView().setText(R.string.settings_select_area_title);
        TextView leftView = getLeftTextView();
        leftView.setBackgroundResource(R.drawable.nav_back);
        leftView.setOnClickListener(clickListener);

        chinaView = (TextView) findViewById(R.id.area_china_tv);
        overseasView = (TextView) findViewById(R.id.area_overseas_tv);
        chinaView.setOnClickListener(clickListener);
        overseasView.setOnClickListener(clickListener);
        if (!AppEnvironment.isInternational()) {
            setAreaSelected(chinaView, true);
            setAreaSelected(overseasView, false);
        } else {
            setAreaSelected(chinaView, false);
            setAreaSelected(overseasView, true);
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_left:
                    finish();
                    break;
                case R.id.area_china_tv:
                    switchArea(v.getId());
                    break;
                case R.id.area_overseas_tv:
                    switchArea(v.getId());
                    break;
            }
        }
    };

    /**
     * The flag marks the given row as chosen (selected icon, blue text) or not (unselected icon,
     * black90 text); it works the same for either row, not only the China one.
     */
    private void setAreaSelected(TextView areaView, boolean isChina) {
        if (isChina) {
            areaView.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(appContext, R.drawable.item_selected_normal),
                    null, null, null
            );
            areaView.setTextColor(ContextCompat.getColor(appContext, R.color.blue));
        } else {
            areaView.setCompoundDrawablesWithIntrinsicBounds(
                    ContextCompat.getDrawable(appContext, R.drawable.item_not_selected),
                    null, null, null
            );
            areaView.setTextColor(ContextCompat.getColor(appContext, R.color.black90));
        }
    }

    private void switchArea(final int area) {
        // Tapping the region that is already active does nothing, so no dialog appears.
        if ((AppEnvironment.isInternational() && area == R.id.area_overseas_tv) || (!AppEnvironment.isInternational() && area == R.id.area_china_tv)) {
            return;
        }
        ConfirmDialog
                .newInstance(fragmentManager)
                .setTitle(getString(R.string.switch_area_warning))
                .setPositiveButton(
                        null, new ConfirmDialog.OnPositiveClickListener() {
                            @Override
                            public void onClick(ConfirmDialog dialog) {
                                dialog.dismiss();
                                // The logout is only started here and runs on a worker thread. The
                                // marks, the region flag and the topic subscription change right
                                // away on the UI thread without waiting for it.
                                startLogout();
                                if (area == R.id.area_china_tv) {
                                    setAreaSelected(chinaView, true);
                                    setAreaSelected(overseasView, false);
                                    AppEnvironment.setInternational(false);
                                } else if (area == R.id.area_overseas_tv) {
                                    setAreaSelected(chinaView, false);
                                    setAreaSelected(overseasView, true);
                                    AppEnvironment.setInternational(true);
                                }
                                // Runs after either branch has updated the region flag.
                                YiMessageReceiver.subscribeTopic(appContext);
                            }
                        })
                .setNegativeButton(
                        null, new ConfirmDialog.OnNegativeClickListener() {
                            @Override
                            public void onClick(ConfirmDialog dialog) {
                                dialog.dismiss();
                            }
                        })
                .show();
    }

    private void startLogout() {
        // Shows a loading dialog before the work starts. It calls AppEnvironment.logout on the
        // worker thread and dismisses the dialog once onPostExecute runs on the UI thread.
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showCancelableLoadingDialog(false);
            }

            @Override
            protected Void doInBackground(Void... params) {
                return logoutInBackground(params);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onLogoutDone(aVoid);
            }

            protected Void logoutInBackground(Void... params) {
                AppEnvironment.logout(appContext);
                return null;
            }

            protected void onLogoutDone(Void result) {
                super.onPostExecute(result);
                dismissLoadingDialog();
            }
        };
        asyncTask.execute();
    }
}
