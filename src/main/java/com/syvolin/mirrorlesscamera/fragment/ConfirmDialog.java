/*
 * Builds a confirmation dialog at the bottom of the screen, without dimming, that has a title and
 * two buttons. Chained setters store the title and button texts in the fragment's arguments
 * Bundle, and onCreateView reads them back. Each button calls its listener with the dialog but
 * does not dismiss it, so a listener has to call dismiss itself. show adds the fragment under its
 * class-name tag with a commit that tolerates state loss. dismiss both dismisses and removes the
 * tagged fragment through the same manager. The setters need to run before the view is created,
 * because onCreateView is the only place that reads the arguments.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

public class ConfirmDialog extends DialogFragment {

    private FragmentManager fragmentManager;
    private OnNegativeClickListener negativeListener;
    /**
     * These keys are shared by the setters and onCreateView; changing one side alone drops that
     * text.
     */
    private final String titleKey = "key_title_text";
    private final String positiveKey = "key_positive_text";
    private final String negativeKey = "key_negative_text";
    /**
     * This bundle is used the first time a setter finds no arguments. After
     * setArguments(this.arguments), later setters write through getArguments into the same bundle.
     */
    private Bundle arguments = new Bundle();
    private OnPositiveClickListener positiveListener;

    public static ConfirmDialog newInstance(FragmentManager manager) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setFragmentManager(manager);
        return dialog;
    }

    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(attributes);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to happen before content is added, so it runs before inflating.
        // Clearing FLAG_DIM_BEHIND leaves the screen behind undimmed, gravity BOTTOM pins the
        // dialog to the lower edge, and onStart later widens it to full width.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        View view = inflater.inflate(R.layout.dialog_confirm, container);
        TextView tvTitle = (TextView) view.findViewById(R.id.title_tv);
        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm_tv);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel_tv);
        tvConfirm.setOnClickListener(buttonClickListener);
        tvCancel.setOnClickListener(buttonClickListener);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // A missing title is passed as null and shows as empty text. Empty or missing button
            // texts keep the layout's default labels.
            tvTitle.setText(arguments.getString(titleKey));
            String positiveText = arguments.getString(positiveKey);
            if (!TextUtils.isEmpty(positiveText)) {
                tvConfirm.setText(positiveText);
            }
            String negativeText = arguments.getString(negativeKey);
            if (!TextUtils.isEmpty(negativeText)) {
                tvCancel.setText(negativeText);
            }
        }

        return view;

    }

    /**
     * Shared by both buttons, and other ids do nothing. A null listener makes that button do
     * nothing, which leaves the dialog open.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.confirm_tv:
                    if (positiveListener != null) {
                        positiveListener.onClick(ConfirmDialog.this);
                    }
                    break;
                case R.id.cancel_tv:
                    if (negativeListener != null) {
                        negativeListener.onClick(ConfirmDialog.this);
                    }
                    break;
            }
        }
    };


    public void show() {
        if (fragmentManager != null) {
            // Running pending transactions first makes isAdded account for an add that is still
            // queued, so repeated show calls add the fragment only once. commitAllowingStateLoss
            // lets this run after the host has saved its state.
            fragmentManager.executePendingTransactions();
            if (!isAdded()) {
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(this, getClass().getSimpleName());
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void dismiss() {
        // Without a manager this does nothing, not even the base dismiss. Otherwise it dismisses
        // allowing state loss, then finds the fragment holding the class-name tag and removes it
        // in a separate commit.
        if (fragmentManager != null) {
            dismissAllowingStateLoss();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            Fragment deleteFragment = fragmentManager.findFragmentByTag(getClass().getSimpleName());
            if (deleteFragment != null) {
                fragmentTransaction.remove(deleteFragment);
                fragmentTransaction.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Returns this so calls can be chained. A null title is stored as is and later shows as empty
     * text.
     */
    public ConfirmDialog setTitle(String title) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString(titleKey, title);
        } else {
            this.arguments.putString(titleKey, title);
            setArguments(this.arguments);
        }

        return this;
    }

    /**
     * The text goes into the arguments, but the listener is kept only in a field, so a fragment
     * rebuilt by the framework has no listener.
     */
    public ConfirmDialog setNegativeButton(String content, OnNegativeClickListener negativeListener) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString(negativeKey, content);
        } else {
            this.arguments.putString(negativeKey, content);
            setArguments(this.arguments);
        }
        this.negativeListener = negativeListener;
        return this;
    }

    /**
     * Same storage rule as setNegativeButton. An empty string here keeps the layout's default
     * confirm label.
     */
    public ConfirmDialog setPositiveButton(String content, OnPositiveClickListener positiveListener) {
        Bundle arguments = getArguments();
        if (arguments != null) {
            arguments.putString(positiveKey, content);
        } else {
            this.arguments.putString(positiveKey, content);
            setArguments(this.arguments);
        }
        this.positiveListener = positiveListener;
        return this;
    }

    public interface OnNegativeClickListener {
        void onClick(ConfirmDialog dialog);
    }

    public interface OnPositiveClickListener {
        void onClick(ConfirmDialog dialog);
    }


}
