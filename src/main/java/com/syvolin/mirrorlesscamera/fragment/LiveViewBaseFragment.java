/*
 * Base for live-view fragments that must redraw their selection state on request.
 */
package com.syvolin.mirrorlesscamera.fragment;

public abstract class LiveViewBaseFragment extends BaseFragment {
    public abstract void refreshSelection();
}
