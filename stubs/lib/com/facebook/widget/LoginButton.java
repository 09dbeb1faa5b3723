// Stand-in for the Facebook SDK 3.x LoginButton: a click signs in as the account registered with
// InMemoryFacebook.registerUser (as the user would in Facebook's login dialog), opening the active
// session; when a session is open, a click logs out. With no registered account the click does nothing,
// like a dismissed login dialog.
package com.facebook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.InMemoryFacebook;
import com.facebook.Session;

import java.util.List;

public class LoginButton extends Button {
	private List<String> readPermissions;

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleLogin();
			}
		});
		updateText();
	}

	public void setReadPermissions(List<String> permissions) {
		readPermissions = permissions;
	}

	private void toggleLogin() {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			// Logs out at once, where the SDK's button first asks for confirmation in a dialog.
			session.closeAndClearTokenInformation();
		} else {
			String token = InMemoryFacebook.getRegisteredToken();
			if (token != null) {
				// Opens a session without any login dialog, where the SDK's button starts
				// Facebook's login flow.
				Session.openActiveSessionWithAccessToken(getContext(), AccessToken.createFromExistingAccessToken(
						token, null, null, AccessTokenSource.FACEBOOK_APPLICATION_NATIVE, readPermissions), null);
			}
		}
		// The text follows only this button's own clicks, where the SDK's button also tracks
		// session changes made elsewhere.
		updateText();
	}

	private void updateText() {
		Session session = Session.getActiveSession();
		boolean opened = session != null && session.isOpened();
		int id = getResources().getIdentifier(opened ? "com_facebook_loginview_log_out_button"
				: "com_facebook_loginview_log_in_button", "string", getContext().getPackageName());
		if (id != 0) {
			setText(id);
		} else {
			setText(opened ? "Log out" : "Log in");
		}
	}
}
