/*
 * A share-target tile that inflates item_share, shows an icon and a label from resource ids, and
 * reports its fixed target id to an OnShareTargetListener when tapped. Without a listener the tile
 * is made invisible but still holds its place.
 */
package com.syvolin.mirrorlesscamera.view;

import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.fragment.ShareFragment;

public class MShareItem extends LinearLayout implements View.OnClickListener{

    private ImageView mIV;

    private TextView mTV;

    private int mShareTarget;

    private ShareFragment.OnShareTargetListener mShareClickListener;

    public MShareItem(Context context, @NonNull int shareTarget, @DrawableRes int imgId,
                      @StringRes int strId, ShareFragment.OnShareTargetListener shareClickListener) {
        super(context);
        mShareTarget = shareTarget;
        initLayout(context);
        initUI();
        fillData(imgId,strId);
        setOnClickListener(this);
        mShareClickListener = shareClickListener;
        // INVISIBLE rather than GONE keeps the empty tile's space, so the other tiles stay in
        // their positions.
        if (null == shareClickListener){
            setVisibility(INVISIBLE);
        }
    }

    private void initLayout(Context context) {
        inflate(context, R.layout.item_share,this);
    }

    private void initUI(){
        mIV = (ImageView) findViewById(R.id.iv);
        mTV = (TextView) findViewById(R.id.tv);
    }

    /**
     * The views are found in initUI, so this only works after the constructor has run; calling it
     * later swaps the icon and text in place.
     */
    public void fillData(@DrawableRes int imgId, @StringRes int strId){
        mIV.setImageResource(imgId);
        mTV.setText(strId);
    }

    @Override
    public void onClick(View v) {
        if (null != mShareClickListener){
            mShareClickListener.onTargetSelected(mShareTarget);
        }
    }

    public void setItemTextColor(@ColorInt int colorId){
        mTV.setTextColor(colorId);
    }
}
