/*
 * Hooks that receive a SimpleDialogFragment when it is shown and when it is dismissed.
 */
package com.syvolin.mirrorlesscamera.fragment;

public interface SimpleDialogListener {
    void onDialogShown(SimpleDialogFragment fragment);

    void onDialogDismissed(SimpleDialogFragment fragment);
}
