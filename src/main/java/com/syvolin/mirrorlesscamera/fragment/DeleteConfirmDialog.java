/*
 * Builds a delete confirmation at the bottom of the screen, without dimming, whose title is parsed
 * as HTML and whose buttons keep their layout text. setTitle stores the title in the arguments
 * Bundle, and onCreateView reads it back. Listeners are set by separate chained setters and each
 * receives the dialog; neither button dismisses by itself. show uses the standard DialogFragment
 * show under the class-name tag, while show2 adds the fragment with a commit that allows state
 * loss. Both skip adding when the fragment is already added.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

public class DeleteConfirmDialog extends DialogFragment {

    private FragmentManager fragmentManager;
    private OnNegativeClickListener negativeListener;
    private final String titleKey = "key_title_text";
    /**
     * This bundle is used the first time setTitle finds no arguments. Later calls write into it
     * through getArguments.
     */
    private Bundle arguments = new Bundle();
    private OnPositiveClickListener positiveListener;

    public static DeleteConfirmDialog newInstance(FragmentManager manager) {
        DeleteConfirmDialog dialog = new DeleteConfirmDialog();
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
        // The window feature is requested before inflating. The dim flag is cleared so the screen
        // behind stays undimmed, and onStart widens the bottom-anchored window to full width.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.gravity = Gravity.BOTTOM;
        lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(lp);
        View view = inflater.inflate(R.layout.dialog_del_confirm, container);
        TextView tvTitle = (TextView) view.findViewById(R.id.title_tv);
        TextView tvConfirm = (TextView) view.findViewById(R.id.confirm_tv);
        TextView tvCancel = (TextView) view.findViewById(R.id.cancel_tv);
        tvConfirm.setOnClickListener(buttonClickListener);
        tvCancel.setOnClickListener(buttonClickListener);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The title goes through Html.fromHtml, so markup in the string is rendered as styled
            // text. When no title was set, there are no arguments and the layout's title text
            // stays.
            tvTitle.setText(Html.fromHtml(arguments.getString(titleKey)));
        }

        return view;
    }

    /**
     * Shared by both buttons. A null listener makes that button do nothing and leaves the dialog
     * open.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.confirm_tv:
                    if (positiveListener != null) {
                        positiveListener.onClick(DeleteConfirmDialog.this);
                    }
                    break;
                case R.id.cancel_tv:
                    if (negativeListener != null) {
                        negativeListener.onClick(DeleteConfirmDialog.this);
                    }
                    break;
            }
        }
    };


    public void show() {
        if (fragmentManager != null) {
            // Running pending transactions first lets isAdded see an add that is still queued, so
            // a second call does not add the dialog twice. With no manager nothing is shown.
            fragmentManager.executePendingTransactions();
            if (!isAdded()) {
                show(fragmentManager, getClass().getSimpleName());
            }
        }
    }

    /**
     * Like show(), but the add is committed allowing state loss, so it may be called after
     * onSaveInstanceState.
     */
    public void show2() {
        if (fragmentManager != null) {
            fragmentManager.executePendingTransactions();
            if (!isAdded()) {
                fragmentManager.beginTransaction().add(this, getClass().getSimpleName())
                        .commitAllowingStateLoss();
            }
        }
    }

    /**
     * Must run before the view is created to affect the title. Repeated calls overwrite the same
     * key in one bundle.
     */
    public DeleteConfirmDialog setTitle(String title) {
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
     * Listeners are held only in fields, not in the bundle, so a fragment rebuilt by the framework
     * has none.
     */
    public DeleteConfirmDialog setOnNegativeClickListener(OnNegativeClickListener negativeListener) {
        this.negativeListener = negativeListener;
        return this;
    }

    public DeleteConfirmDialog setOnPositiveClickListener(OnPositiveClickListener positiveListener) {
        this.positiveListener = positiveListener;
        return this;
    }

    public interface OnNegativeClickListener {
        void onClick(DeleteConfirmDialog dialog);
    }

    public interface OnPositiveClickListener {
        void onClick(DeleteConfirmDialog dialog);
    }


}
