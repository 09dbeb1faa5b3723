// Stand-in for Play services' GoogleAuthException: the sign-in service refused to give a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
	public GoogleAuthException(String message) {
		super(message);
	}
}
