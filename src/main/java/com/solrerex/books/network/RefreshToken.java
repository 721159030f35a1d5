/*
 * Sends the device's push token to the server in the background. doInBackground takes the first
 * Login passed to execute and posts the device ID, device type, user ID and token as a UTF-8 form
 * body. It reads the reply into one string and passes it to the listener. The listener runs on the
 * worker thread rather than the main thread, and only when the request succeeds; an I/O failure is
 * just printed.
 */
package com.solrerex.books.network;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.solrerex.books.models.Login;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class RefreshToken extends AsyncTask<Login, Void, Void> {
    private final String firebaseToken;
    private final Context context;
    private Result tokenListener;

    private static final String BASE_URL = "http://mobile.audiobooks.example";

    public interface Result {
        void onDone(String response);
    }

    public RefreshToken(String firebaseToken, Context context, Result tokenListener) {
        this.firebaseToken = firebaseToken;
        this.context = context;
        this.tokenListener = tokenListener;
    }

    @Override
    protected Void doInBackground(Login... logins) {

        HttpURLConnection conn = null;
        try {
            Login actualLogin = logins[0];

            HashMap<String, String> data = new HashMap<>();

            // A null user ID or token is still put in the map and is sent as the text null by
            // getQueryString.
            data.put("DEVICEUID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            data.put("DEVICETYPE", "4");
            data.put("USERID", actualLogin.mUserId);
            data.put("DeviceToken", this.firebaseToken);


            URL url = new URL(BASE_URL + "/BooksUpdateMobileToken.aspx");

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Only the connect timeout is set; reads use the connection's default.
            conn.setConnectTimeout(4000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getQueryString(data));
            writer.flush();
            writer.close();
            os.close();


            // Writing the body already opened the connection, so this call has no effect.
            conn.connect();


            InputStream is = conn.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // Line terminators are dropped, so a multi-line reply is joined without separators.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            is.close();

            tokenListener.onDone(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) conn.disconnect();
        }

        return null;
    }

    /**
     * Encodes the same way as HttpPostFetcher.getQueryString, except that a null value is sent as
     * the literal text null, e.g. {USERID=null} gives USERID=null.
     */
    public static String getQueryString(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }

            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            sb.append("=");

            String value = entry.getValue();
            if (value == null) {
                value = "null";
            }

            sb.append(URLEncoder.encode(value, "UTF-8"));
        }

        return sb.toString();
    }
}
