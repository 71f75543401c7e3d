/*
 * Holds storage paths, the notification channel id and static state shared by downloads, plus
 * helpers for connectivity, permissions, FFmpeg loading and file intents. The static status, path
 * and mergedVideoFileName fields hand data from the two DownloadTask halves of a pair to
 * mergeVideo, which combines the two files with FFmpeg into the videos directory and posts the
 * outcome on mergedVideoNotificationID. Each of mergeVideo's outcome handlers and catch blocks
 * resets the statuses to 0 and the paths to empty strings. openFile and shareFile wrap a
 * FileProvider content URI in a chooser used by notification actions.
 */
package com.dalritia.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.dalritia.R;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.File;

public class Utills {

    public static final String twitterBaseURL = "http://www.twitter.com";
    public static final String twitterGifsDirectory = "ClickSave/Twitter/GIFs";
    public static final String twitterImagesDirectory = "ClickSave/Twitter/Images";

    public static final String instagramBaseURL = "http://www.instagram.com";
    public static final String instagramImagesDirectory = "ClickSave/Instagram/Images";
    /**
     * Paths here are relative to the external storage root; mergeVideo writes its output into this
     * directory.
     */
    public static final String instagramVideosDirectory = "ClickSave/Instagram/Videos";
    /**
     * emptyDirectory deletes the files in this directory after a merge command ends and when a
     * merge cannot start.
     */
    public static final String instagramTempDirectory = "ClickSave/Instagram/Temp";

    /**
     * Used both to create the channel and by every builder in DownloadTask and mergeVideo; on API
     * 26+ a notification is only shown once a channel with this id exists.
     */
    public static String NOTIFICATION_CHANNEL_ID = "download_progress";

    /**
     * A DownloadTask half sets its status to 1 when its file is complete, and mergeVideo runs once
     * both are 1; any failure sets both back to 0.
     */
    public static int tempAudioDownloadStatus = 0;
    public static int tempVideoDownloadStatus = 0;

    public static String tempAudioFilePath = "";
    public static String tempVideoFilePath = "";
    /**
     * Base name without extension; mergeVideo and its notifications append ".mp4".
     */
    public static String mergedVideoFileName = "";

    /**
     * One id for all of a pair's notifications, so download failures and the merge outcome replace
     * each other instead of stacking.
     */
    public static int mergedVideoNotificationID = 0;

    // Permissions required by the app
    public static String[] PERMISSIONS = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.ACCESS_NETWORK_STATE, android.Manifest.permission.INTERNET};
    public static int PERMISSION_ALL = 1;

    /*--Check Internet Connection--*/
    public static boolean isConnectingToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network; that case and a
        // network that is not connected both toast and return false.
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            Toast.makeText(context, "No Internet Connection", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public static void initializeFFMpeg(Context context) {
        FFmpeg ffmpeg = FFmpeg.getInstance(context);
        try {
            // Loads the FFmpeg binary that mergeVideo's execute needs. Each callback is empty, so
            // only the two exceptions below produce a message.
            ffmpeg.loadBinary(new LoadBinaryResponseHandler() {

                @Override
                public void onStart() {
                }

                @Override
                public void onFailure() {
                }

                @Override
                public void onSuccess() {
                }

                @Override
                public void onFinish() {
                }
            });
        } catch (FFmpegNotSupportedException e) {
            Toast.makeText(context, "Your device does not support video downloading.", Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(context, "Something went wrong, Try again.", Toast.LENGTH_LONG).show();
        }
    }

    public static void emptyDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory(), instagramTempDirectory);
        // isDirectory is false for a missing path, so nothing is deleted then. Only direct
        // children are removed; File.delete fails on a non-empty subdirectory, so nested content
        // stays.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }
    }

    public static boolean isSDCardPresent() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    public static Intent openFile(Context context, File outputFile, String downloadFileName) {
        String mimeType = "";

        if (downloadFileName.contains(".jpg")) {
            mimeType = "image/*";
        } else {
            mimeType = "video/*";
        }

        Intent openFileIntent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the activity start from a notification's PendingIntent, and the grant flag
        // lets the chosen app read the content URI.
        openFileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The authority must match a FileProvider declared in the manifest, and the file must be
        // under one of its configured paths, or getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(context, "com.dalritia", outputFile);
        Intent chooser = Intent.createChooser(openFileIntent, "Open File With");
        openFileIntent.setDataAndType(uri, mimeType);

        return chooser;
    }

    public static Intent shareFile(Context context, File outputFile, String downloadFileName) {
        String mimeType = "";

        if (downloadFileName.contains(".jpg")) {
            mimeType = "image/*";
        } else {
            mimeType = "video/*";
        }

        // Creating intent for sharing file with other application like whatsapp etc.
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Uri uri = FileProvider.getUriForFile(context, "com.dalritia", outputFile);
        sharingIntent.setType(mimeType);
        // ACTION_SEND carries the file in EXTRA_STREAM instead of the data URI, and the chooser
        // asks for an app each time instead of using a default.
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Intent chooser = Intent.createChooser(sharingIntent, "Share File With");

        return chooser;
    }

    /**
     * Called from DownloadTask.onPostExecute on the main thread once both statuses are 1.
     * ffmpeg.execute runs the command in the background and returns at once, so completion is
     * handled in the callbacks.
     */
    public static void mergeVideo(Context context) {
        // A new builder per merge keeps the Open and Share actions added in onSuccess from piling
        // up across merges.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Utills.NOTIFICATION_CHANNEL_ID);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);

            File destinationDirectory = null;

            if (Utills.isSDCardPresent()) {
                destinationDirectory = new File(
                        Environment.getExternalStorageDirectory(),
                        Utills.instagramVideosDirectory); //Create Download Destination Directory on SD card
            } else
                Toast.makeText(context, "Oops!! There is no SD Card.", Toast.LENGTH_SHORT).show();

            //If File is not present create directory
            if (!destinationDirectory.exists()) {
                destinationDirectory.mkdirs();
            }

            // Example: mergedVideoFileName "clip" gives clip.mp4 in the videos directory, and -y
            // in the command overwrites an existing file.
            final File outputFile = new File(destinationDirectory, mergedVideoFileName + ".mp4");//Create Output file in the videos directory

            // The video file is input 0 and the audio file input 1; copying both codecs remuxes
            // without re-encoding, and -shortest ends the output when the shorter input runs out.
            String cmd[] = {"-i", tempVideoFilePath, "-i", tempAudioFilePath, "-y", "-vcodec", "copy", "-acodec", "copy", "-shortest", outputFile.getPath()};


            ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {
                }

                @Override
                public void onFailure(String message) {
                    // The paths and statuses are cleared first, but mergedVideoFileName is cleared
                    // only after the notification is built, so its title still shows the name.
                    tempVideoFilePath = "";
                    tempAudioFilePath = "";
                    tempAudioDownloadStatus = 0;
                    tempVideoDownloadStatus = 0;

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
                    mergedVideoFileName = "";

                    Toast.makeText(context, "Something went wrong, Try again.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onFinish() {
                    // Runs once the command has ended and deletes the files in the temp directory.
                    emptyDirectory();
                }

                @Override
                public void onSuccess(String message) {
                    PendingIntent openPendingIntent = null;
                    PendingIntent sharePendingIntent = null;

                    // mergedVideoFileName is read here and in the title below, so it is cleared
                    // only at the end of this handler.
                    Intent openFileIntent = openFile(context, outputFile, mergedVideoFileName + ".mp4");
                    if (openFileIntent != null) {
                        openPendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openFileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.setContentIntent(openPendingIntent);
                        builder.addAction(R.drawable.ic_open, "Open", openPendingIntent);
                    }

                    Intent sharingIntent = shareFile(context, outputFile, mergedVideoFileName + ".mp4");
                    if (sharingIntent != null) {
                        // Share uses the next request code so its PendingIntent stays distinct
                        // from Open's.
                        sharePendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis() + 1, sharingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        builder.addAction(R.drawable.ic_share, "Share", sharePendingIntent);
                    }

                    builder.setContentText("Download complete.")
                            .setTicker("Download complete.")
                            .setContentTitle(Utills.mergedVideoFileName + ".mp4")
                            .setSmallIcon(R.drawable.ic_stat_clicksave)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                            .setProgress(0, 0, false)
                            .setColor(context.getResources().getColor(R.color.colorPrimaryIns))
                            .setOngoing(false)
                            .setAutoCancel(true);

                    manager.notify(Utills.mergedVideoNotificationID, builder.build());

                    tempVideoFilePath = "";
                    tempAudioFilePath = "";
                    tempAudioDownloadStatus = 0;
                    tempVideoDownloadStatus = 0;
                    mergedVideoFileName = "";
                }
            });

        } catch (FFmpegCommandAlreadyRunningException e) {
            Utills.emptyDirectory();
            tempVideoFilePath = "";
            tempAudioFilePath = "";
            tempAudioDownloadStatus = 0;
            tempVideoDownloadStatus = 0;

            Toast.makeText(context, "Something went wrong, Try again.", Toast.LENGTH_LONG).show();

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
            mergedVideoFileName = "";
        } catch (Exception e) {
            Utills.emptyDirectory();
            tempVideoFilePath = "";
            tempAudioFilePath = "";
            tempAudioDownloadStatus = 0;
            tempVideoDownloadStatus = 0;

            Toast.makeText(context, "Something went wrong, Try again.", Toast.LENGTH_LONG).show();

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
            mergedVideoFileName = "";
        }
    }

    /**
     * Returns false at the first permission not granted. A null context or null array skips the
     * check and returns true, as does an empty array.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void createNotificationChannel(Context context, String description) {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Download Progress";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            assert notificationManager != null;
            notificationManager.createNotificationChannel(channel);
        }
    }
}
