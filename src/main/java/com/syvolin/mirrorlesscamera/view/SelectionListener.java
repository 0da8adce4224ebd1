/*
 * Callback contract for two events: a selection ending and an image finishing loading.
 */
package com.syvolin.mirrorlesscamera.view;

public interface SelectionListener {
	public void onSelectionEnd();

	public void onImageLoaded();
}
