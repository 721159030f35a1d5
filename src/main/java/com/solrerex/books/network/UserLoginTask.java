/*
 * Configures the base network task either to create an account or to log in, sending the same
 * field names as UserCheck and parsing the reply with LoginParser.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.models.Login;
import com.solrerex.books.parsers.LoginParser;
import com.solrerex.books.utils.PrefsUtils;

public class UserLoginTask extends NetworkTask2 {
	

	public UserLoginTask(Context context, PrefsUtils prefUtils, Login login, boolean newUser) {
		String relativePath;
		if (newUser) {
			relativePath = "/BookCreateUser.aspx";
		} else {
			relativePath = "/BookUserLogin.aspx";
		}
		
		mRelativeUrl = relativePath;
		
		// UUID is always added, even when null; the other fields are added only when set.
		addParam("UUID", login.mDeviceUUID);
		if (login.mEmail != null) {
			addParam("Email", login.mEmail);
		}
		if (login.mPassword != null) {
			addParam("Pass", login.mPassword);
		}
		if (login.fbId != null) {
			addParam("FaceBookID", login.fbId);
		}
		if (login.fbToken != null) {
			addParam("FaceBookToken", login.fbToken);
		}
		if (login.appVersion != null) {
			addParam("ApplicationVersion", login.appVersion);
		}

		mParser = new LoginParser(context, prefUtils, login);
	}

}
