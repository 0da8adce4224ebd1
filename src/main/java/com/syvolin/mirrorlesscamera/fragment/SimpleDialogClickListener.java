/*
 * Receives left and right button clicks from a SimpleDialogFragment, with that fragment passed in.
 */
package com.syvolin.mirrorlesscamera.fragment;

public interface SimpleDialogClickListener {
    void onDialogLeftBtnClick(SimpleDialogFragment fragment);

    void onDialogRightBtnClick(SimpleDialogFragment fragment);
}
