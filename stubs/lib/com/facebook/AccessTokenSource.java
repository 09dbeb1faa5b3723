// Stand-in for the Facebook SDK 3.x AccessTokenSource: where a token came from.
package com.facebook;

public enum AccessTokenSource {
	/**
	 * The SDK's enum has more sources than this one.
	 */
	FACEBOOK_APPLICATION_NATIVE
}
