/*
 * Runs HTTP requests on AsyncTask's thread pool and hands the reply text or an error code back to
 * a listener on the main thread. fetch copies the parameters into a DownloadTask, records it in
 * mAsyncTasks and starts it. doInBackground sends the parameters either as a UTF-8 form body
 * (POST, the default) or as a query string (GET) and reads the reply into one string.
 * onPostExecute then removes the task and calls onCompleted or onFailed. Timeouts are given in
 * seconds and converted to milliseconds for each task.
 */
package com.solrerex.books.network;

import android.os.AsyncTask;
import android.os.Bundle;

import com.solrerex.books.utils.DEBUG;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class HttpPostFetcher extends AsyncHelper {

    private static final String TAG             = HttpPostFetcher.class.getSimpleName();
    /**
     * Bundle keys of the failure data passed to onFailed: ERROR_CODE holds one of the
     * StatusListener error codes, and TIMEOUT holds the limit in milliseconds, set only for
     * timeouts.
     */
    public static final  String ERROR_CODE      = "errorCode";
    public static final  String TIMEOUT = "timeout";


    /**
     * Default timeout in seconds, used only by fetch(String); the other fetch overloads take their
     * own value.
     */
    private int                 mTimeOut = 10;


    /**
     * The inherited onFailed receives ERROR_TIMEOUT or ERROR_BAD_RESPONSE together with the
     * failure Bundle.
     */
    public interface StatusListener extends AsyncListener {
        int ERROR_TIMEOUT = 1;
        int ERROR_BAD_RESPONSE = 2;
        void onCompleted(String response);
    }

    private class DownloadTask extends AsyncTask<String, Void, String> {


        private final int           mTimeOut;
        private final Map<String, String> mParams;
        private final StatusListener mStatusListener;
        /**
         * Set by doInBackground only when it fails, and read by onPostExecute when the result is
         * null.
         */
        private Bundle mFailedData;

        private String method = "POST";

        /**
         * Converts seconds to milliseconds, so 20 becomes 20000. The map is copied so that later
         * changes by the caller do not reach this request.
         */
        private DownloadTask (Map<String, String> params, int timeOut, StatusListener listener) {
            mTimeOut = timeOut * 1000;
            mParams = new HashMap<String, String>(params); // copy
            mStatusListener = listener;
        }

        /**
         * readLine strips line terminators and none are added back, so a reply with the lines "a"
         * and "b" becomes "ab". The reader decodes with the platform default charset.
         */
        private String streamToString(InputStream is) throws IOException {
            StringBuilder sb = new StringBuilder();
            String line;

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            return sb.toString();
        }

        /**
         * Returns the reply text, or null after setting mFailedData.
         */
        @Override
        protected String doInBackground(String... url) {
            HttpURLConnection conn = null;
            InputStream is = null;
            String response = null;

            try {
                // The query URL is built for every method but used only for GET, where an empty
                // map leaves a bare trailing '?'. POST sends the same string as the body instead.
                String urlWithQuery= url[0] +
                        "?" + getQueryString(mParams);

                URL urlObj;

                if ("GET".equals(method)) {
                    urlObj = new URL(urlWithQuery);
                } else {
                    urlObj = new URL(url[0]);
                }
                DEBUG.i(urlObj);

                conn = (HttpURLConnection) urlObj.openConnection();
                conn.setRequestMethod(method);
                // Output is enabled for every method except GET, even when no body will be
                // written.
                conn.setDoOutput(!"GET".equals(method));
                // Connecting and reading share the same millisecond limit.
                conn.setConnectTimeout(mTimeOut);
                conn.setReadTimeout(mTimeOut);

                // Writing the body opens the connection, so the later connect() call has no effect
                // in that case. With no parameters nothing is written.
                if (!"GET".equals(method) && !mParams.isEmpty()) {
                    conn.setDoInput(true);
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(getQueryString(mParams));
                    writer.flush();
                    writer.close();
                    os.close();
                }

                conn.connect();

                is = conn.getInputStream();

                response = streamToString(is);
            } catch (SocketTimeoutException e) {
                // A timeout records the limit in milliseconds plus ERROR_TIMEOUT. This catch must
                // come before the IOException one, because SocketTimeoutException is a subclass of
                // IOException.
                DEBUG.e("doInBackground: connection timeout");
                mFailedData = new Bundle();
                mFailedData.putInt(TIMEOUT, mTimeOut);
                mFailedData.putInt(ERROR_CODE, StatusListener.ERROR_TIMEOUT);
                return null;
            } catch (IOException e) {
                // Any other I/O failure yields ERROR_BAD_RESPONSE, including an HTTP error status
                // that makes getInputStream throw.
                e.printStackTrace();
                DEBUG.e("doInBackground: problem getting data from web");
                mFailedData = new Bundle();
                mFailedData.putInt(ERROR_CODE, StatusListener.ERROR_BAD_RESPONSE);
                return null;
            } finally {
                if (conn != null) conn.disconnect();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        DEBUG.e("doInBackground: problem closing InputStream");
                    }
                }
            }
            return response;
        }

        /**
         * Runs on the main thread. The finished task is removed from mAsyncTasks first, and a null
         * listener means the result is dropped.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            mAsyncTasks.remove(this);
            if (mStatusListener != null) {
                if (result != null) {
                    mStatusListener.onCompleted(result);
                }
                else {
                    int errorCode = mFailedData.getInt(ERROR_CODE);
                    mStatusListener.onFailed(errorCode, mFailedData);
                }
            }
        }

        /**
         * Must be called before the task executes, because doInBackground reads the method while
         * it runs; the five-argument fetch does this.
         */
        public void setMethod(String method){
            this.method = method;
        }
    }

    /**
     * URL-encodes each key and value as UTF-8 and joins the pairs with '&', e.g. {q="a b", p="1"}
     * gives q=a+b&p=1. Pair order follows the map's iteration order, and an empty map gives an
     * empty string.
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
            sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Sends a POST with no parameters, the default timeout and no listener, so the reply is
     * discarded.
     */
    public void fetch(String url) {
        fetch(url, new HashMap<String, String>(), mTimeOut, null);
    }

    public void fetch(String url, Map<String, String> params, int timeOut, StatusListener listener) {
        final DownloadTask downloadTask = new DownloadTask(params, timeOut, listener);
        mAsyncTasks.add(downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    /**
     * Works like the four-argument fetch but sets the HTTP method first, e.g. "GET" to send the
     * parameters in the URL.
     */
    public void fetch(String method, String url, Map<String, String> params, int timeOut, StatusListener listener) {
        final DownloadTask downloadTask = new DownloadTask(params, timeOut, listener);
        downloadTask.setMethod(method);
        mAsyncTasks.add(downloadTask);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    public int getTimeOut() {
        return mTimeOut;
    }

    /**
     * Takes seconds and affects only later calls to fetch(String).
     */
    public void setTimeOut(int timeOut) {
        this.mTimeOut = timeOut;
    }

}
