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
import java.net.HttpURLConnection;
import java.net.URL;

public class UserCheck extends AsyncTask<Login, Void, Void> {

    public interface Result{
        void onDone(Login login);
    }

    private static final String BASE_URL = "http://mobile.audiobooks.example";

    private Result loginListener;

    private final Context context;
    private final PrefsUtils prefsUtils;

    public UserCheck(Result loginListener, Context context, PrefsUtils p){
        this.loginListener = loginListener;
        this.context = context;
        this.prefsUtils = p;
    }

    @Override
    protected Void doInBackground(Login... logins) {
        try {
            Login login = logins[0];

            String requestUrl = BASE_URL +"/BookUserLogin.aspx?UUID=" + login.mDeviceUUID;

            requestUrl += "&Email="+login.mEmail;

            requestUrl += "&Pass="+login.mPassword;

            requestUrl += "&FaceBookID="+login.fbId;

            requestUrl += "&FaceBookToken="+login.fbToken;

            requestUrl += "&ApplicationVersion="+login.appVersion;

            URL url = new URL(requestUrl);

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(4000);

            InputStream in = conn.getInputStream();
            InputStreamReader inputStreamReader = new InputStreamReader(in);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            StringBuilder jsonSb = new StringBuilder();

            String inputStr;
            while ((inputStr = bufferedReader.readLine()) != null)
                jsonSb.append(inputStr);

            in.close();
            conn.disconnect();

            Login newLogin = new LoginParser(context, prefsUtils, login).parse(jsonSb.toString());

            loginListener.onDone(newLogin);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }
}
