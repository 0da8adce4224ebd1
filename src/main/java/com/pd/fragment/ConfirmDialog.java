/*
 * Shows a full-width confirmation dialog pinned to the bottom, with a title and two tappable text
 * buttons. A caller gets an instance from getInstance, chains the setters to fill a shared Bundle
 * and register listeners, then calls show. onCreateView reads the title and button labels from
 * that Bundle, and one click listener routes taps to the matching listener.
 */
package com.pd.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.pd.R;

public class ConfirmDialog extends DialogFragment {
    private final String KEY_TITLE = "key_title_text";
    private final String KEY_POSITIVE = "key_positive_text";
    private final String KEY_NEGATIVE = "key_negative_text";
    /**
     * One Bundle collects all three texts across the chained setters, and each setter re-attaches
     * it as the arguments.
     */
    private Bundle bundle = new Bundle();
    private static ConfirmDialog confirmDialog;
    /**
     * show() uses this manager, so getInstance must run first, and the most recent call's manager
     * is used by every instance.
     */
    private static FragmentManager mFragmentManager;
    private PositiveListener mPositiveListener;
    private NegativeListener mNegativeListener;

    public static ConfirmDialog getInstance(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        // Every call builds a new dialog and overwrites both statics.
        confirmDialog = new ConfirmDialog();
        return confirmDialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Widening the window to MATCH_PARENT makes the dialog span the screen width.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No title bar and a transparent background leave only the inflated layout visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window dialogWindow = getDialog().getWindow();
        dialogWindow.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        // 去掉背景变暗(去FLAG)
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        dialogWindow.setAttributes(lp);

        View view = inflater.inflate(R.layout.fragment_confirm_dialog, container);
        TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
        TextView confirmTv = (TextView) view.findViewById(R.id.confirm_tv);
        TextView cancelTv = (TextView) view.findViewById(R.id.cancel_tv);
        confirmTv.setOnClickListener(clickListener);
        cancelTv.setOnClickListener(clickListener);
        // With no setter called, the layout's own texts stay. The title is set even when null, but
        // an empty or null button label keeps the layout default.
        Bundle bundle = getArguments();
        if (bundle != null) {
            titleTv.setText(bundle.getString(KEY_TITLE));
            String positiveStr = bundle.getString(KEY_POSITIVE);
            if (!TextUtils.isEmpty(positiveStr)) {
                confirmTv.setText(positiveStr);
            }
            String negativeStr = bundle.getString(KEY_NEGATIVE);
            if (!TextUtils.isEmpty(negativeStr)) {
                cancelTv.setText(negativeStr);
            }
        }


        return view;
    }

    /**
     * Dispatches by view id, and a button with no listener does nothing. This handler does not
     * dismiss the dialog; each listener receives the dialog so it can act on it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.confirm_tv:
                    if (mPositiveListener != null) {
                        mPositiveListener.onClick(ConfirmDialog.this);
                    }
                    break;
                case R.id.cancel_tv:
                    if (mNegativeListener != null) {
                        mNegativeListener.onClick(ConfirmDialog.this);
                    }
                    break;
            }
        }
    };

    public void show() {
        // The tag is the simple class name, so every shown instance uses the same tag.
        show(mFragmentManager, getClass().getSimpleName());
    }


    public ConfirmDialog setTitleText(String title) {
        // Returns this for chaining, so setters can run in any order before show().
        bundle.putString(KEY_TITLE, title);
        setArguments(bundle);
        return this;
    }

    public ConfirmDialog setNegativeListener(String text, NegativeListener negativeListener) {
        bundle.putString(KEY_NEGATIVE, text);
        setArguments(bundle);
        // The listener is kept only on this instance, not in the Bundle.
        mNegativeListener = negativeListener;
        return this;
    }

    public ConfirmDialog setPositiveListener(String text, PositiveListener positiveListener) {
        bundle.putString(KEY_POSITIVE, text);
        setArguments(bundle);
        mPositiveListener = positiveListener;
        return this;
    }


    public interface NegativeListener {
        void onClick(ConfirmDialog confirmDialog);
    }

    public interface PositiveListener {
        void onClick(ConfirmDialog confirmDialog);
    }

}
