/*
 * A grid cell for one image entry held in a Map, sized to a third of the screen width with a 4:3
 * aspect. setMasterLearn builds a GetFile request URL from the entry's "path" and loads it into
 * the drawee. It then writes an "isLock" flag back into the same map, depending on whether the
 * file name has an entry in AppState.settingsByKey. Selection mode shrinks the child to 95% and
 * shows the checkbox.
 */
package com.syvolin.mirrorlesscamera.view;

import com.syvolin.mirrorlesscamera.common.CameraSettingParams;
import android.content.Context;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.AppState;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class CameraMasterLearnViewItem extends RelativeLayout {
    private SimpleDraweeView thumbnailView;
    private CheckBox checkBox;
    private boolean selectMode;
    private View lockIcon;
    private View childView;
    private boolean needAnim;

    /**
     * Three columns with two 1.5 dp gaps between them. For example, a 1080 px screen where
     * dpToPx(1.5f) gives 4 yields (1080 - 8) / 3 = 357 wide and 357 * 3 / 4 = 267 high, because
     * integer division drops the fraction.
     */
    private int itemWidth = (DisplayUtil.getScreenWidth() - DisplayUtil.dpToPx(1.5f) * 2) / 3;
    private int itemHeight = itemWidth * 3 / 4;

    public CameraMasterLearnViewItem(Context context) {
        super(context);
        initContext(context);
        bindViews();
    }

    public CameraMasterLearnViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initContext(context);
        bindViews();
    }

    public CameraMasterLearnViewItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initContext(context);
        bindViews();
    }

    private void initContext(Context context) {
        inflate(context, R.layout.item_camera_master_learn, this);
    }

    private void bindViews() {
        thumbnailView = (SimpleDraweeView) findViewById(R.id.sdv);
        checkBox = (CheckBox) findViewById(R.id.cb);
        lockIcon = findViewById(R.id.lock_iv);
        childView = findViewById(R.id.child);
    }

    public void setItemSelected(boolean selected) {
        checkBox.setChecked(selected);
    }

    public void setSelectMode(boolean selectMode) {
        if (selectMode) {
            // Animates only when entering from off with needAnim set. Leaving always animates back
            // to 1, without checking the current scale.
            if (needAnim && !this.selectMode) {
                animateScale(childView, 0.95f);
            } else {
                setScale(childView, 0.95f);
            }
        } else {
            animateScale(childView, 1f);
        }
        this.selectMode = selectMode;
        checkBox.setVisibility(selectMode ? VISIBLE : GONE);
    }

    public void setNeedAnim(boolean needAnim) {
        this.needAnim = needAnim;
    }

    public void setMasterLearn(Map<String, String> item) {
        // JSON command for the camera carrying the entry's path. A "path" entry is required,
        // because the split below would fail without one.
        String params = "{\"command\":\"GetFile\",\"path\":\"" + item.get("path") + "\",\"resulotion\":\"Original\"}";
        try {
            // The JSON is URL-encoded into the data query parameter of a plain HTTP request to the
            // camera's address. Java always supports UTF-8, so the catch only satisfies the
            // checked exception.
            String url = "http://" + CameraSettingParams.cameraIp + "/?data=" + URLEncoder.encode(params, "UTF-8");
            // Width and height are set on every bind so the drawee always has the computed fixed
            // size.
            ViewGroup.LayoutParams layoutParams = thumbnailView.getLayoutParams();
            layoutParams.height = itemHeight;
            layoutParams.width = itemWidth;
            thumbnailView.setLayoutParams(layoutParams);
            thumbnailView.setImageURI(Uri.parse(url));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String[] split = item.get("path").split("/");
        // The last path segment is lower-cased before the lookup: for "/DCIM/IMG_01.JPG" the key
        // is "img_01.jpg".
        String fileName = split[split.length - 1].toLowerCase();
        // A null settings map counts as unlocked. The result is stored in the caller's map as the
        // string "true" or "false".
        if (AppState.settingsByKey == null || !AppState.settingsByKey.containsKey(fileName)) {
            lockIcon.setVisibility(GONE);
            item.put("isLock", "false");
        } else {
            lockIcon.setVisibility(VISIBLE);
            item.put("isLock", "true");
        }
    }

    private void animateScale(View view, final float scale) {
        ViewPropertyAnimatorCompat animator = ViewCompat.animate(view).setDuration(500);
        animator.scaleX(scale).scaleY(scale).setListener(new ViewPropertyAnimatorListener() {
            @Override
            public void onAnimationStart(View view) {
                setScale(view, scale);
            }

            @Override
            public void onAnimationEnd(View view) {
                // At the end, clears the listener and pins the scale at the target value.
                animator.setListener(null);
                setScale(view, scale);
            }

            @Override
            public void onAnimationCancel(View view) {

            }
        });
    }

    private void setScale(View v, float scale) {
        ViewCompat.setScaleX(v, scale);
        ViewCompat.setScaleY(v, scale);
    }
}
