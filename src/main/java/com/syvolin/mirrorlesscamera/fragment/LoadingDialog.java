/*
 * Runs a modal progress dialog as a DialogFragment whose message and cancelable flag live both in
 * fields and in the arguments bundle, so onCreate can restore them when the fragment is recreated.
 * onCreateDialog adds a back-key hook that defers to LoadingDialogListener. onCreateView binds the
 * message TextView, and updateMessage pushes the current text into it whenever both exist.
 * showDialog and dismissDialog flush pending transactions first, so isAdded reflects earlier
 * commits, then add or dismiss with state loss allowed. Dismiss and cancel events go out to the
 * two optional listeners.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

/**
 * Small modal dialog with a spinner and an optional message, shown while a request runs.
 */
public class LoadingDialog extends DialogFragment {
    /**
     * Argument keys; the bundle outlives the fields when the system recreates the fragment.
     */
    private static final String KEY_MESSAGE = "key_message";
    private static final String KEY_CANCELABLE = "key_cancelable";

    /**
     * onBackPressed is asked only on the key's ACTION_UP, so one press gives one call.
     */
    public interface LoadingDialogListener {
        /**
         * @return true when the back key was handled and the dialog must stay.
         */
        boolean onBackPressed();

        void onDismissed();
    }

    /**
     * onCancel runs only on a cancel; onDissmiss runs on every dismissal, a cancel included.
     */
    public interface OnDismissListener {
        void onDissmiss();

        void onCancel();
    }

    private String message;
    /**
     * Opaque tag for the caller; this class only stores and returns it.
     */
    private Object requestTag;
    private LoadingDialogListener listener;
    private OnDismissListener dismissListener;
    private TextView messageView;

    public static LoadingDialog newInstance(String message, boolean cancelable) {
        LoadingDialog dialog = new LoadingDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        args.putBoolean(KEY_CANCELABLE, cancelable);
        dialog.setArguments(args);
        // Also kept in the field so the message is ready before onCreate, which reads the argument
        // only when this is null.
        dialog.message = message;
        dialog.setCancelable(cancelable);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 leaves the theme choice to DialogFragment and only drops the title.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        Bundle args = getArguments();
        if (args != null) {
            // Keeps a message set by newInstance or setMessage; after recreation the field starts
            // null and the argument supplies it.
            if (message == null) {
                message = args.getString(KEY_MESSAGE);
            }
            // Keeps the current flag when the key is absent.
            setCancelable(args.getBoolean(KEY_CANCELABLE, isCancelable()));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must precede the content view, which DialogFragment sets later from onCreateView's
        // result.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside never close it, even when cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                        && listener != null) {
                    // True consumes the key so the dialog stays; false lets back cancel it when
                    // cancelable.
                    return listener.onBackPressed();
                }
                return false;
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_loading, container, false);
        messageView = (TextView) view.findViewById(R.id.loading_message_tv);
        // Applies a message that was set before the view existed.
        updateMessage();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so a later setMessage skips the detached TextView.
        messageView = null;
    }

    private void updateMessage() {
        if (messageView != null) {
            messageView.setText(message);
            // A null or empty message hides the text, leaving only the spinner.
            messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        }
    }

    public LoadingDialog setMessage(String message) {
        this.message = message;
        Bundle args = getArguments();
        if (args != null) {
            // Also written to the arguments so the new text survives recreation.
            args.putString(KEY_MESSAGE, message);
        }
        updateMessage();
        return this;
    }

    public void setRequestTag(Object requestTag) {
        this.requestTag = requestTag;
    }

    public Object getRequestTag() {
        return requestTag;
    }

    public LoadingDialog setListener(LoadingDialogListener listener) {
        this.listener = listener;
        return this;
    }

    public LoadingDialog setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
        return this;
    }

    public void show(FragmentManager manager) {
        showDialog(manager);
    }

    /**
     * Adds the dialog once; a repeat call while it is added does nothing. State loss is allowed,
     * so it may be called after the host saved its state.
     */
    public void showDialog(FragmentManager manager) {
        if (manager == null) {
            return;
        }
        // Without this, a show that is committed but not yet run leaves isAdded false, and a
        // second call would add the fragment twice.
        manager.executePendingTransactions();
        if (!isAdded()) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, getClass().getSimpleName());
            transaction.commitAllowingStateLoss();
        }
    }

    public void dismiss(FragmentManager manager) {
        dismissDialog(manager);
    }

    public void dismissDialog(FragmentManager manager) {
        if (manager != null) {
            // Same flush as in showDialog; a null manager still dismisses when added.
            manager.executePendingTransactions();
        }
        if (isAdded()) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (dismissListener != null) {
            dismissListener.onCancel();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Both listeners hear every dismissal, whether it comes from dismissDialog, a cancel or
        // elsewhere.
        if (listener != null) {
            listener.onDismissed();
        }
        if (dismissListener != null) {
            dismissListener.onDissmiss();
        }
    }
}
