/*
 * Base class for blocking requests to the book service. A subclass constructor sets the relative
 * URL, parameters and parser; getResult then sends the request through the shared Volley queue and
 * waits on a RequestFuture for the reply. When the parsed reply is a failure with one fixed
 * token-error description, the task logs in again using the saved Login and repeats the call once.
 * mParams persists on the object, so a Token added after a re-login is also sent by later calls on
 * it.
 */
package com.solrerex.books.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.solrerex.books.models.BaseModel;
import com.solrerex.books.models.Login;
import com.solrerex.books.parsers.BaseParser;
import com.solrerex.books.parsers.LoginParser;
import com.solrerex.books.parsers.SuccessParser;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.DEBUG;
import com.solrerex.books.utils.PrefsUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class NetworkTask2 {

    /**
     * Passed with the 20-second timeout to Volley's DefaultRetryPolicy, which lets a request be
     * resent up to three more times with the default backoff.
     */
    private static final int MAX_RETRIES = 3;
    private static final int TIMEOUT_CONNECTION = 20 * 1000;
    private static final String BASE_URL = "http://mobile.audiobooks.example";

    private final Map<String, String> mParams = new HashMap<>();
    private RequestFuture<String> mFuture;
    protected final String TAG = this.getClass().getSimpleName();
    protected BaseParser mParser;
    protected PrefsUtils mPrefs;
    protected String mRelativeUrl;

    public NetworkTask2() {
        mParams.put("DeviceType", "4"); // the default is Android device
    }

    /**
     * A null key is ignored and a null value removes the key, which clears a parameter set
     * earlier. Other values are stored via toString, e.g. addParam("PageNum", 2) stores "2".
     */
    protected void addParam(String key, Object val) {
        if (key == null) return;
        if (val != null) {
            mParams.put(key, val.toString());
        } else {
            mParams.remove(key);
        }
    }

    /**
     * When the subclass set no parser, a SuccessParser is created and kept in mParser for later
     * calls.
     */
    private BaseParser getParser() {
        if (mParser == null) {
            mParser = new SuccessParser();
        }
        return mParser;
    }

    protected String getUrl(String relativePath) {
        return BASE_URL + relativePath;
    }

    /**
     * Blocks the calling thread until the reply or an error arrives. The future is stored in
     * mFuture for cancel(); each call replaces it, so only the latest request is reachable.
     */
    private String connectToServer(String relativePath, Map<String, String> params) throws Exception {
        String url = getUrl(relativePath);
        mFuture = RequestFuture.newFuture();
        SimpleStringRequest request = new SimpleStringRequest(url, params, mFuture);

        // mask credentials before the params are written to the logs
        Map<String, String> loggedParams = new HashMap<>(params);
        for (String secretKey : new String[]{"Pass", "Token", "FaceBookToken"}) {
            if (loggedParams.containsKey(secretKey)) loggedParams.put(secretKey, "***");
        }
        // Map.toString gives e.g. {Pass=***, BookID=7}; replacing ", " with "&" and removing the
        // braces leaves Pass=***&BookID=7. This string is used only for logging.
        String loggedQuery= loggedParams.toString()
                .replaceAll(", ", "&")
                .replaceAll("\\{", "")
                .replaceAll("\\}", "");

        DEBUG.d("send to service: " + url + "?" + loggedQuery);
        BooksApp.getInstance().getLogger().appendLog(relativePath + ": " + url + "?" + loggedQuery);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_CONNECTION, MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkUtils.getRequestQueue(BooksApp.getInstance()).add(request);
        try {
            // The request ends, with its reply or an error, once its retries are spent.
            return mFuture.get();
        } catch (Exception e) {
            e.printStackTrace();
            // A failure with a status of 300 or more becomes a ServerException of type
            // RESPONSE_ERROR; any other failure is rethrown unchanged.
            if (request.getStatusCode() >= 300) {
                throw new ServerException(e.getMessage(), ServerException.ExceptionType.RESPONSE_ERROR);
            } else {
                throw e;
            }
        }
    }

    /**
     * Requires mPrefs, which the subclass constructor must set. The default-user endpoint is used
     * for a default login. Otherwise the login endpoint is used, with the Facebook ID and token
     * when an ID is present and the email and password when set. On success the new Login is
     * saved, its token is put into mParams, and the original request is sent once more; its raw
     * reply is returned.
     */
    private String getNewToken(Context context) throws Exception {
            Map<String, String> params = new HashMap<>();
            Login login = mPrefs.getLogin();
            params.put("UUID", login.mDeviceUUID);

            String relativePath;
            if (mPrefs.isDefaultLogin()) {
                relativePath = "/BookGetDefaultUser.aspx";
            } else {
                relativePath = "/BookUserLogin.aspx";
                if (!TextUtils.isEmpty(login.fbId)) {
                    params.put("FaceBookID", login.fbId);
                    params.put("FaceBookToken", login.fbToken);
                }
                if (login.mEmail != null)
                    params.put("Email", login.mEmail);
                if (login.mPassword != null)
                    params.put("Pass", login.mPassword);
            }
            String response = connectToServer(relativePath, params);
            login = new LoginParser(context, mPrefs, login).parse(response);
            // For this one failure description, the login reply itself is returned, and getResult
            // parses it with the task's own parser.
            if (login.isSuccess == 0 && login.mDesc.equals("מייל או סיסמא שגויים")) {
                return response;
            }
            mPrefs.setLogin(login);
            mParams.put("Token", login.mToken);
            return callServer();
    }

    private String callServer() throws Exception {
        return connectToServer(mRelativeUrl, mParams);
    }

    private final static String FIX_URL = "http://www.win-rar.com/start.html?&L=0";

    public BaseModel getResult(Context context) throws Exception {
        String response = callServer();
        // Replaces the raw '&' inside one fixed URL with the '&amp;' entity before parsing; any
        // other raw ampersand in the reply is left unchanged.
        if(response.contains(FIX_URL)){
            response = response.replace(FIX_URL, "http://www.win-rar.com/start.html?&amp;L=0");
        }

        BaseModel baseModel = getParser().parse(response);
        // The retry after re-login runs only once, and its reply is parsed and returned even if it
        // fails again.
        if (!baseModel.mIsSuccess && !TextUtils.isEmpty(baseModel.mDesc) && baseModel.mDesc.equals("שגיאה בזיהוי טוקן")) {
            return getParser().parse(getNewToken(context));
        } else {
            return baseModel;
        }
    }

    /**
     * Does nothing before the first request; after that, the cancel goes to the latest future.
     */
    public void cancel() {
        if (mFuture != null) {
            mFuture.cancel(true);
        }
    }
}
