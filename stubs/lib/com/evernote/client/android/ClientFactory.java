// Stand-in for the Evernote Android SDK's ClientFactory: store clients for the logged-in user.
package com.evernote.client.android;

import com.evernote.thrift.transport.TTransportException;

public class ClientFactory {
	private final EvernoteSession session;

	ClientFactory(EvernoteSession session) {
		this.session = session;
	}

	public AsyncNoteStoreClient createNoteStoreClient() throws TTransportException {
		checkLoggedIn();
		return new AsyncNoteStoreClient();
	}

	public AsyncUserStoreClient createUserStoreClient() throws IllegalStateException, TTransportException {
		checkLoggedIn();
		return new AsyncUserStoreClient();
	}

	private void checkLoggedIn() {
		if (!session.isLoggedIn()) {
			throw new IllegalStateException("Not logged in");
		}
	}
}
