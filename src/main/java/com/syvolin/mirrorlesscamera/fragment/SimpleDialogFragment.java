/*
 * Shows a bottom-anchored, full-width dialog with an optional title, subtitle, scrollable HTML
 * content and two buttons. Callers get an instance from newInstance, configure it with the chained
 * setters and then show it. Apart from setDismissable, the setters only store values that
 * onCreateView reads when the view is built. A button tap dismisses the dialog and, if a
 * SimpleDialogListener is set, reports which button was pressed.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

/**
 * 自定义的迷你dialog
 */
public class SimpleDialogFragment extends DialogFragment {
    /**
     * With no listener, onCreateView makes the dialog cancelable.
     */
    public static SimpleDialogFragment newInstance() {
        return newInstance(null);
    }

    public static SimpleDialogFragment newInstance(SimpleDialogListener listener) {
        SimpleDialogFragment dialog = new SimpleDialogFragment();
        dialog.setButtonListener(listener);
        return dialog;
    }

    private SimpleDialogListener listener;

    private String title;
    private String subtitle;
    private String cancelText;
    private String confirmText;
    private CharSequence content;
    /**
     * While true, each button dismisses the dialog before the listener is told.
     */
    private boolean dismissOnClick = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the platform title bar; the layout's own title_tv is used
        // instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is configured in onStart because the dialog and its window exist by then. It
        // is anchored to the bottom, full width, with its own animation and background.
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();

        lp.gravity = Gravity.BOTTOM;
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.windowAnimations = R.style.shareDialogAnim;
        window.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.blacktext)));
        window.setAttributes(lp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_simple_dialog, container);

        TextView tvContent = (TextView) contentView.findViewById(R.id.content_tv);
        tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
        // String.valueOf turns the content into plain text before HTML parsing, so spans in a
        // CharSequence are lost; a null content displays as empty.
        tvContent.setText(Html.fromHtml(content == null ? "" : String.valueOf(content)));

        TextView tvSubtitle = (TextView) contentView.findViewById(R.id.subtitle_tv);
        tvSubtitle.setText(subtitle);

        TextView tvLeft = (TextView) contentView.findViewById(R.id.left_tv);
        // A missing label falls back to the default cancel or OK string, and that fallback is
        // stored back into the field.
        if (cancelText == null) cancelText = getString(R.string.cancel);
        tvLeft.setText(cancelText);
        tvLeft.setOnClickListener(buttonClickListener);

        TextView tvRight = (TextView) contentView.findViewById(R.id.right_tv);
        if (confirmText == null) confirmText = getString(R.string.ok);
        tvRight.setText(confirmText);
        tvRight.setOnClickListener(buttonClickListener);

        if (listener == null) setDismissable(true); //没有外部监听时，允许取消dialog

        //有标题时显示标题并调整内容样式
        if (title != null) {
            TextView tvTitle = (TextView) contentView.findViewById(R.id.title_tv);
            tvTitle.setVisibility(View.VISIBLE);
            tvTitle.setText(title);

            // When a title is present, the content switches to 12sp, left-aligned text in a
            // different colour.
            tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tvContent.setGravity(Gravity.LEFT);
            tvContent.setTextColor(getResources().getColor(R.color.update_content_cl));
        }
        return contentView;
    }

    /**
     * Tags the dialog with its class name.
     */
    public void showDialog(FragmentManager fm) {
        show(fm,"SimpleDialogFragment");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if(manager != null){
            // Pending transactions run first, so isAdded reflects earlier commits and a second
            // show call does not add the fragment twice.
            manager.executePendingTransactions();
        }
        if (!isAdded()) {
            FragmentTransaction transaction = manager.beginTransaction();
            // The fragment is always added under its class's simple name, whatever tag is passed
            // in.
            transaction.add(this, getClass().getSimpleName());
            // commitAllowingStateLoss lets the dialog be shown even after the host's state has
            // been saved.
            transaction.commitAllowingStateLoss();
        }
    }


    public SimpleDialogFragment setTitle(String title) {
        this.title = title;
        return this;
    }

    public SimpleDialogFragment setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    public SimpleDialogFragment setCancelText(String cancelText) {
        this.cancelText = cancelText;
        return this;
    }

    public SimpleDialogFragment setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    /**
     * Unlike the other setters, this takes effect immediately, through setCancelable.
     */
    public SimpleDialogFragment setDismissable(boolean dismissable) {
        setCancelable(dismissable);
        return this;
    }

    public SimpleDialogFragment setContent(CharSequence content) {
        this.content = content;
        return this;
    }

    public SimpleDialogFragment setButtonListener(SimpleDialogListener listener) {
        this.listener = listener;
        return this;
    }

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (dismissOnClick) dismissAllowingStateLoss();

            if (listener == null) return;

            // The left button is reported through onDialogShown and the right button through
            // onDialogDismissed. Any other view ID is ignored.
            if (view.getId() == R.id.left_tv) { //点击左边的按钮
                listener.onDialogShown(SimpleDialogFragment.this);
            } else if (view.getId() == R.id.right_tv) { //点击右边的按钮
                listener.onDialogDismissed(SimpleDialogFragment.this);
            }
        }
    };
}
