// Stand-in for the Facebook SDK 3.x Response: the graph's answer, with a connection that reports the
// HTTP status (200, or 400 when the graph refused the request) without touching the network.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

import java.net.HttpURLConnection;

public class Response {
	private final GraphObject graphObject;
	private final HttpURLConnection connection;

	Response(JSONObject answer) {
		graphObject = answer == null ? null : new GraphObject(answer);
		final int code = answer == null ? HttpURLConnection.HTTP_BAD_REQUEST : HttpURLConnection.HTTP_OK;
		// A connection that only reports the status code and never connects, where the SDK hands
		// back the connection it used.
		connection = new HttpURLConnection(null) {
			@Override
			public int getResponseCode() {
				return code;
			}

			@Override
			public void connect() {
			}

			@Override
			public void disconnect() {
			}

			@Override
			public boolean usingProxy() {
				return false;
			}
		};
	}

	public HttpURLConnection getConnection() {
		return connection;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}
