/*
 * Posts a subject and body to the admin e-mail endpoint through a new HttpPostFetcher with a
 * 20-second timeout. The adapter listener relays the result to the caller's listener on the main
 * thread.
 */
package com.solrerex.books.network;

import android.os.Bundle;

import java.util.HashMap;

public abstract class SendEmail2Admin {
    private static final String BASE_URL = "http://mobile.audiobooks.example";

    public static void sendEmailToAdmin(String subject, String body,
                                        final HttpPostFetcher.StatusListener listener) {

        String relativePath = "/SendEMail2Admin.aspx?";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Subject", subject);
        params.put("Body", body);

        // The URL keeps its trailing '?'. The fetcher's default POST sends the parameters in the
        // body, not after the '?'.
        String postUrl = BASE_URL + relativePath;

        HttpPostFetcher.StatusListener l = new HttpPostFetcher.StatusListener() {
            @Override
            public void onCompleted(String response) {
                listener.onCompleted(response);
            }

            @Override
            public void onFailed(int errorCode, Bundle bundle) {
                listener.onFailed(errorCode, bundle);
            }
        };
        HttpPostFetcher httpPostFetcher = new HttpPostFetcher();
        // the timeout is given in seconds
        httpPostFetcher.fetch(postUrl, params, 20, l);
    }
}
