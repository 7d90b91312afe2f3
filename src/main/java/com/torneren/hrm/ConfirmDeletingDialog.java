/*
 * A dialog with delete and cancel buttons. The caller sets the delegate and the cursor before
 * showing it. Only delete calls back onDeleate, with that same cursor, after dismissing.
 */
package com.torneren.hrm;

import android.app.Dialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Asks to confirm deleting the row in the given cursor.
 */
public class ConfirmDeletingDialog extends DialogFragment {

	/**
	 * Implemented by the host. onDeleate runs on the UI thread, from the button click.
	 */
	interface ConfirmDeletingDialogDelegate {

		void onDeleate(Cursor cursor);

	}

	private ConfirmDeletingDialogDelegate mDelegate;
	/**
	 * Passed back unchanged to the delegate; this dialog never reads or closes it.
	 */
	private Cursor cursor;

	public void setDelegate(ConfirmDeletingDialogDelegate delegate) {
		this.mDelegate = delegate;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Dialog dialog = getDialog();
		// The title is set on the dialog this fragment created, so this has to run once that
		// dialog exists.
		dialog.setTitle(R.string.report_screen___delete_dialog_title);
		View v = inflater.inflate(R.layout.confirm_deleting_dialog, null);

		v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, so the dialog is already closing while the delegate deletes.
				ConfirmDeletingDialog.this.dismiss();
				mDelegate.onDeleate(cursor);
			}
		});

		v.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel only dismisses; the delegate is not told.
				ConfirmDeletingDialog.this.dismiss();
			}
		});

		return v;

	}
}
