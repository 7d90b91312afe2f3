/*
 * Dialog fragment with weight, fat, muscle, delete and close buttons for the row a Cursor points
 * at. The host sets the delegate and cursor first. Each action button dismisses the dialog and
 * then hands the same cursor to the delegate; each parameter button sets exactly one of the three
 * flags to true.
 */
package com.torneren.hrm;

import android.app.Dialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ChoseChangeParameterDialog extends DialogFragment {

	interface ChoseChangeParameterDialogDelegate {

		void onDeleate(Cursor cursor);
		void onParameterCheck(boolean fatBase, boolean weightBase, boolean muscleBase, Cursor cursor);

	}

	/**
	 * Called without a null check by every button but close, so setDelegate must run before the
	 * weight, fat, muscle or delete button is tapped.
	 */
	private ChoseChangeParameterDialogDelegate mDelegate;
	/**
	 * Passed to the delegate as given; the dialog never reads or moves it.
	 */
	private Cursor cursor;
	
	public void setDelegate(ChoseChangeParameterDialogDelegate delegate) {
		this.mDelegate = delegate;
	}
	
	public void setCursor(Cursor cursor) {
		this.cursor = cursor;		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getDialog is non-null here only while the fragment is shown as a dialog.
		Dialog dialog = getDialog();
		dialog.setTitle(R.string.report_screen___chose_dialog_title);
		View v = inflater.inflate(R.layout.chose_schange_parameter_dialog, null);

		v.findViewById(R.id.btn_weight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoseChangeParameterDialog.this.dismiss();
				// The flags are ordered fat, weight, muscle, so this call marks weight.
				mDelegate.onParameterCheck(false, true, false, cursor);
			}
		});

		v.findViewById(R.id.btn_fat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoseChangeParameterDialog.this.dismiss();
				mDelegate.onParameterCheck(true, false, false, cursor);
			}
		});

		v.findViewById(R.id.btn_muscle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoseChangeParameterDialog.this.dismiss();
				mDelegate.onParameterCheck(false, false, true, cursor);
			}
		});

		v.findViewById(R.id.btn_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoseChangeParameterDialog.this.dismiss();
				// Dismissal comes first here too, so the delegate acts after the dialog is
				// closing.
				mDelegate.onDeleate(cursor);
			}
		});

		v.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChoseChangeParameterDialog.this.dismiss();
			}
		});

		return v;

	}
}
