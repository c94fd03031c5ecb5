/*
 * Downloads a new APK in the background and offers it for install, starting from a confirmation
 * dialog. promptUpdate shows the dialog and, on confirm, starts this service with the URL and
 * other extras. onStartCommand reads the URL and runs one DownloadUpdateTask per start id. The
 * task creates the target file in the shared Download folder and streams the response into it,
 * posting progress notifications. It then checks that the archive has this app's package name and
 * signing certificates. Last, it replaces the progress notification with a success notification
 * that opens the installer, or with a failure notification, and stops the service for its start
 * id.
 */
package com.quarevia.mobiletoken.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.quarevia.mobiletoken.R;
import com.quarevia.mobiletoken.helper.LogHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateService extends Service {

    /**
     * Used as both the connect timeout and the read timeout of the download connection, in
     * milliseconds, so 20 seconds each.
     */
    private static final int TIMEOUT = 20 * 1000;// 超时

    /**
     * The context must be able to show a dialog, such as an Activity. The extras are keyed by
     * plain strings, and onStartCommand reads back only "downloadUrl".
     */
    public static void promptUpdate(final Context context, final String downloadUrl, final Class<?> intentActivity, final int appNameResId,final int appIconResId){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_app_update)
                .setMessage(R.string.msg_alert_new_version_found)
                .setPositiveButton(R.string.btn_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        String appName = context.getResources().getString(appNameResId);
                        Intent service = new Intent(context, AppUpdateService.class);
                        service.putExtra("appName",appName );
                        service.putExtra("appIconResId",appIconResId );
                        service.putExtra("downloadUrl",downloadUrl );
                        service.putExtra("intentActivity",intentActivity );
                        context.startService(service);
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * Each start command launches its own task and hands it the startId. The task stops only that
     * start, so a newer start still downloading keeps the service alive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String downloadUrl = intent.getStringExtra("downloadUrl");
        DownloadUpdateTask downloadUpdateTask = new DownloadUpdateTask(this,
                downloadUrl, startId);
        downloadUpdateTask.execute();

        // Not sticky: a restart after the process is killed would bring no intent to read, and
        // the task stops the service when it is done.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * doInBackground does the file and network work, while onPreExecute, onProgressUpdate and
     * onPostExecute post notifications on the main thread. The service is held through a
     * SoftReference, so each step that needs it checks for null and skips its work when the
     * reference has been cleared.
     */
    private static class DownloadUpdateTask extends AsyncTask<Integer, Integer, Bundle> {

        /**
         * Every state of the download shares NOTIFY_ID, so each notify call replaces the previous
         * notification in place instead of stacking a new one.
         */
        private static final String CHANNEL_ID = "222222";
        private static final String CHANNEL_NAME = "com.quarevia.mobiletoken";
        private static final String CHANNEL_DESCRIPTION = "update app channel";

        private static final int NOTIFY_ID = 611783;
        private final String KEY_RESULT = "result";
        private final String KEY_ERROR_MESSAGE = "errorMsg";

        private SoftReference<Context> mContextSoftReference;
        /**
         * doInBackground sets this and notifyDownloadSuccess reads it later on the main thread.
         * AsyncTask runs onPostExecute after doInBackground returns, so the install intent sees
         * the file.
         */
        private File mUpdateFile = null;
        /**
         * Taken from app_name in the constructor, so the target path is Download/<app name>.apk
         * and every update writes to the same file.
         */
        private String mStoreFileName = "";
        private String mDownloadUrl = "";
        private final int mStartId;

        DownloadUpdateTask(Context context, String downloadUrl, int startId) {
            mContextSoftReference = new SoftReference<>(context);
            mStoreFileName = context.getString(R.string.app_name);
            mDownloadUrl = downloadUrl;
            mStartId = startId;
        }

        @Override
        protected void onPreExecute() {
            // Posts 0% before any network work starts, so the notification appears at once.
            notifyProgressNotification(0);
        }

        @Override
        protected Bundle doInBackground(Integer... integers) {
            // The result starts as false and only becomes true after a positive byte count and a
            // passing signature check.
            Bundle result = new Bundle();
            result.putBoolean(KEY_RESULT, false);
            result.putString(KEY_ERROR_MESSAGE, "");
            try {
                mUpdateFile = createFile(mStoreFileName);
            } catch (IOException e) {
                e.printStackTrace();
                result.putBoolean(KEY_RESULT, false);
                Context context = mContextSoftReference.get();
                if (context != null) {
                    result.putString(KEY_ERROR_MESSAGE,e.getLocalizedMessage());
                }
            }
            // When no file could be created, the download is skipped and the false result goes
            // straight to onPostExecute.
            if (mUpdateFile != null) {
                try {
                    long byteSize = this.downloadUpdateFile(mDownloadUrl, mUpdateFile);
                    // An empty body counts as failure and ends up in the same catch as network
                    // errors, with the same false result.
                    if (byteSize <= 0) {
                        throw new IOException("download file size <= 0");
                    } else {
                        Context context = mContextSoftReference.get();
                        // A cleared context also counts as a mismatch, because the check needs the
                        // PackageManager.
                        if (context == null || !hasMatchingSignature(context, mUpdateFile)) {
                            throw new IOException("downloaded package signature does not match");
                        }
                        result.putBoolean(KEY_RESULT, true);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    result.putBoolean(KEY_RESULT, false);
                    result.putString(KEY_ERROR_MESSAGE,e.getLocalizedMessage());

                }
            }
            return result;
        }

        /**
         * Accepts the archive only if it parses, declares this app's package name and carries
         * exactly the same set of signing certificates as the installed app. Comparing as sets
         * ignores order: installed {A} against archive {A} passes, while archive {B} or {A, B}
         * fails.
         */
        private boolean hasMatchingSignature(Context context, File apkFile) {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            try {
                PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return installedInfo.signatures != null
                        && new HashSet<>(Arrays.asList(installedInfo.signatures))
                        .equals(new HashSet<>(Arrays.asList(archiveInfo.signatures)));
            } catch (PackageManager.NameNotFoundException e) {
                // If this app's own package cannot be looked up, the archive is rejected rather
                // than accepted.
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... integers) {
            LogHelper.d("onProgressUpdate:" + integers[0]);
            // publishProgress is always called with one value, so only the first element is read.
            notifyProgressNotification(integers[0].intValue());
        }

        @Override
        protected void onPostExecute(Bundle result) {
            boolean success = result.getBoolean(KEY_RESULT, false);
            LogHelper.d("onPostExecute:" + success);
            if (success) {
                notifyDownloadSuccess();
            } else {
                notifyDownloadFailed();
            }
            // stopSelf with this start id ends the service only if no newer start command has come
            // in since this one.
            Context context = mContextSoftReference.get();
            if (context instanceof Service) {
                ((Service) context).stopSelf(mStartId);
            }
        }

        private void notifyDownloadSuccess() {
            Context context = mContextSoftReference.get();
            if (context == null) {
                return;
            }
            // Before Android 7 a file URI goes straight to the installer. From 7 on, a file URI in
            // an intent is rejected, so a FileProvider content URI with a read grant is used; its
            // authority must match the provider the app declares.
            Intent installApkIntent = new Intent(Intent.ACTION_VIEW);
            // 用于提示用户已经下载完毕，提示用户安装
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                installApkIntent.setDataAndType(Uri.fromFile(mUpdateFile), "application/vnd.android.package-archive");
                installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                Uri apkUri = FileProvider.getUriForFile(context.getApplicationContext(), "com.quarevia.mobiletoken.fileprovider", mUpdateFile);
                installApkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installApkIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                installApkIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            }

            // The notification is not ongoing and is auto-cancelled, so tapping it opens the
            // installer and removes it.
            notifyNotification(context.getString(R.string.msg_alert_update_download_completed), false, 0, installApkIntent, true);
        }

        private void notifyDownloadFailed() {
            Context context = mContextSoftReference.get();
            if (context == null) {
                return;
            }
            // Without an intent, tapping the failure notice only dismisses it.
            notifyNotification(context.getString(R.string.msg_error_download_apk_fail), false, 0, null, true);
        }

        private void notifyProgressNotification(Integer progress) {
            // Progress notices are ongoing so they can't be swiped away during the download. For
            // example, 35 gives the text " 35 %" and a bar at 35 of 100.
            notifyNotification(" " + progress+" %", true, progress, null, true);
        }

        /**
         * Builds one notification for the running API level and posts it under NOTIFY_ID.
         * FLAG_UPDATE_CURRENT means an equal PendingIntent that already exists takes the latest
         * intent's extras.
         */
        private void notifyNotification(String contentText, boolean isOngoing, Integer progress, Intent intent, boolean autoCancel) {
            Context context = mContextSoftReference.get();
            if (context == null) {
                return;
            }
            //创建Notification
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent pendingIntent = null;
            if (intent != null) {
                pendingIntent  = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }
            Notification notify;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                notify = new Notification();
                notify.icon = android.R.drawable.stat_sys_download_done;
                notify.flags |= Notification.FLAG_AUTO_CANCEL;
            } else if (Build.VERSION.SDK_INT<= Build.VERSION_CODES.LOLLIPOP_MR1){
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle(context.getString(R.string.app_name))
                        .setContentText(contentText)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(autoCancel)
                        .setContentIntent(pendingIntent);
                if (isOngoing){
                    builder.setProgress(100,progress,false);
                }
                notify = builder.build();
            }
                else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

                builder.setContentTitle(context.getString(R.string.app_name))
                        .setContentText(contentText)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setWhen(System.currentTimeMillis())
                        .setAutoCancel(autoCancel)
                        .setContentIntent(pendingIntent);
                if (isOngoing) {
                    builder.setProgress(100, progress, false);
                }
                notify = builder.build();
            } else {
                // From Android 8 every notification needs a channel. Creating a channel that
                // already exists leaves its importance and alerts as they were, so this can run on
                // every progress update.
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationChannel.setShowBadge(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setContentTitle(context.getString(R.string.app_name))
                        .setContentText(contentText)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setAutoCancel(autoCancel)
                        .setContentIntent(pendingIntent);
                if (isOngoing) {
                    builder.setProgress(100, progress, false);
                }
                notify = builder.build();
            }
            //发起Notification
            mNotificationManager.notify(NOTIFY_ID, notify);
        }

        //下载更新文件
        private long downloadUpdateFile(String downloadUrl, File file) throws IOException {
            // Streams the body into the file in 1 KB chunks and returns the number of bytes
            // written. Any exception, including a status other than 200, comes out as a bare
            // IOException, and both streams are closed in finally either way.
            HttpURLConnection conn;
            InputStream inputStream = null;
            OutputStream os = null;
            long totalSize = 0;
            try {
                URL url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(TIMEOUT);
                conn.setReadTimeout(TIMEOUT);
                // The length comes from the response headers and is the divisor for the progress
                // percentage below.
                int fileSize = conn.getContentLength();

                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = conn.getInputStream();
                    // Opening with false truncates any earlier download at the same path before
                    // writing.
                    os = new FileOutputStream(file, false);
                    byte buffer[] = new byte[1024];
                    int readLength = 0;
                    int oldProgress = 0;
                    while ((readLength = inputStream.read(buffer)) != -1) {
                        os.write(buffer, 0, readLength);
                        totalSize += readLength;
                        // Progress moves in 5-point steps and at most one step per chunk. The
                        // first chunk publishes 5, and later chunks add 5 once the real percentage
                        // is at least 5 above the last value. Example: with fileSize 1000 and 100
                        // bytes read, 100*100/1000 - 5 = 5 >= 5, so 10 is published.
                        if (oldProgress == 0 || totalSize * 100 / fileSize - 5 >= oldProgress) {
                            oldProgress += 5;
                            publishProgress(oldProgress);
                        }
                    }
                    conn.disconnect();
                } else {
                    throw new IOException();
                }
            } catch (Exception e) {
                throw new IOException();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (os != null) {
                    os.close();
                }
            }
            return totalSize;
        }

        /**
         * Places the APK on primary external storage under Download and creates the folder and an
         * empty file when they are missing. A medium that is not mounted throws, so doInBackground
         * reports failure.
         */
        public File createFile(String storeFilename) throws IOException {
            String state = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(state)) {
                throw new IOException();
            }
            File storeDir = new File(Environment.getExternalStorageDirectory()+"/Download");
            File apkFile = new File(storeDir + "/" + storeFilename + ".apk");
            if (!storeDir.exists()) {
                storeDir.mkdirs();
            }
            if (!apkFile.exists()) {
                apkFile.createNewFile();
            }
            return apkFile;
        }
    }
}
