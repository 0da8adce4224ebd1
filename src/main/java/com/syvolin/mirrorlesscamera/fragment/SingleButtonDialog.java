/*
 * Shows a one-button tip dialog that is anchored to the bottom, spans the full width, and does not
 * dim the screen behind it. newInstance stores the FragmentManager. The chained setTitle and
 * setPositiveButton calls write the texts into the arguments bundle and keep the click listener.
 * show() then adds the fragment, and onCreateView reads the bundle back to fill the two text
 * views. The dialog cannot be cancelled by touching outside it or pressing back. The back key is
 * forwarded to the host activity instead.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

/**
 * Single Button Dialog, Show A Tip Message
 */
public class SingleButtonDialog extends DialogFragment {

    /**
     * Set only through newInstance. A dialog built with the public no-arg constructor keeps this
     * null, so show() does nothing for it.
     */
    private FragmentManager fragmentManager;

    /**
     * These keys link the setters, which write the bundle, to onCreateView, which reads it.
     */
    private final String titleKey = "key_title_text";
    private final String positiveKey = "key_positive_text";
    /**
     * Receives this dialog when the button is tapped. It may be null, and then taps do nothing.
     */
    private OnClickListener listener;

    /**
     * Installed as the arguments by the first setter call that finds none. Later setters reach the
     * same bundle through getArguments.
     */
    private Bundle pendingArguments = new Bundle();

    public SingleButtonDialog() {
    }

    public static SingleButtonDialog newInstance(FragmentManager manager) {
        SingleButtonDialog dialog = new SingleButtonDialog();
        dialog.setFragmentManager(manager);
        return dialog;
    }

    private void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    /**
     * Width is applied when the fragment starts. The null check skips this when the fragment has
     * no dialog.
     */
    @Override
    public void onStart() {
        super.onStart();
        if( getDialog() != null ) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A window feature has to be requested before content is added, so this step comes before
        // the layout is inflated.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        Window window = getDialog().getWindow();
        // A zero ARGB colour is fully transparent, so only the layout's own background is visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.gravity = Gravity.BOTTOM;
        // Clearing this flag leaves the screen behind the dialog undimmed.
        attributes.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(attributes);
        View view = inflater.inflate(R.layout.dialog_single_button, container);
        final TextView titleTv = (TextView) view.findViewById(R.id.title_tv);
        final TextView confirmTv = (TextView) view.findViewById(R.id.confirm_tv);
        // The dialog never dismisses itself. The listener gets the dialog so that it can dismiss
        // it.
        confirmTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if( SingleButtonDialog.this.listener != null ) {
                    SingleButtonDialog.this.listener.onClick(SingleButtonDialog.this);
                }
            }
        });

        Bundle bundle = getArguments();

        // Without arguments, the layout's default texts stay. The title is applied even when null,
        // while the button text replaces the default only when non-empty.
        if( bundle != null ) {
            String title = bundle.getString(titleKey);
            titleTv.setText(title);

            String confirm = bundle.getString(positiveKey);
            if( !TextUtils.isEmpty(confirm) ) {
                confirmTv.setText(confirm);
            }
        }

        // Releasing the back key calls the activity's onBackPressed; back key events are consumed,
        // even when detached, and other keys pass through.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if( keyCode != KeyEvent.KEYCODE_BACK ) {
                    return false;
                }
                if( event.getAction() == KeyEvent.ACTION_UP && getActivity() != null ) {
                    getActivity().onBackPressed();
                }
                return true;
            }
        });
        return view;
    }

    /**
     * Show Dialog
     */
    public void show() {
        // Flushing pending transactions first makes isAdded report an add committed moments
        // earlier. Two quick calls therefore add the fragment only once, under its class simple
        // name as tag.
        if ( fragmentManager != null ) {
            fragmentManager.executePendingTransactions();
            if ( !isAdded() ) {
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.add(this, this.getClass().getSimpleName());
                ft.commitAllowingStateLoss();
            }
        }
    }

    /**
     * Set Dialog Title
     * @param title         title text
     * @return              single button dialog
     */
    public SingleButtonDialog setTitle(String title) {
        Bundle bundle = getArguments();
        // Once arguments exist, later setters write straight into that bundle.
        if (bundle != null) {
            bundle.putString(titleKey, title);
        } else {
            pendingArguments.putString(titleKey, title);
            setArguments(pendingArguments);
        }
        return this;
    }

    /**
     *
     * @param confirm       button text
     * @param listener      i understand clickListener
     * @return              single button dialog
     */
    public SingleButtonDialog setPositiveButton(String confirm, OnClickListener listener) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            bundle.putString(positiveKey, confirm);
        } else {
            pendingArguments.putString(positiveKey, confirm);
            setArguments(pendingArguments);
        }
        // Each call replaces the listener, and passing null turns off click handling.
        this.listener = listener;
        return this;
    }

    public interface OnClickListener{
        void onClick(SingleButtonDialog dialog);
    }
}
