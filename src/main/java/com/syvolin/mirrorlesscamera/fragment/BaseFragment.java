/*
 * Base for the app's fragments. It keeps the host activity and its inflater from onCreate, builds
 * a handler once the activity is created, and records page start and end under the class's simple
 * name across resume and pause. Back-key presses on the root view go to each subclass's
 * handleBackPressed. Permission results are passed to EasyPermissions with this fragment as the
 * callbacks, whose grant and deny methods do nothing unless overridden.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.syvolin.mirrorlesscamera.common.StatisticHelper;
import com.syvolin.mirrorlesscamera.permissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class BaseFragment extends Fragment implements EasyPermissions.PermissionCallbacks{
    protected FragmentActivity activity;
    /**
     * Null until onActivityCreated runs.
     */
    protected Handler handler;
    protected LayoutInflater layoutInflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activity = getActivity();
        layoutInflater = getActivity().getLayoutInflater();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.handler = new ActivityHandler(this.activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatisticHelper.trackPageView(getClass().getSimpleName(), this.activity, true);
        // The root view must be focusable and focused to receive key events. This means
        // onCreateView has to return a view, and the listener is set again on every resume.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting on key-up only handles each press once; the subclass's return value
                // decides whether the key is consumed.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    return BaseFragment.this.handleBackPressed();
                }
                return false;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        StatisticHelper.trackPageEnd(getClass().getSimpleName());
    }

    public abstract boolean handleBackPressed();

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Holds the activity weakly so queued messages do not keep it alive; messages are only
     * printed.
     */
    protected static class ActivityHandler extends Handler {
        private final WeakReference<Activity> activityRef;

        public ActivityHandler(Activity activity) {
            this.activityRef =  new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg);
        }
    }
}
