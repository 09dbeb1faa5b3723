// Stand-in for the Evernote Android SDK's InvalidAuthenticationException: no user is logged in.
package com.evernote.client.android;

public class InvalidAuthenticationException extends Exception {
	public InvalidAuthenticationException(String message) {
		super(message);
	}
}
