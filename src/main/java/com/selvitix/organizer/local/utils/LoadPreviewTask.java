/*
 * Downloads an image from a URL on a background thread and shows it in a dialog without a title.
 * onPreExecute shows a cancelable progress dialog, and doInBackground fetches and decodes the
 * image. Back on the main thread, onCancelled or onPostExecute dismisses the progress dialog, and
 * a null result shows a connection error alert instead of the preview.
 */
package com.selvitix.organizer.local.utils;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ImageView;

import com.selvitix.organizer.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LoadPreviewTask extends AsyncTask<Void, Void, Bitmap> {
	private static final String LOG_TAG = LoadPreviewTask.class.getSimpleName();
	private Context mContext;
	private String mUrl;
	private ProgressDialog mProgressDialog;
	public LoadPreviewTask(Context context, String url) {
		super();
		mContext = context;
		mUrl = url;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = DialogUtils.buildProgressDialog(mContext, null,
				mContext.getString(R.string.loading_message));

		// Overrides the non-cancelable default from buildProgressDialog, so pressing back cancels
		// the task with interruption and onCancelled then dismisses the dialog.
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				LoadPreviewTask.this.cancel(true);

			}
		});
		mProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			URL url = new URL(mUrl);
			// The URL's content is cast to InputStream. A malformed URL or an I/O error returns
			// null, as does data that decodeStream cannot decode, and onPostExecute reports any
			// null as a connection error.
			Object content = url.getContent();
			InputStream in = (InputStream) content;
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			return bitmap;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
		
	}

	@Override
	protected void onCancelled() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		super.onPostExecute(result);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		
		if (result == null) {
			DialogUtils.showAlertDialog(mContext, R.string.error_title,
					R.string.error_connection_not_avaible);
		} else {
			Dialog previewDialog = new Dialog(mContext);
			// The no-title feature must be requested before setContentView, or the window rejects
			// it.
			previewDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			previewDialog.setContentView(R.layout.dialog_preview);
			ImageView previewImage = (ImageView) previewDialog.findViewById(R.id.dialog_preview_image);
			previewImage.setImageBitmap(result);
			previewDialog.show();
		}
	}

}
