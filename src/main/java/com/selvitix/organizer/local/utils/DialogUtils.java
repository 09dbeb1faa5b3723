/*
 * Static helpers that build and show standard Android dialogs and bind spinners to views found in
 * an activity. The alert and select helpers do nothing when the context is null. The progress
 * helper returns a dialog that is not yet shown, so the caller must show and dismiss it.
 */
package com.selvitix.organizer.local.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.selvitix.organizer.R;

public class DialogUtils {

	/**
	 * Resolves both resource ids through the context before delegating, so the context must be
	 * non-null here.
	 */
	public static void showAlertDialog(Context context,int titleId, int messageId) {
		showAlertDialog(context, context.getString(titleId), context.getString(messageId));
	}

	public static void showAlertDialog(Context context, String title, String message) {
		if (context != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
					.setMessage(message).setPositiveButton(R.string.ok, null);
			if (title != null) {
				alertDialog.setTitle(title);
			}
			// Any exception from show() falls back to a long toast of the title and message; a
			// null title prints as "null".
			try {
				alertDialog.show();
			} catch (Exception e) {
				Toast.makeText(context, title + " " + message, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	/**
	 * The supplied listener is attached only to the negative button; the positive button just
	 * dismisses. A title id of 0 means no title.
	 */
	public static void showSelectDialog(Context context,int titleId, int messageId, int positiveButtonName, int negativeButtonName, DialogInterface.OnClickListener onclick) {
		if (context != null) {
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
					.setMessage(messageId)
					.setPositiveButton(positiveButtonName, null)
					.setNegativeButton(negativeButtonName,onclick);
			if (titleId != 0) {
				alertDialog.setTitle(titleId);
			}
			alertDialog.show();
		}
	}

	/**
	 * The dialog cannot be cancelled by back or by an outside touch; callers that want cancelling,
	 * such as LoadPreviewTask, turn it back on.
	 */
	public static ProgressDialog buildProgressDialog(Context context, String title, String message) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		if (title != null) {
			progressDialog.setTitle(title);
		}
		progressDialog.setMessage(message);
		return progressDialog;
	}
	/**
	 * Selects index state without animation; the view with this id must be a Spinner, and state
	 * must be a valid index into items.
	 */
	public static Spinner setSpinner(Activity activity, int id,
			String[] items, int state) {
		final Spinner spin = (Spinner) activity.findViewById(id);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
		spin.setAdapter(adapter);
		spin.setSelection(state,false);		
		return spin;
	}
	public static Spinner setSpinner(Activity activity, int id,SpinnerAdapter adapter, int state) {
		Spinner spin = (Spinner) activity.findViewById(id);
		spin.setAdapter(adapter);
		spin.setSelection(state,false);	
		return spin;
	}

}
