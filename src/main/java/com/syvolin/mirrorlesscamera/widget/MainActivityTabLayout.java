/*
 * Draws a bottom bar of three image buttons (home, picture, camera), marks the selected one, and
 * reports taps and long presses through OnTabClickListener. Taps map to indexes 0 for home, 1 for
 * picture and 2 for camera. Each tap calls the listener first and setCurrentTab after, so
 * getCurrentTab still returns the previous tab while the listener runs. Only the camera button has
 * a long-press handler, and construction selects tab 0.
 */
package com.syvolin.mirrorlesscamera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.syvolin.mirrorlesscamera.R;

/**
 * 主界面Tab
 *
 */
public class MainActivityTabLayout extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    private ImageView homeButton;

    private ImageView cameraButton;

    private ImageView pictureButton;

    /**
     * Upper bound for setCurrentTab's range check: indexes outside 0 to tabCount - 1 return before
     * any selection state changes.
     */
    private int tabCount = 3;
    /**
     * The last index passed to setCurrentTab, returned by getCurrentTab.
     */
    private int currentTab = 0;

    private OnTabClickListener tabClickListener;

    public MainActivityTabLayout(Context context) {
        super(context);
        initViews(context);
    }

    public MainActivityTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MainActivityTabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // attachToRoot is true, so the buttons become children of this layout and findViewById
        // below finds them.
        LayoutInflater.from(context).inflate(R.layout.main_activity_tab_layout, this, true);

        homeButton = (ImageView) findViewById(R.id.btn_home);
        cameraButton = (ImageView) findViewById(R.id.btn_camera);
        pictureButton = (ImageView) findViewById(R.id.btn_picture);

        homeButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        cameraButton.setOnLongClickListener(this);
        pictureButton.setOnClickListener(this);
        // Home starts as the selected button.
        setCurrentTab(0);
    }

    public void setOnTabClick(OnTabClickListener tabClickListener) {
        this.tabClickListener = tabClickListener;
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
        if (tab >= tabCount || tab < 0) {
            return;
        }
        // Each selection case clears the other buttons, so one button shows as selected; index 1
        // selects the picture button, not the camera button.
        switch (tab) {
            case 0: {
                homeButton.setSelected(true);
                cameraButton.setSelected(false);
                pictureButton.setSelected(false);
            }
            break;

            case 1: {
                homeButton.setSelected(false);
                cameraButton.setSelected(false);
                pictureButton.setSelected(true);
            }
            break;
        }
    }

    @Override
    public void onClick(View v) {
        // The view id decides the reported index, so the index order does not follow the order of
        // the fields above.
        switch (v.getId()) {
            case R.id.btn_home:
                if (tabClickListener != null) {
                    tabClickListener.onTabSelected(0);
                }
                setCurrentTab(0);
                break;

            case R.id.btn_picture:
                if (tabClickListener != null) {
                    tabClickListener.onTabSelected(1);
                }
                setCurrentTab(1);
                break;
            case R.id.btn_camera:
                if (tabClickListener != null) {
                    tabClickListener.onTabSelected(2);
                }
                setCurrentTab(2);
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Only the camera button registers this handler, so the index is always 2.
        if (tabClickListener != null) {
            tabClickListener.onTabLongPress(2);
        }
        // Returning true consumes the long press, so no click for the same touch follows.
        return true;
    }

    /**
     * 设置相机按钮图片
     */
    public void setCameraBtnImage(int resId) {
        // Only the camera button's image changes; selection states are left as they are.
        cameraButton.setImageResource(resId);
    }

    /**
     *
     * @return 返回当前tab ; 0, 1, 2
     */
    public int getCurrentTab() {
        return currentTab;
    }

    public interface OnTabClickListener {
        void onTabSelected(int tabPosition);

        void onTabLongPress(int tabPosition);
    }
}
