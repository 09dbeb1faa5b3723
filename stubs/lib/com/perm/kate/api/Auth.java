// Stand-in for the Kate VK API Auth helper (OAuth2 implicit flow). The sign-in page is the host's
// WebView; VK.signInRedirect() gives the redirect a successful sign-in ends with.
package com.perm.kate.api;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class Auth {
	public static final String redirect_url = "http://127.0.0.1/blank.html";

	/**
	 * The URL points at the local host rather than at VK's OAuth server, as the Kate API's does.
	 */
	public static String getUrl(String appId, String settings) {
		return "http://127.0.0.1/authorize?client_id=" + appId + "&scope=" + settings
				+ "&redirect_uri=" + redirect_url.replace(":", "%3A").replace("/", "%2F") + "&response_type=token";
	}

	/** Scope the app needs: friend requests, news feed and comments, inbox. */
	public static String getSettings() {
		return "friends,wall,messages";
	}

	/** {access_token, user_id, expires_in} from the fragment of the redirect URL. */
	public static String[] parseRedirectUrl(String url) throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		int hash = url.indexOf('#');
		for (String pair : hash < 0 ? new String[0] : url.substring(hash + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		if (values.get("access_token") == null || values.get("user_id") == null)
			throw new Exception("Failed to parse redirect url " + url);
		String expires = values.get("expires_in");
		return new String[] { values.get("access_token"), values.get("user_id"), expires == null ? "0" : expires };
	}
}
