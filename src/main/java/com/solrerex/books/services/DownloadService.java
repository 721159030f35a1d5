/*
 * Foreground service that downloads every chapter of an offline book into the book's own folder.
 * It reports progress through a notification and "com.solrerex.books.DOWNLOAD_STATE" broadcasts.
 * onStartCommand reads the book, marks it app-wide as the book being downloaded and starts a
 * DownloadTask. That task fetches the chapter list, downloads the files in order, saves the book
 * record after each chapter and, at the end, posts a final notification, broadcasts the end state
 * and stops the service. A "com.solrerex.books.STOP_DOWNLOAD" broadcast sets mStopDownload, which
 * the chapter loop and the byte copy check so they can end early.
 */
package com.solrerex.books.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.solrerex.books.BookDetailsActivity;
import com.solrerex.books.PlayerActivity;
import com.solrerex.books.R;
import com.solrerex.books.models.Chapter;
import com.solrerex.books.models.ChapterList;
import com.solrerex.books.models.Login;
import com.solrerex.books.models.OfflineBook;
import com.solrerex.books.network.GetChapterInfoTask;
import com.solrerex.books.network.GetChapterUrlsTask;
import com.solrerex.books.utils.BooksApp;
import com.solrerex.books.utils.Const;
import com.solrerex.books.utils.OfflineUtils;
import com.solrerex.books.utils.PrefsUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    /**
     * Read timeout of 30 s and connect timeout of 10 s, both in milliseconds, applied to each
     * chapter connection.
     */
    private static final int TIMEOUT_SOCKET = 30000;
    private static final int TIMEOUT_CONNECTION = 10000;
    /**
     * The progress notification and the end notification share this ID, so the end one takes the
     * progress one's place.
     */
    private static final int NOTI_ID = 10;
    /**
     * Minimum gap in milliseconds between two progress notification updates.
     */
    private static final int PUBLISH_NOTI_LAPSE = 2000;
    private static final int FILE_SIZE_TRESHOLD = 104858;
    /**
     * A chapter whose written length differs from the server's content length is fetched again up
     * to 3 more times, 3 s apart.
     */
    private static final long RETRY_WAIT_TIME = 3000;
    private static final int MAX_RETRIES = 3;


    private OfflineBook mBook;
    /**
     * Written by stopReceiver and read by the chapter loop and the byte copy; nothing resets it to
     * false in this service instance.
     */
    private boolean mStopDownload;
    private NotificationCompat.Builder mNotiBuilder;
    private File mBookPath;
    /**
     * Chapter count shown in the progress text, set once the chapter list arrives.
     */
    private int mChapterQtty;
    /**
     * Time of the last progress notification update, used to throttle updates.
     */
    private long mLastNotiUpdate;
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mStopDownload = true;
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an OfflineBook under "book"; without it the next line fails on a
        // null book.
        mBook = (OfflineBook) intent.getSerializableExtra("book");
        BooksApp.getInstance().setDownloadingBook(mBook.mProductId);
        startDownload();

        // The overload with an export flag is used from Android 13; RECEIVER_EXPORTED lets stop
        // broadcasts sent by other apps reach the receiver too.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(stopReceiver,
                    new IntentFilter("com.solrerex.books.STOP_DOWNLOAD"),
                    RECEIVER_EXPORTED);
        else
            registerReceiver(stopReceiver, new IntentFilter("com.solrerex.books.STOP_DOWNLOAD"));

        // If the process is killed, the system does not restart the service, so an interrupted
        // download does not resume on its own.
        return START_NOT_STICKY;
    }

    private void broadcastState(int state) {
        broadcastState(state, null);
    }

    /**
     * The state is put after the extras, so it wins over any "download_state" key the extras might
     * hold.
     */
    private void broadcastState(int state, Bundle extras) {
        Intent intent = new Intent("com.solrerex.books.DOWNLOAD_STATE");
        if (extras != null)
            intent.putExtras(extras);
        intent.putExtra("download_state", state);
        sendBroadcast(intent);
    }

    private void startDownload() {
        // 1: download started
        broadcastState(Const.DOWNLOAD_PREPARING);
        // Each book gets a folder named after its product ID, and each chapter file inside it is
        // named after the chapter ID.
        mBookPath = new File(OfflineUtils.BOOKS_FOLDER, mBook.mProductId);
        if (!mBookPath.exists())
            mBookPath.mkdirs();

        // Starting the clock here means no progress update is shown during the first 2 s.
        mLastNotiUpdate = System.currentTimeMillis();
        Login login = new PrefsUtils(this).getLogin();
        mBook.userId = login.mUserId;
        // THREAD_POOL_EXECUTOR runs the task alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        new DownloadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mBook.mProductId);
    }

    /**
     * Builds the progress notification with an indeterminate bar and puts the service in the
     * foreground; tapping it opens the book's details screen. It runs from onPreExecute on the
     * main thread before any background work.
     */
    private void initNotification() {
        Intent intent = new Intent(this, BookDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("book_id", mBook.mProductId);

        PendingIntent contentIntent;
        // From Android 12 a PendingIntent must state its mutability, so FLAG_IMMUTABLE is added
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(this,
                    1,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            contentIntent = PendingIntent.getActivity(this,
                    1,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        int h = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int w = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        // Scales the launcher icon to the platform's large-icon size.
        largeIcon = Bitmap.createScaledBitmap(largeIcon, w, h, false);

        // Channels exist only from Android 8; on older versions the empty ID is not used by the
        // compat builder.
        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel();

        mNotiBuilder = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification_dl)
                .setTicker(getString(R.string.dl_noti_ticker, mBook.mName))
                .setContentIntent(contentIntent)
                .setContentTitle(mBook.mName)
                .setContentText(getString(R.string.loading))
                .setLargeIcon(largeIcon)
                .setProgress(0, 0, true);

        // On Android 13 and later the foreground service type is passed explicitly as data sync.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            startForeground(NOTI_ID, mNotiBuilder.build());
        } else {
            startForeground(NOTI_ID, mNotiBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }

    }

    /**
     * Registers the channel that both notifications use and returns its ID; registering the same
     * ID again does not create a second channel. With its sound set to null, notifications on this
     * channel play no sound.
     */
    private String createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String NOTIFICATION_CHANNEL_ID = "my_service";
        String channelName = "הורדת ספר - iCast";

        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        chan.enableLights(true);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
        chan.setSound(null, null);

        if (notificationManager != null) {
            notificationManager.createNotificationChannel(chan);
        } else {
            // Without a NotificationManager the service stops itself, but the ID is still returned
            // to the caller.
            stopSelf();
        }
        return NOTIFICATION_CHANNEL_ID;
    }

    /**
     * Calling startForeground again with the same ID replaces the current notification. For
     * example, 40 percent into the third of 10 chapters fills dl_noti_text with 3 and 10 and sets
     * the bar to 40 of 100.
     */
    private void updateNotification(int progress, int fileNum) {
        String txt = getString(R.string.dl_noti_text, fileNum, mChapterQtty);
        mNotiBuilder.setContentText(txt);
        mNotiBuilder.setProgress(100, progress, false);
        startForeground(NOTI_ID, mNotiBuilder.build());
    }

    /**
     * Posts a dismissable end notification: after success, tapping it opens the player with the
     * book; otherwise it opens the book's details. A user stop posts nothing.
     */
    private void showCompleteNotification(int state) {

        // 4: stopped by the user
        if (state == Const.DOWNLOAD_STOPPED)
            return;

        int h = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        int w = getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        largeIcon = Bitmap.createScaledBitmap(largeIcon, w, h, true);


        String contentTitle, contentText, ticker;

        PendingIntent contentIntent;
        Intent intent;
        // 5: download completed
        if (state == Const.DOWNLOAD_FINISHED) {
            contentTitle = getString(R.string.dl_noti_finished_title);
            contentText = getString(R.string.dl_noti_finished_text);
            ticker = getString(R.string.dl_noti_finished_ticker);
            intent = new Intent(DownloadService.this, PlayerActivity.class);
            intent.putExtra("book", mBook);
        } else {
            contentTitle = getString(R.string.dl_noti_not_finished_title);
            contentText = getString(R.string.dl_noti_not_finished_text);
            ticker = getString(R.string.dl_noti_not_finished_ticker);
            intent = new Intent(DownloadService.this, BookDetailsActivity.class);
            intent.putExtra("book_id", mBook.mProductId);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);


        // Request code 0, unlike the 1 used by the progress notification, keeps this PendingIntent
        // separate even when both open the details screen for the same book; FLAG_UPDATE_CURRENT
        // refreshes the extras of an earlier PendingIntent with this code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            contentIntent = PendingIntent.getActivity(this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        else
            contentIntent = PendingIntent.getActivity(this,
                    0,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

        String channelId = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            channelId = createNotificationChannel();

        Notification n = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setContentText(contentText)
                .setContentTitle(contentTitle)
                .setContentIntent(contentIntent)
                .setTicker(ticker)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posted under NOTI_ID after stopForeground in onPostExecute has already removed the
        // progress notification.
        notificationManager.notify(NOTI_ID, n);
    }


    /**
     * Runs the chapter downloads on a pool thread. Progress values are percentages of the current
     * chapter, and the result is true only when every chapter completed.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * retry counts re-downloads of the current chapter and is reset before each one;
         * lastProgress starts at -1 so the first percentage is never treated as a repeat.
         */
        int retry, lastProgress = -1;
        int fileNum;

        @Override
        protected void onPreExecute() {
            initNotification();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Starts at -1 so the increment in the loop gives the first chapter index 0.
            fileNum = -1;
            GetChapterUrlsTask task = new GetChapterUrlsTask(DownloadService.this, params[0]);
            List<Chapter> chapterList;
            try {
                // Any failure fetching the list ends the task as failed before a DOWNLOADING state
                // is broadcast.
                ChapterList result = (ChapterList) task.getResult(DownloadService.this);
                chapterList = result.mChapterList;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            mChapterQtty = chapterList.size();
            // 2: download in progress
            broadcastState(Const.DOWNLOADING);
            for (Chapter chapter : chapterList) {
                // Checked before each chapter; the false result becomes the stopped state in
                // onPostExecute.
                if (mStopDownload)
                    return false;
                try {
                    retry = 0;
                    fileNum++;
                    boolean downloadSuccess = downloadFile(chapter);
                    if (!downloadSuccess)
                        return false;
                    // Saving after each chapter keeps the chapters finished so far recorded even
                    // if a later one fails.
                    OfflineUtils.saveToFile(mBook, true);
                    Bundle bundle = new Bundle();
                    bundle.putString("book_id", chapter.bookId);
                    bundle.putString("chapter_id", chapter.chapterId);
                    // 7: chapter download completed
                    broadcastState(Const.DOWNLOAD_CHAPTER, bundle);
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            int perc = progress[0];
            // Skips updates within 2 s of the last one and repeats of the same percentage, so the
            // notification is rebuilt at most once every 2 s.
            if (System.currentTimeMillis() - mLastNotiUpdate < PUBLISH_NOTI_LAPSE)
                return;

            if (perc == lastProgress)
                return;
            lastProgress = perc;
            mLastNotiUpdate = System.currentTimeMillis();
            // fileNum is zero-based, so 1 is added to show the first chapter as 1.
            updateNotification(lastProgress, fileNum + 1);
        }


        /**
         * Fetches the chapter's details, adds the user ID, device UUID and token to its file URL,
         * and streams the file into the book folder under the chapter ID. It returns true when the
         * file's length equals the server's content length, and keeps an existing file of that
         * length without downloading it again.
         */
        private boolean downloadFile(Chapter chapter) throws Exception {
            File f = new File(mBookPath, chapter.chapterId);
            GetChapterInfoTask task = new GetChapterInfoTask(DownloadService.this, chapter.chapterId);
            Chapter chapterInfo = (Chapter) task.getResult(DownloadService.this);
            // chapterNum is the zero-based position in the chapter list.
            chapterInfo.chapterNum = fileNum;

            Login login = new PrefsUtils(DownloadService.this).getLogin();
            StringBuilder buff = new StringBuilder(chapterInfo.fileUrl);

            buff.append("&UserID=").append(login.mUserId);
            buff.append("&UID=").append(login.mUserId);
            buff.append("&deviceuuid=").append(login.mDeviceUUID);
            buff.append("&token=").append(login.mToken);

            URL connectURL = new URL(buff.toString());
            URLConnection ucon = connectURL.openConnection();
            ucon.setReadTimeout(TIMEOUT_SOCKET);
            ucon.setConnectTimeout(TIMEOUT_CONNECTION);
            ucon.setRequestProperty("connection", "close");

            // This is -1 when the server sends no length; no file length can equal that, so such a
            // chapter ends, unless stopped, with its file deleted and false after the retries.
            final int totalLen = ucon.getContentLength();
            float mbSize = Float.parseFloat(chapterInfo.fileSize) * 1024 * 1024;
            int fixedSize = (int) mbSize;
            int diff = Math.abs(totalLen - fixedSize);
            // An existing file of exactly the reported length counts as done, which lets a
            // repeated download pass over chapters that are already complete.
            if (f.exists() && (int) f.length() == totalLen) {
                mBook.addChapterToMap(chapterInfo);
                return true;
            }

            Bundle b = new Bundle();
            b.putString("book_id", chapterInfo.bookId);
            b.putString("chapter_id", chapterInfo.chapterId);
            // 8: chapter download started
            broadcastState(Const.DOWNLOADING_CHAPTER, b);

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is, 5 * 1024);

            // Opening the stream truncates any earlier partial file, so each attempt writes from
            // the start.
            FileOutputStream fos = new FileOutputStream(f);
            byte[] data = new byte[5 * 1024];
            int bytesRead = 0, total = 0;
            try {
                while ((bytesRead = bis.read(data)) != -1) {
                    // Checked once per 5 KB block; breaking out still runs the finally block,
                    // which closes both streams.
                    if (mStopDownload)
                        break;

                    fos.write(data, 0, bytesRead);
                    total += bytesRead;
                    // For example, 2,621,440 of 10,485,760 bytes gives 25. Float math keeps total
                    // * 100 from overflowing int on files larger than about 21 MB.
                    int perc = (int) ((float) total * 100 / totalLen);
                    publishProgress(perc);
                }


                fos.flush();
            } finally {
                fos.close();
                bis.close();
            }

            // A stopped chapter leaves no partial file in the book folder.
            if (mStopDownload) {
                f.delete();
                return false;
            }

            // On a length mismatch it waits 3 s and calls itself again, which reconnects and
            // rewrites the file. retry is shared across these calls, so with MAX_RETRIES at 3 a
            // chapter gets at most 4 attempts.
            if ((int) f.length() != totalLen && retry < MAX_RETRIES) {
                Thread.sleep(RETRY_WAIT_TIME);
                retry++;
                return downloadFile(chapterInfo);
            }

            // Still mismatched after the retries: the file is removed and the whole book download
            // ends as failed.
            if ((int) f.length() != totalLen) {
                f.delete();
                return false;
            }


            // Only chapters with a complete file are added to the book's chapter map.
            mBook.addChapterToMap(chapterInfo);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Removes the progress notification before the end notification is posted under the
            // same ID.
            stopForeground(true);
            mBook.isDownloadComplete = result;
            OfflineUtils.saveToFile(mBook, true);
            // 5: completed, 4: stopped, 3: failed
            int state = Const.DOWNLOAD_FINISHED;
            // A false result counts as stopped only when mStopDownload is set; any other false
            // result, such as a failed chapter list or a length mismatch, counts as incomplete.
            if (result)
                state = Const.DOWNLOAD_FINISHED;
            else if (mStopDownload)
                state = Const.DOWNLOAD_STOPPED;
            else
                state = Const.DOWNLOAD_INCOMPLETE;
            showCompleteNotification(state);
            broadcastState(state);
            // Stopping leads to onDestroy, which unregisters stopReceiver and clears the app-wide
            // downloading mark.
            stopSelf();
        }
    }


    @Override
    public IBinder onBind(Intent arg0) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(stopReceiver);
        BooksApp.getInstance().setDownloadingBook(null);
    }

}
