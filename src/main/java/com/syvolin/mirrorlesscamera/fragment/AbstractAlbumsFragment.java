/*
 * Contract for a page in the album pager, letting the parent refresh it and switch its edit and
 * selection modes.
 */
package com.syvolin.mirrorlesscamera.fragment;

public abstract class AbstractAlbumsFragment extends BaseFragment {

    public abstract void refresh();
    public abstract void setEditMode(boolean isEditMode);
    public abstract void setSelectionMode(boolean selectToSave, boolean isFileSelected);
    public abstract void onPageShown();
    public abstract void refreshList();
}
