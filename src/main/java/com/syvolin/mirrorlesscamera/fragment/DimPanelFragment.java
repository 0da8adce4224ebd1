/*
 * A dimmed dialog panel whose content layout comes from getLayoutResId and whose theme can be
 * replaced through a "style" argument. Taps on the left button, right button and empty area go
 * through onClick to notify methods, which call whichever of the two listener interfaces is set.
 * The left-button and empty-area paths then dismiss the panel. A callbackPending flag is raised in
 * onCreate and cleared by the first dismissal, so the dismiss listener hears about at most one
 * dismissal per creation.
 */
package com.syvolin.mirrorlesscamera.fragment;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvolin.mirrorlesscamera.R;
import com.readystatesoftware.systembartint.SystemBarTintManager;

public class DimPanelFragment extends DialogFragment implements View.OnClickListener
{
    public interface DimPanelActionListener
    {
        void onMiddleButtonClicked(DialogFragment dialog);
        void onEmptyAreaClicked(DialogFragment dialog);
    }

    public interface DimPanelButtonListener
    {
        void onLeftButtonClicked(DialogFragment dialog);
        void onRightButtonClicked(DialogFragment dialog);
        void onEmptyAreaClicked(DialogFragment dialog);
    }

    public interface DismissListener
    {
        void onDismissed();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Only the first dismissal after onCreate passes this guard. A later call returns without
        // running the superclass or the dismiss listener, so onDismissed fires once even if both
        // dismiss paths run.
        if (callbackPending)
        {
            callbackPending = false;
            super.onDismiss(dialog);
        }
        else return;

        if (dismissListener != null)
        {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void dismissAllowingStateLoss()
    {
        // Shares the callbackPending guard with onDismiss, so whichever dismiss path runs first is
        // the one that notifies the listener.
        if (!callbackPending)
        {
            return;
        }
        callbackPending = false;
        super.dismissAllowingStateLoss();

        if (dismissListener != null)
        {
            dismissListener.onDismissed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Armed here so that the first dismissal after creation is the one that reports to the
        // dismiss listener.
        callbackPending = true;
        int theme = R.style.DimPanel;
        if (getArguments() != null)
        {
            // A theme id passed under the "style" key wins. Without that key, or without any
            // arguments, DimPanel is used.
            theme = getArguments().getInt("style", R.style.DimPanel);
        }
        setStyle(STYLE_NORMAL, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(getLayoutResId(), container, false);
        leftButton = rootView.findViewById(R.id.left_button);
        rightButton = rootView.findViewById(R.id.right_button);
        // Both side buttons are optional in a layout. The empty area below is looked up with no
        // null check, so every layout must contain dlg_empty_area_btn.
        if (leftButton != null)
        {
            leftButton.setOnClickListener(this);
        }
        if (rightButton != null)
        {
            rightButton.setOnClickListener(this);
        }
        View emptyArea = rootView.findViewById(R.id.dlg_empty_area_btn);
        emptyArea.setOnClickListener(this);
        getDialog().setCanceledOnTouchOutside(true);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        tintManager = new SystemBarTintManager(getActivity());
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setNavigationBarTintEnabled(true);
    }

    private boolean callbackPending;
    protected SystemBarTintManager tintManager;
    private View leftButton;
    private View rightButton;

    private DimPanelButtonListener buttonListener;
    private DimPanelActionListener actionListener;
    private DismissListener dismissListener;

    /**
     * Both listener kinds receive the empty-area tap, buttonListener first, and only then does the
     * panel close.
     */
    protected void notifyEmptyAreaClick()
    {
        if (buttonListener != null)
        {
            buttonListener.onEmptyAreaClicked(this);
        }

        if (actionListener != null)
        {
            actionListener.onEmptyAreaClicked(this);
        }

        dismiss();
    }

    protected void notifyLeftButtonClick()
    {
        if (buttonListener != null)
        {
            buttonListener.onLeftButtonClicked(this);
        }

        dismiss();
    }

    /**
     * Unlike the left button, this path does not dismiss the panel after notifying.
     */
    protected void notifyRightButtonClick()
    {
        if (buttonListener != null)
        {
            buttonListener.onRightButtonClicked(this);
        }
    }

    protected void notifyMiddleButtonClick()
    {
        if (actionListener != null)
        {
            actionListener.onMiddleButtonClicked(this);
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.dlg_empty_area_btn:
                notifyEmptyAreaClick();
                break;
            case R.id.left_button:
                notifyLeftButtonClick();
                break;
            case R.id.right_button:
                notifyRightButtonClick();
                break;
            case R.id.middle_button:
                notifyMiddleButtonClick();
                break;
            default:
        }
    }

    /**
     * The base returns 0, which names no layout, so a concrete panel overrides this to supply the
     * view inflated in onCreateView.
     */
    protected int getLayoutResId()
    {
        return 0;
    }
}
