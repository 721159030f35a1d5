/*
 * Prepares the base network task with the saved user's id, device UUID and token, read from
 * preferences when it is constructed; the user id goes out twice, as UserID and UID.
 */
package com.solrerex.books.network;

import android.content.Context;

import com.solrerex.books.models.Login;
import com.solrerex.books.utils.PrefsUtils;

public class UserDetailsTask extends NetworkTask2 {

    public UserDetailsTask(Context context) {
        mPrefs = new PrefsUtils(context);
        Login login = mPrefs.getLogin();
        addParam("UserID", login.mUserId);
        addParam("DEVICEUUID", login.mDeviceUUID);
        addParam("Token", login.mToken);
        addParam("UID", login.mUserId);
    }

}
