/*
 * Holds a user's login state and credentials as public fields, with only the Firebase token behind
 * a getter and setter; isSuccess and tokenTimeOut start at 0 until set.
 */
package com.solrerex.books.models;

/**
 * Class represent login details.
 */
public class Login extends BaseModel {
    public int isSuccess = 0;
    public String mUserId;
    public String mToken;
    public String mDeviceUUID;
    public String mPassword;
    public String mEmail;
    public String fbId;
    public String fbToken;
    public long tokenTimeOut;
    public boolean mIsSubscription;
    public String appVersion;
    private String firebaseToken;

    public String getFirebaseToken() {
        return firebaseToken;
    }

    public void setFirebaseToken(String firebaseToken) {
        this.firebaseToken = firebaseToken;
    }

    @Override
    public String toString() {
        // Token, password and Facebook token print as '***' when set and as null when absent, so
        // their values do not appear in the string; firebaseToken is left out entirely.
        return "Login{" +
                "isSuccess=" + isSuccess +
                ", mUserId='" + mUserId + '\'' +
                ", mToken=" + (mToken == null ? null : "'***'") +
                ", mDeviceUUID='" + mDeviceUUID + '\'' +
                ", mPassword=" + (mPassword == null ? null : "'***'") +
                ", mEmail='" + mEmail + '\'' +
                ", fbId='" + fbId + '\'' +
                ", fbToken=" + (fbToken == null ? null : "'***'") +
                ", tokenTimeOut=" + tokenTimeOut +
                ", mIsSubscription=" + mIsSubscription +
                ", appVersion='" + appVersion + '\'' +
                '}';
    }
}
