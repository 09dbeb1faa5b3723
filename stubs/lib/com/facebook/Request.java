// Stand-in for the Facebook SDK 3.x Request: a Graph API read answered by the in-memory graph
// (InMemoryFacebook) with the session's access token.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.GraphUser;

public class Request {
	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final Callback callback;

	/**
	 * httpMethod is dropped and every request is answered as a read, where the SDK sends the
	 * method it is given.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.callback = callback;
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, null, HttpMethod.GET, callback);
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphUser user = null;
				if (response.getGraphObject() != null) {
					user = new GraphUser(response.getGraphObject().getInnerJSONObject());
				}
				callback.onCompleted(user, response);
			}
		});
	}

	public static RequestAsyncTask executeBatchAsync(Request... requests) {
		RequestAsyncTask task = new RequestAsyncTask(requests);
		task.execute();
		return task;
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	public RequestAsyncTask executeAsync() {
		return executeBatchAsync(this);
	}

	/** Runs the request and its callback on the calling thread. */
	public Response executeAndWait() {
		Response response = send();
		complete(response);
		return response;
	}

	Response send() {
		String token = session == null ? null : session.getAccessToken();
		// The answer comes from the in-memory graph, never the network; after
		// closeAndClearTokenInformation the token is null, so the graph refuses.
		return new Response(InMemoryFacebook.answer(graphPath, parameters, token));
	}

	void complete(Response response) {
		if (callback != null) {
			callback.onCompleted(response);
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}
}
