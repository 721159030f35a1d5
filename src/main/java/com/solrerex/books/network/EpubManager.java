/*
 * Static helpers that sync an ebook reader's last read position with the server and convert books
 * and dates. Each of the three position methods builds a map of POST parameters, logs it and hands
 * it to a new HttpPostFetcher with the value 20, wrapping the caller's listener in one that
 * forwards onCompleted and onFailed unchanged. checkIfLastReadPositionExists sends only
 * IcastBookID and UserID, while the set and update methods also send the ReadPosition's book ID,
 * chapter href, using-id flag and value. The other helpers parse a fixed date format and turn a
 * Book into Gson JSON and back.
 */
package com.solrerex.books.network;

import android.os.Bundle;

import com.folioreader.model.ReadPosition;
import com.google.gson.Gson;
import com.solrerex.books.models.Book;
import com.solrerex.books.utils.DEBUG;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public abstract class EpubManager {

    /**
     * The server's text reaches the caller's listener as is; nothing here parses it, and the
     * listener must not be null since it is called without a check.
     */
    public static void checkIfLastReadPositionExists(final String userID, final String icastBookID, final HttpPostFetcher.StatusListener listener) {

        String url = "http://app.service.example/GetEbookUserAudit.aspx?";

        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IcastBookID", icastBookID);
        postDataParams.put("UserID", userID);

        DEBUG.d("checkIfLastReadPositionExists" + postDataParams.toString());

        final HttpPostFetcher fetcher = new HttpPostFetcher();
        fetcher.fetch(url, postDataParams, 20, new HttpPostFetcher.StatusListener() {
            @Override
            public void onCompleted(String str) {
                listener.onCompleted(str);
            }

            @Override
            public void onFailed(int errorCode, Bundle bundle) {
                listener.onFailed(errorCode, bundle);
            }
        });
    }

    /**
     * Creates a position record; readPosition must be non-null, as all four of its values are read
     * before the request starts.
     */
    public static void setNewLastReadPosition(final String userID, final String icastBookID, ReadPosition readPosition, final HttpPostFetcher.StatusListener listener) {
        String url = "http://app.service.example/AddEbookUserAudit.aspx?";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IcastBookID", icastBookID);
        postDataParams.put("UserID", userID);
        postDataParams.put("BookID", readPosition.getBookId());
        postDataParams.put("ChapterHref", readPosition.getChapterHref());
        // The boolean is sent as the text "true" or "false".
        postDataParams.put("UsingId", String.valueOf(readPosition.isUsingId()));
        postDataParams.put("value", readPosition.getValue());

        DEBUG.d("setNewLastReadPosition" + postDataParams.toString());

        final HttpPostFetcher fetcher = new HttpPostFetcher();

        fetcher.fetch(url, postDataParams, 20, new HttpPostFetcher.StatusListener() {
            @Override
            public void onCompleted(String result) {
                listener.onCompleted(result);
            }

            @Override
            public void onFailed(int errorCode, Bundle bundle) {
                listener.onFailed(errorCode, bundle);
            }
        });
    }

    /**
     * Sends exactly the same parameters as setNewLastReadPosition and differs only in the
     * endpoint.
     */
    public static void updateLastReadPosition(final String userID, final String icastBookID, ReadPosition readPosition, final HttpPostFetcher.StatusListener listener) {
        String url = "http://app.service.example/UpdateEbookUserAudit.aspx?";
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IcastBookID", icastBookID);
        postDataParams.put("UserID", userID);
        postDataParams.put("BookID", readPosition.getBookId());
        postDataParams.put("ChapterHref", readPosition.getChapterHref());
        postDataParams.put("UsingId", String.valueOf(readPosition.isUsingId()));
        postDataParams.put("value", readPosition.getValue());

        DEBUG.d("updateLastReadPosition" + postDataParams.toString());

        final HttpPostFetcher fetcher = new HttpPostFetcher();

        fetcher.fetch(url, postDataParams, 20, new HttpPostFetcher.StatusListener() {
            @Override
            public void onCompleted(String result) {
                listener.onCompleted(result);
            }

            @Override
            public void onFailed(int errorCode, Bundle bundle) {
                listener.onFailed(errorCode, bundle);
            }
        });
    }





    /**
     * Expects day, month and four-digit year separated by slashes, then a 24-hour time with
     * seconds; text the formatter cannot parse is logged and null is returned, so callers must
     * check for null.
     */
    public static Date getDateFromString(String date_){
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Date date = null;
        try {
            date = formatter.parse(date_);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    private static final String BASE_URL = "http://app.service.example";

    public static String conToJson(Book book){
        // Serialises the fields Gson can reach on the Book and logs the resulting JSON.
        String json = new Gson().toJson(book);
        DEBUG.d("conToJson = "+json);
        return json;
    }

    public static Book getObjFromJson(String json){
        Book book;
        // Logs the raw input at error level before parsing.
        DEBUG.e("json received is: " + json);
        try {
            book = new Gson().fromJson(json, Book.class);
        } catch (Exception e) {
            // Any failure, such as malformed JSON, yields null instead of an exception, so callers
            // must check for null.
            book = null;
            e.printStackTrace();
        }
        return book;
    }
}
