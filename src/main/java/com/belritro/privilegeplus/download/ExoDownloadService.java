/*
 * Runs the foreground download service on ExoPlayer's DownloadService, using the DownloadManager
 * shared through ContentManager. Each time the foreground notification is built and each time a
 * task changes state, it broadcasts an ACTION_DOWNLOAD_UPDATE intent with the task's state,
 * percentage and URI. State changes also record the product state in DataManager (0 removed, 2
 * complete), post a per-task notification, and ask ContentManager to cancel failed or cancelled
 * downloads.
 */
package com.belritro.privilegeplus.download;

import android.app.Notification;
import android.content.Intent;
import android.util.Log;

import com.belritro.privilegeplus.Logger;
import com.belritro.privilegeplus.R;
import com.belritro.privilegeplus.managers.DataManager;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadService;
import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.ui.DownloadNotificationUtil;
import com.google.android.exoplayer2.util.NotificationUtil;
import com.google.android.exoplayer2.util.Util;

/**
 * A service for downloading. It broadcasts the state and progress of the download tasks.
 */
public class ExoDownloadService extends DownloadService
{
    /**
     * Action and extra keys used by the broadcasts this service sends.
     */
    public static final String ACTION_DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
    public static final String DOWNLOAD_PROGRESS_KEY = "DOWNLOAD_PROGRESS";
    public static final String DOWNLOAD_STATE_KEY = "DOWNLOAD_STATE";
    public static final String DOWNLOAD_URI = "DOWNLOAD_URI";
    public static final String DOWNLOAD_REMOVE = "DOWNLOAD_REMOVE";

    private static final String CHANNEL_ID = "download_channel";
    private static final String TAG = "ExoDownloadService";
    private static final int JOB_ID = 1;
    private static final int FOREGROUND_NOTIFICATION_ID = 1;


    public ExoDownloadService(){
        // The foreground notification id, the update interval, the channel and its name resource
        // are handed to the base class.
        super(FOREGROUND_NOTIFICATION_ID,
                DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
                CHANNEL_ID,
                R.string.exo_download_notification_channel_name);
        Logger.protectedLog(TAG, "Created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return ContentManager.getInstance().getDownloadManager();
    }

    @Override
    protected PlatformScheduler getScheduler(){
        // Lets the platform job scheduler restart the service under job id 1.
        return new PlatformScheduler(this, JOB_ID);
    }

    @Override
    protected Notification getForegroundNotification(DownloadManager.TaskState[] taskStates){
        // With no task state to report, a progress notification with an empty task list is shown
        // and nothing is broadcast.
        if (taskStates == null || taskStates.length == 0 || taskStates[0] == null)
            return DownloadNotificationUtil.buildProgressNotification(this, R.drawable.ic_launcher, CHANNEL_ID, null, null, new DownloadManager.TaskState[0]);

        Logger.protectedLog(TAG, "getForegroundNotification state - " + taskStates[0].state);
        Logger.protectedLog(TAG, "getForegroundNotification progress - " + taskStates[0].downloadPercentage);
        Logger.protectedLog(TAG, "getForegroundNotification bytes - " + taskStates[0].downloadedBytes);


        // Only the first task is broadcast, even when several are running.
        Intent updateIntent = new Intent(ACTION_DOWNLOAD_UPDATE);
        updateIntent.putExtra(DOWNLOAD_STATE_KEY, taskStates[0].state);
        updateIntent.putExtra(DOWNLOAD_PROGRESS_KEY, taskStates[0].downloadPercentage);
        updateIntent.putExtra(DOWNLOAD_URI,taskStates[0].action.uri.toString());
        sendBroadcast(updateIntent);


        // The first task's action data, decoded with the platform charset, is used as the
        // notification message.
        return DownloadNotificationUtil.buildProgressNotification(this, R.drawable.ic_launcher, CHANNEL_ID, null, new String(taskStates[0].action.data), taskStates);
    }


    @Override
    protected void onTaskStateChanged(DownloadManager.TaskState taskState)
    {
        Logger.protectedError(TAG,"onTaskStateChanged - "+ taskState.state);

        if (taskState.error != null)
        {
            Logger.protectedError(TAG,"error - "+ taskState.error.getMessage());
            taskState.error.printStackTrace();
        }

        Intent updateIntent = new Intent(ACTION_DOWNLOAD_UPDATE);
        updateIntent.putExtra(DOWNLOAD_STATE_KEY, taskState.state);
        updateIntent.putExtra(DOWNLOAD_PROGRESS_KEY, taskState.downloadPercentage);
        updateIntent.putExtra(DOWNLOAD_URI,taskState.action.uri.toString());

        // A removal clears the task's notification, marks the product as not downloaded, and
        // broadcasts with DOWNLOAD_REMOVE set, skipping the completion and failure handling below.
        if (taskState.action.isRemoveAction)
        {
            Log.e(TAG,"onTaskStateChanged - isRemoveAction");

            // Per-task ids are taskId + 2, so task 0 gets id 2 and never collides with the
            // foreground id of 1.
            NotificationUtil.setNotification(this, taskState.taskId + 2, null);

            // 0: not downloaded
            DataManager.updateProductState(taskState.action.uri.toString(), 0,this);

            updateIntent.putExtra(DOWNLOAD_REMOVE,true);
            sendBroadcast(updateIntent);
            return;
        }

        Notification notification = null;

        if (taskState.state == DownloadManager.TaskState.STATE_COMPLETED) {

            notification =
                    DownloadNotificationUtil.buildDownloadCompletedNotification(
                            this,
                            R.drawable.ic_launcher,
                            CHANNEL_ID,
                            null,
                            Util.fromUtf8Bytes(taskState.action.data));

            // 2: download complete
            DataManager.updateProductState(taskState.action.uri.toString(), 2,this);

        } else if (taskState.state == DownloadManager.TaskState.STATE_FAILED || taskState.state == DownloadManager.TaskState.STATE_CANCELED) {
            notification =
                    DownloadNotificationUtil.buildDownloadFailedNotification(
                            this,
                            R.drawable.ic_launcher,
                            CHANNEL_ID,
                            null,
                            Util.fromUtf8Bytes(taskState.action.data));

            // A failed or cancelled task is also handed to ContentManager, keyed by its URI and
            // action data.
            ContentManager.getInstance().cancelDownload(this,taskState.action.uri.toString(),taskState.action.data);
        }
        // States other than completed or failed/cancelled pass a null notification here.
        NotificationUtil.setNotification(this, taskState.taskId + 2, notification);

        sendBroadcast(updateIntent);

    }

}
