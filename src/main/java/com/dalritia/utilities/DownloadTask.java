/*
 * Downloads one URL into a file under external storage on an AsyncTask and reports the result in
 * one of two modes picked by tempAudio and tempVideo. When both are 0, the task owns a
 * notification with a random id: onPreExecute shows it with an indeterminate bar, and
 * onPostExecute turns it into a completion notice with Open and Share actions or a failure notice.
 * Otherwise the task is one half of an audio/video pair: on success it records its path and status
 * in Utills' static fields, and whichever half finishes second calls Utills.mergeVideo.
 * doInBackground passes its result to onPostExecute through outputFile, which is null after any
 * failure.
 */
package com.dalritia.utilities;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.dalritia.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The AsyncTask is started from the constructor and is not stored, so a caller gets no handle to
 * cancel or await it.
 */
public class DownloadTask {
    private Context context;
    private String downloadUrl = "", downloadFileName = "";
    private String directoryName = "";
    /**
     * Mode flags: both 0 means an ordinary download, and a 1 in either marks this task as the
     * audio or video half of a pair.
     */
    private int tempAudio = 0, tempVideo = 0;
    private int min = 123456, max = 789123;
    private File destinationDirectory = null;
    /**
     * Assigned in doInBackground before any bytes are written and set back to null in its catch,
     * so onPostExecute can read non-null as a finished download.
     */
    private File outputFile = null;
    private NotificationCompat.Builder builder;
    private NotificationManager manager;
    private PendingIntent openPendingIntent;
    private PendingIntent sharePendingIntent;
    /**
     * A random id per task lets concurrent ordinary downloads each update their own notification
     * instead of replacing one another, though two tasks can still draw the same value.
     */
    private int NOTIF_ID;

    public DownloadTask(Context context, String downloadUrl, String downloadFileName, String directoryName, int tempAudio, int tempVideo) {
        this.context = context;
        this.downloadUrl = downloadUrl;
        this.downloadFileName = downloadFileName;
        this.directoryName = directoryName;
        this.tempAudio = tempAudio;
        this.tempVideo = tempVideo;

        // builder and manager serve both modes: a pair's failure is posted on the merge
        // notification id. NOTIF_ID is set only in ordinary mode, and every notify with it below
        // sits behind the same both-zero check.
        builder = new NotificationCompat.Builder(context, Utills.NOTIFICATION_CHANNEL_ID)
                .setAutoCancel(false)
                .setTicker("Downloading Started")
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_stat_clicksave)
                .setPriority(Notification.PRIORITY_MAX)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                .setContentTitle(downloadFileName);

        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (this.tempAudio == 0 && this.tempVideo == 0) {
            // nextInt((789123 - 123456) + 1) is nextInt(665668), which yields 0..665667, and
            // adding 123456 gives the inclusive range 123456..789123.
            NOTIF_ID = new Random().nextInt((max - min) + 1) + min;
        }

        // execute must be called on the main thread, and onPreExecute runs before it returns, so
        // constructing the object already shows the first notification and toast.
        new DownloadingTask().execute();
    }

    /**
     * True only when external storage is mounted read-write; a read-only mount or any other state
     * gives false.
     */
    public boolean isSDCardPresent() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }


    /**
     * doInBackground runs on a thread without a Looper, where a Toast can't be made, so its toasts
     * are posted to the main thread.
     */
    private void showToast(final String text, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /**
     * An AsyncTask can be executed only once, so each download needs a new DownloadTask.
     */
    private class DownloadingTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Pair halves show nothing here; their only visible result is the merge outcome or a
            // failure posted on Utills.mergedVideoNotificationID.
            if (tempAudio == 0 && tempVideo == 0) {

                // A max of 0 with indeterminate true shows a moving bar, since the response length
                // is never read.
                builder.setProgress(0, 0, true);

                manager.notify(NOTIF_ID, builder.build());

                // onPreExecute runs on the main thread, so unlike doInBackground it can show a
                // Toast directly.
                Toast.makeText(context, "Downloading Started", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // Non-null means doInBackground finished the copy loop without throwing.
                if (outputFile != null) {

                    if (tempAudio == 0 && tempVideo == 0) {

                        Intent openFileIntent = Utills.openFile(context, outputFile, downloadFileName);
                        if (openFileIntent != null) {
                            // The request code is the current time truncated to int, so
                            // PendingIntents from different downloads are unlikely to land in one
                            // slot and be overwritten under FLAG_UPDATE_CURRENT. Share adds 1, as
                            // its chooser intent matches Open's.
                            openPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            builder.setContentIntent(openPendingIntent);
                        }

                        Intent sharingIntent = Utills.shareFile(context, outputFile, downloadFileName);
                        if (sharingIntent != null) {
                            sharePendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, sharingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        }

                        // The builder that showed progress is changed in place and reposted under
                        // NOTIF_ID, so the progress notification is replaced rather than joined by
                        // a second one. setProgress(0, 0, false) removes the bar, and
                        // setOngoing(false) with setAutoCancel(true) makes it dismissible and
                        // cleared on tap.
                        builder.setContentText("Download complete.")
                                .setContentTitle(downloadFileName)
                                .addAction(R.drawable.ic_open, "Open", openPendingIntent)
                                .addAction(R.drawable.ic_share, "Share", sharePendingIntent)
                                .setTicker("Download complete.")
                                .setSmallIcon(R.drawable.ic_stat_clicksave)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setProgress(0, 0, false)
                                .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                                .setOngoing(false)
                                .setAutoCancel(true);

                        manager.notify(NOTIF_ID, builder.build());

                    } else {

                        // Both halves run onPostExecute on the main thread one after the other, so
                        // only the half that finishes second sees its partner's status at 1 and
                        // calls mergeVideo. Example: video finishes first, sets
                        // tempVideoDownloadStatus to 1 and sees audio at 0; audio then sets its
                        // own status, sees video at 1 and merges.
                        if (tempAudio == 1) {
                            Utills.tempAudioDownloadStatus = 1;
                            // The absolute path becomes one of mergeVideo's FFmpeg inputs.
                            Utills.tempAudioFilePath = outputFile.getAbsolutePath();

                            if (Utills.tempVideoDownloadStatus == 1) {
                                Utills.mergeVideo(context);
                            }
                        }

                        if (tempVideo == 1) {
                            Utills.tempVideoDownloadStatus = 1;
                            Utills.tempVideoFilePath = outputFile.getAbsolutePath();

                            if (Utills.tempAudioDownloadStatus == 1) {
                                Utills.mergeVideo(context);
                            }
                        }

                    }

                } else {
                    // An ordinary failure reuses NOTIF_ID, so the progress notification turns into
                    // the failure notice.
                    if (tempAudio == 0 && tempVideo == 0) {
                        builder.setContentText("Download failed.")
                                .setTicker("Download failed.")
                                .setContentTitle(downloadFileName)
                                .setSmallIcon(R.drawable.ic_stat_clicksave)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setProgress(0, 0, false)
                                .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                                .setOngoing(false)
                                .setAutoCancel(true);

                        manager.notify(NOTIF_ID, builder.build());
                    } else {
                        // Both statuses are reset, not just this half's, so a partner that
                        // succeeds later sets its own status to 1, finds this one at 0 and does
                        // not merge; the paths and merge name are cleared for the next pair.
                        Utills.tempVideoDownloadStatus = 0;
                        Utills.tempAudioDownloadStatus = 0;
                        Utills.tempAudioFilePath = "";
                        Utills.tempVideoFilePath = "";
                        Utills.mergedVideoFileName = "";

                        builder.setContentText("Download failed.")
                                .setTicker("Download failed.")
                                .setContentTitle(Utills.mergedVideoFileName + ".mp4")
                                .setSmallIcon(R.drawable.ic_stat_clicksave)
                                .setPriority(Notification.PRIORITY_MAX)
                                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                                .setProgress(0, 0, false)
                                .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                                .setOngoing(false)
                                .setAutoCancel(true);

                        // The pair's shared id means both halves and mergeVideo all update a
                        // single notification.
                        manager.notify(Utills.mergedVideoNotificationID, builder.build());
                    }
                }

            } catch (Exception e) {
                // Catches anything thrown while building the intents or notifications, such as
                // getUriForFile rejecting a path, and falls back to the same failure notices as
                // the null-file branch.
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                Toast.makeText(context, "Something went wrong, Try again.", Toast.LENGTH_LONG).show();

                if (tempAudio == 0 && tempVideo == 0) {
                    builder.setContentText("Download failed.")
                            .setTicker("Download failed.")
                            .setContentTitle(downloadFileName)
                            .setSmallIcon(R.drawable.ic_stat_clicksave)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setProgress(0, 0, false)
                            .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                            .setOngoing(false)
                            .setAutoCancel(true);

                    manager.notify(NOTIF_ID, builder.build());
                } else {
                    Utills.tempVideoDownloadStatus = 0;
                    Utills.tempAudioDownloadStatus = 0;
                    Utills.tempAudioFilePath = "";
                    Utills.tempVideoFilePath = "";
                    Utills.mergedVideoFileName = "";

                    builder.setContentText("Download failed.")
                            .setTicker("Download failed.")
                            .setContentTitle(Utills.mergedVideoFileName + ".mp4")
                            .setSmallIcon(R.drawable.ic_stat_clicksave)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setProgress(0, 0, false)
                            .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                            .setOngoing(false)
                            .setAutoCancel(true);

                    manager.notify(Utills.mergedVideoNotificationID, builder.build());
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                URL url = new URL(downloadUrl);//Create Download URl
                HttpURLConnection c = (HttpURLConnection) url.openConnection();//Open Url Connection
                c.setRequestMethod("GET");//Set Request Method to "GET" since we are getting data
                c.connect();//connect the URL Connection

                if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {

                }

                if (isSDCardPresent()) {
                    destinationDirectory = new File(
                            Environment.getExternalStorageDirectory(),
                            directoryName); //Create Download Destination Directory on SD card
                } else
                    showToast("Oops!! There is no SD Card.", Toast.LENGTH_SHORT);

                //If File is not present create directory
                if (!destinationDirectory.exists()) {
                    // mkdirs also creates any missing parents, as directoryName can be a
                    // multi-level relative path.
                    destinationDirectory.mkdirs();
                }

                // An existing file with this name is reused; FileOutputStream truncates it on
                // open, so a new download overwrites rather than appends.
                outputFile = new File(destinationDirectory, downloadFileName);//Create Output file in the download directory

                if (!outputFile.exists()) {
                    outputFile.createNewFile();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);//Get OutputStream for NewFile Location


                InputStream is = c.getInputStream();//Get InputStream for connection

                // read may return fewer than 1024 bytes and returns -1 only at end of stream, so
                // each write uses len1. Example: a 2,500-byte body is written as 1024 + 1024 +
                // 452.
                byte[] buffer = new byte[1024];//Set buffer type
                int len1 = 0;//init length
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);//Write new file
                }

                //Close all connection after doing task
                fos.close();
                is.close();

            } catch (Exception e) {

                //Read exception if something went wrong
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
                // A failure partway through the copy leaves a partial file, and without this reset
                // onPostExecute would report it as complete.
                outputFile = null;
                showToast("Something went wrong, Try again.", Toast.LENGTH_LONG);

                // This notice is posted from the background thread; onPostExecute then sees the
                // null outputFile, posts the same notice again under the same id, replacing this
                // one, and resets pair state a second time.
                if (tempAudio == 0 && tempVideo == 0) {
                    builder.setContentText("Download failed.")
                            .setTicker("Download failed.")
                            .setContentTitle(downloadFileName)
                            .setSmallIcon(R.drawable.ic_stat_clicksave)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setProgress(0, 0, false)
                            .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                            .setOngoing(false)
                            .setAutoCancel(true);

                    manager.notify(NOTIF_ID, builder.build());
                } else {
                    Utills.tempVideoDownloadStatus = 0;
                    Utills.tempAudioDownloadStatus = 0;
                    Utills.tempAudioFilePath = "";
                    Utills.tempVideoFilePath = "";
                    Utills.mergedVideoFileName = "";

                    builder.setContentText("Download failed.")
                            .setTicker("Download failed.")
                            .setContentTitle(Utills.mergedVideoFileName + ".mp4")
                            .setSmallIcon(R.drawable.ic_stat_clicksave)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setProgress(0, 0, false)
                            .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                            .setOngoing(false)
                            .setAutoCancel(true);

                    manager.notify(Utills.mergedVideoNotificationID, builder.build());
                }
            }
            // The result travels in outputFile, not in the return value.
            return null;
        }
    }
}
