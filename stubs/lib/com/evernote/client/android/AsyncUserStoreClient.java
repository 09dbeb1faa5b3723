// Stand-in for the Evernote Android SDK's AsyncUserStoreClient: reads the logged-in user from InMemoryEvernote.
package com.evernote.client.android;

import com.evernote.edam.type.User;

public class AsyncUserStoreClient {
	AsyncUserStoreClient() {
	}

	public void getUser(OnClientCallback<User> callback) {
		InMemoryEvernote.deliver(callback, InMemoryEvernote.getUser());
	}
}
