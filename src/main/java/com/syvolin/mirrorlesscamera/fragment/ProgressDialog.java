/*
 * A full-width dialog fragment sits at the bottom of the screen without dimming what is behind it,
 * and shows a title, a progress bar, a percentage text and a cancel control. Callers create it
 * with newInstance and a FragmentManager, set the title, max and cancel flag, show it with
 * showDialog or showAllowingStateLoss, and then push values through setProgress. The title and
 * cancel flag live in the arguments bundle, while max lives in a field that the bar picks up when
 * onCreateView builds the view. The cancel text and the back key both report through
 * ProgressListener.onCancelled, and onDismiss may report onDismissed.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;

import java.lang.reflect.Field;

public class ProgressDialog extends DialogFragment {
    private TextView progressText;
    private ProgressBar progressBar;
    /**
     * Set only by newInstance or setFragmentManager; when it is null, both show methods and
     * dismissAndRemove do nothing.
     */
    private FragmentManager fragmentManager;
    /**
     * Kept apart from the bar so that a value given before the view exists is still applied in
     * onCreateView; setProgress divides by it.
     */
    private int max;
    private ProgressListener listener;
    private final String titleKey = "key_title_text";
    private final String cancelableKey = "key_cancelable";
    /**
     * setTitle and setCancelOnOutsideClick share this bundle, so whichever runs first installs it
     * as the arguments, and the other then writes into the same object through getArguments.
     */
    private Bundle arguments = new Bundle();

    public ProgressDialog() {
        // Empty constructor required for DialogFragment
    }

    public static ProgressDialog newInstance(final FragmentManager fm) {
        ProgressDialog frag = new ProgressDialog();
        frag.setFragmentManager(fm);
        return frag;
    }

    public void setFragmentManager(final FragmentManager fm) {
        this.fragmentManager = fm;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // This runs once the dialog window exists, so the full width is applied again on every
            // start.
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            Window window = dialog.getWindow();
            WindowManager.LayoutParams windowParams = window.getAttributes();
            windowParams.width = width;
            window.setAttributes(windowParams);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Hide dialog title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background, together with bottom gravity and the cleared dim
        // flag, places the dialog at the screen bottom without darkening the content behind it.
        getDialog().getWindow().setBackgroundDrawable(
                new ColorDrawable(0x00000000));
        WindowManager.LayoutParams wmlp = getDialog().getWindow()
                .getAttributes();
        wmlp.gravity = Gravity.BOTTOM;
        wmlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        getDialog().getWindow().setAttributes(wmlp);

        // Get field from view
        RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.progress_dialog_layout, container);
        TextView title = (TextView) view.findViewById(R.id.tv);
        progressText = (TextView) view.findViewById(R.id.progress_tv);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // Applies a max that was stored before the bar existed.
        progressBar.setMax(max);

        // Fetch arguments from bundle and set title
        Bundle args = getArguments();
        // The title is read only here, so calling setTitle after the view is built leaves the
        // shown text unchanged.
        if (args != null) {
            title.setText(args.getString(titleKey));
        }

        view.findViewById(R.id.parent).setOnClickListener(clickListener);
        view.findViewById(R.id.cancel_tv).setOnClickListener(clickListener);
        return view;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A tap on the root layout dismisses only when the cancel flag is true; with no
                // arguments or no flag, the tap is ignored because getBoolean gives false.
                case R.id.parent:
                    Bundle bundle = getArguments();
                    if (bundle != null && bundle.getBoolean(cancelableKey)) {
                        dismiss();
                    }
                    break;
                case R.id.cancel_tv:
                    // Without a listener the cancel control does nothing; with one, the dialog is
                    // dismissed first and onCancelled runs after.
                    if (listener != null) {
                        dismiss();
                        listener.onCancelled();
                    }
                    break;
            }
        }
    };

    public void setTitle(final String title) {
        Bundle arg = getArguments();
        if (arg != null) {
            arg.putString(titleKey, title);
        } else {
            arguments.putString(titleKey, title);
            setArguments(arguments);
        }
    }

    /**
     * Set Corresponding to {@link android.app.ProgressDialog#setMax(int)}.
     *
     * @param max
     *            the max progress value to be set for this dialog.
     */
    public void setMax(final int max) {
        this.max = max;
        if (progressBar != null) {
            progressBar.setMax(max);
        }
    }

    /**
     * Get Corresponding to {@link android.app.ProgressDialog#getMax()}.
     *
     * @return Return the maximum progress value for this dialog.
     */
    public int getMax() {
        return max;
    }

    /**
     * Get Corresponding to {@link android.app.ProgressDialog#getProgress()}.
     *
     * @return Return the current progress value for this dialog.
     */
    public int getProgress() {
        return progressBar != null ? progressBar.getProgress() : 0;
    }

    public void setProgress(final int progress) {
        // This is an integer percentage: with max 200 and progress 50, 50*100/200 = 25, shown as
        // "25%". A max of 0 makes the division throw, so setMax needs a nonzero value first, and a
        // progress above Integer.MAX_VALUE/100 overflows the product.
        int percentage = progress * 100 / getMax();
        // Before onCreateView the widgets are null, so the update is dropped rather than stored.
        if (progressText != null && progressBar != null) {
            progressText.setText(percentage + "%");
            progressBar.setProgress(progress);
        }
    }

    public void setCancelOnOutsideClick(final boolean cancelable) {
        Bundle arg = getArguments();
        if (arg != null) {
            arg.putBoolean(cancelableKey, cancelable);
        } else {
            arguments.putBoolean(cancelableKey, cancelable);
            setArguments(arguments);
        }
    }

    public void showDialog() {
        if (fragmentManager != null) {
            // Flushing pending transactions first lets isAdded see a show that is still queued, so
            // a second call does not add the dialog twice.
            fragmentManager.executePendingTransactions();
            boolean exist = isAdded();
            if (!exist) {
                // The simple class name is the tag that dismissAndRemove searches for later.
                show(fragmentManager, getClass().getSimpleName());
            }
        }
    }

    public void showAllowingStateLoss() {
        boolean exist = isAdded();
        if (!exist) {
            if (fragmentManager == null) {
                return;
            }
            // The transaction may commit after state has been saved; unlike showDialog, it does
            // not flush pending transactions before checking isAdded.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(this, getClass().getSimpleName());
            ft.commitAllowingStateLoss();
        }
    }

    public void dismissAndRemove() {
        if (fragmentManager != null) {
            dismissAllowingStateLoss();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The lookup is by tag rather than by this, so whatever fragment holds that tag is the
            // one removed.
            Fragment prev = fragmentManager
                    .findFragmentByTag(getClass().getSimpleName());
            if (prev != null) {
                ft.remove(prev);
                ft.commitAllowingStateLoss();
            }
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // The superclass dismissal handling and onDismissed run only when isVisible() is false at
        // this point.
        if (!isVisible()) {
            super.onDismiss(dialog);
            if (listener != null) {
                listener.onDismissed();
            }
        }
    }

    public void setProgressListener(final ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view has to be focusable in touch mode and hold focus to receive the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
                // Only the release of the back key acts. With a listener, it resets progress
                // (skipped when max is 0, which would make setProgress divide by zero), dismisses
                // and calls onCancelled. Returning true consumes every key event sent to the view,
                // so back with no listener does nothing.
                if (event.getAction() == KeyEvent.ACTION_UP &&
                        keyCode == KeyEvent.KEYCODE_BACK) {
                    if (listener != null) {
                        if (getMax() != 0) {
                            setProgress(0);
                        }
                        dismiss();
                        listener.onCancelled();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Reset the child fragment manager so it is not reused after the view is destroyed
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            // A missing or inaccessible field is rethrown unchecked, so onDestroyView throws.
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * onCancelled comes from the cancel control and the back key; onDismissed comes from
     * onDismiss.
     */
    public static interface ProgressListener {
        public void onDismissed();

        public void onCancelled();
    }
}
