/*
 * Fetches a path under the service base URL on a background thread and turns the response into a
 * Book for a delegate. doInBackground reads the whole body into the result buffer and records an
 * error code by exception type; onPostExecute then parses that buffer with BookInfoParser on the
 * UI thread and calls processFinish with the Book, or with null when parsing throws
 * ServerException. The error code is not passed on.
 */
package com.solrerex.books.network;

import android.os.AsyncTask;

import com.solrerex.books.models.Book;
import com.solrerex.books.parsers.BookInfoParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GetBookUsingStatus extends AsyncTask<String, Integer, String> {

    /**
     * Set to 2 for a malformed URL, 1 for other I/O failures and 4 for any other exception; stays
     * 0 on success.
     */
    int errorCode = 0;
    public AsyncResponse delegate = null;
    /**
     * AsyncTask lets each instance execute only once, so this buffer holds a single response.
     */
    private StringBuilder result;
    private static final String BASE_URL = "http://app.service.example";

    public interface AsyncResponse {
        void processFinish(Book output);
    }

    /**
     * Leaves delegate null; it must be set before the task finishes, as onPostExecute calls it
     * without a check.
     */
    public GetBookUsingStatus() {
        result = new StringBuilder();
    }

    public GetBookUsingStatus(AsyncResponse delegate){
        this.delegate = delegate;
        result = new StringBuilder();
    }

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection urlConnection = null;
        try {
            // The base URL has no trailing slash, so params[0] must begin with one.
            String url = BASE_URL + params[0];
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = urlConnection.getInputStream();
            InputStreamReader isr = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(isr);
            String line;
            // Lines are joined with no separator, so line breaks in the body are dropped before
            // parsing.
            while ((line = reader.readLine()) != null)
                result.append(line);
            in.close();
        } catch (MalformedURLException e) {
            errorCode = 2;
            e.printStackTrace();
        } catch (IOException e) {
            errorCode = 1;
            e.printStackTrace();
        } catch (Exception e) {
            errorCode = 4;
            e.printStackTrace();
        } finally {
            // Disconnects whether or not the read succeeded.
            if (urlConnection != null) urlConnection.disconnect();
        }
        // Returns the requested path rather than the body; the body stays in result.
        return params[0];
    }

    @Override
    protected void onPostExecute(String response) {
        try {
            // After a failed request the buffer may be empty or partial, and it is still handed to
            // the parser.
            Book book = new BookInfoParser().parse(result.toString());
            delegate.processFinish(book);
        } catch (ServerException e) {
            delegate.processFinish(null);
            e.printStackTrace();
        }
        super.onPostExecute(response);
    }
}
