/*
 * Sends a login request on a background thread and hands the parsed result to a listener.
 * doInBackground posts the first Login's non-null fields as a form body and reads the whole reply.
 * LoginParser turns that reply into a new Login, which goes to Result.onDone straight from
 * doInBackground, so the listener runs on the worker thread rather than the main thread.
 */
package com.solrerex.books.network;

import android.content.Context;
import android.os.AsyncTask;

import com.solrerex.books.models.Login;
import com.solrerex.books.parsers.LoginParser;
import com.solrerex.books.utils.PrefsUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class UserCheck extends AsyncTask<Login, Void, Void> {

    /**
     * Receives the parsed login; it is called from doInBackground, off the main thread, and not at
     * all when the request fails.
     */
    public interface Result{
        void onDone(Login login);
    }

    private static final String BASE_URL = "http://mobile.audiobooks.example";

    private Result loginListener;

    private final Context context;
    private final PrefsUtils prefsUtils;

    public UserCheck(Result loginListener, Context context, PrefsUtils prefsUtils){
        this.loginListener = loginListener;
        this.context = context;
        this.prefsUtils = prefsUtils;
    }

    @Override
    protected Void doInBackground(Login... logins) {
        HttpURLConnection conn = null;
        try {
            // Only the first Login passed to execute is used; any others are ignored.
            Login login = logins[0];

            String requestUrl = BASE_URL +"/BookUserLogin.aspx";

            // The details go encoded in the POST body, not in the address; unset ones are left out.
            Map<String, String> params = new HashMap<>();
            params.put("UUID", login.mDeviceUUID);
            params.put("Email", login.mEmail);
            params.put("Pass", login.mPassword);
            params.put("FaceBookID", login.fbId);
            params.put("FaceBookToken", login.fbToken);
            params.put("ApplicationVersion", login.appVersion);
            // Removes every entry whose value is null, so a login with no password set sends no
            // Pass field at all; HashMap also leaves the field order unspecified.
            params.values().removeAll(Collections.singleton(null));

            URL url = new URL(requestUrl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(HttpPostFetcher.getQueryString(params).getBytes("UTF-8"));
            os.close();

            InputStream in = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder responseSb = new StringBuilder();

            String inputStr;
            // readLine strips line breaks, so a multi-line reply reaches the parser as one joined
            // string.
            while ((inputStr = bufferedReader.readLine()) != null)
                responseSb.append(inputStr);

            in.close();

            Login newLogin = new LoginParser(context, prefsUtils, login).parse(responseSb.toString());

            loginListener.onDone(newLogin);

        } catch (IOException e) {
            // On a timeout or any other I/O error the stack trace is printed and onDone is
            // skipped, so the listener is never told.
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return null;
    }
}
