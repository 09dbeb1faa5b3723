// Stand-in for the Facebook SDK 3.x RequestAsyncTask: runs a batch of requests in the background and
// their callbacks on the main thread.
package com.facebook;

import android.os.AsyncTask;

public class RequestAsyncTask extends AsyncTask<Void, Void, Response[]> {
	private final Request[] requests;

	RequestAsyncTask(Request... requests) {
		this.requests = requests;
	}

	@Override
	protected Response[] doInBackground(Void... params) {
		Response[] responses = new Response[requests.length];
		for (int i = 0; i < requests.length; i++) {
			responses[i] = requests[i].send();
		}
		return responses;
	}

	@Override
	protected void onPostExecute(Response[] responses) {
		for (int i = 0; i < requests.length; i++) {
			requests[i].complete(responses[i]);
		}
	}
}
