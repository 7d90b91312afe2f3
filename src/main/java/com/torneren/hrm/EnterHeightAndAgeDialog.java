/*
 * Alert dialog fragment asking for height and age. The negative button, labelled with the profile
 * tab title, asks the delegate to open settings; the positive button, labelled cancel, only
 * dismisses.
 */
package com.torneren.hrm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * {@link DialogFragment} that asks the user to enter height and age, offering
 * to open the profile settings.
 * 
 */
public class EnterHeightAndAgeDialog extends DialogFragment implements DialogInterface.OnClickListener {
	interface EnterHeightAndAgeDelegate {
		public void onSettings();
	}

	/**
	 * Optional; when it is null, the profile button only dismisses the dialog.
	 */
	private EnterHeightAndAgeDelegate delegate;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.report_screen___enter_dialog_title)
				.setMessage(R.string.report_screen___enter_dialog_message)
				.setPositiveButton(R.string.main_screen_connecting___cancel, this)
				.setNegativeButton(R.string.tab_profile_title, this);
		return adb.create();
	}

	public void setDelegate(EnterHeightAndAgeDelegate delegate) {
		this.delegate = delegate;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Any other button value falls through the switch and leaves the dialog open.
		switch (which) {
		case Dialog.BUTTON_NEGATIVE:
			if (delegate != null) {
				// onSettings runs before dismiss, while the fragment is still attached.
				delegate.onSettings();
			}
			dismiss();
			break;
		case Dialog.BUTTON_POSITIVE:
			dismiss();
		}
	}
}
