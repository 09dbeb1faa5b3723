// Stand-in for the Evernote Android SDK's OnClientCallback: the result of an async store call, on the main thread.
package com.evernote.client.android;

public abstract class OnClientCallback<T> {
	public abstract void onSuccess(T data);

	public abstract void onException(Exception exception);
}
