/*
 * Downloads the EPUB whose URL comes in a "download_epub" intent and stores it in the app's
 * private files directory, named after the last path segment of the URL. It reports the outcome
 * with a "download_epub" broadcast whose extra is "1" on success and "0" otherwise. IntentService
 * runs onHandleIntent on one worker thread, so queued requests are handled one at a time.
 */
package com.solrerex.books.services;

import android.app.IntentService;
import android.content.Intent;

import com.solrerex.books.utils.DEBUG;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadEpubService extends IntentService {

    private static final String TAG = "DownloadEpubService";

    public DownloadEpubService() {
        super(TAG);
    }

    public DownloadEpubService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && "download_epub".equals(intent.getAction())) {
            downloadEpub(intent.getStringExtra("url_epub"));
        }
    }

    private void downloadEpub(String url) {
        InputStream input = null;
        FileOutputStream output = null;
        boolean success = false;
        File part = null;
        try {
            URL epubUrl = new URL(url);
            // The name is everything after the last slash, so a URL ending in /books/a.epub gives
            // a.epub.
            String fileName = url.substring(url.lastIndexOf("/") + 1);
            String epubPath = getFilesDir() + "/" + fileName;
            DEBUG.d("save to = " + epubPath);
            HttpURLConnection connection = (HttpURLConnection) epubUrl.openConnection();
            input = connection.getInputStream();
            // Written under a temporary name and renamed once whole, so a failed download leaves
            // an earlier copy of the book as it was.
            part = new File(epubPath + ".part");
            output = new FileOutputStream(part);
            byte[] buffer = new byte[1024];
            int n;
            // Copies in 1 KB blocks and stops when read returns -1 at end of stream or 0.
            while ((n = input.read(buffer)) > 0) {
                output.write(buffer, 0, n);
            }
            output.flush();
            // success becomes true only here and only if the rename succeeds; any exception
            // earlier leaves it false.
            success = part.renameTo(new File(epubPath));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            // Runs for every failure, including a failed rename, so no .part file is left behind.
            if (!success && part != null) {
                part.delete();
            }
            // The result is broadcast after the streams are closed, also when an error escapes
            Intent broadCastIntent = new Intent("download_epub");
            broadCastIntent.putExtra("extra_message_epub", success ? "1" : "0");
            sendBroadcast(broadCastIntent);
        }
    }
}
