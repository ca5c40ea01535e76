/*
 * Callback a dialog uses to tell its host that it was dismissed.
 */
package com.alrovia.qrgun.interfaces;

public interface OnDialogDismissedListener 
{
	public void onDismissedDialog();
}
