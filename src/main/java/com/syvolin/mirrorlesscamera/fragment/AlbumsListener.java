/*
 * Callbacks for a host about the albums fragment being selected, select-all, selection counts,
 * loading, leaving selection mode, and delete state and requests.
 */
package com.syvolin.mirrorlesscamera.fragment;

public interface AlbumsListener {
	public void onAlbumsFragmentSelected(AbstractAlbumsFragment fragment);
	public void onSelectAllStateChanged(boolean on);
	public void onSelectionChanged(boolean isLocalAlbums, int selection);

	public void onLoadingChanged(boolean isLoading);
	public void onSelectionModeExited();

	public void onDeleteStateChanged(boolean changed);
	public void onDeleteRequested();
}
