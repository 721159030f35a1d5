// Stand-in for Firebase InstanceIdResult: holds the push token.
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
