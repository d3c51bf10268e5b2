// Stand-in for ExoPlayer's DownloadService, written from the app's calls.
package com.google.android.exoplayer2.offline;

import java.util.ArrayList;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.exoplayer2.scheduler.PlatformScheduler;
import com.google.android.exoplayer2.util.Util;

/**
 * Hands the actions it is started with to getDownloadManager(), and passes the manager's reports
 * to onTaskStateChanged and getForegroundNotification (shown in the foreground when not null).
 * Stops itself when the manager is idle.
 */
public abstract class DownloadService extends Service {
    public static final long DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL = 500;

    private static final String KEY_DOWNLOAD_ACTION = "download_action";

    private final int mForegroundNotificationId;
    private final String mChannelId;
    private final int mChannelName;
    private DownloadManager mDownloadManager;
    private DownloadManager.Listener mListener;

    /**
     * The update interval is ignored, so the notification changes only when a task reports;
     * ExoPlayer's DownloadService also refreshes it on that interval.
     */
    protected DownloadService(int foregroundNotificationId, long foregroundNotificationUpdateInterval, String channelId, int channelName) {
        mForegroundNotificationId = foregroundNotificationId;
        mChannelId = channelId;
        mChannelName = channelName;
    }

    /**
     * Starts the service with an intent carrying the action.
     */
    public static void startWithAction(Context context, Class<? extends DownloadService> clazz, DownloadAction action, boolean foreground) {
        // The foreground flag is ignored and startService is always used; ExoPlayer's version
        // starts a foreground service on API 26 and later when the flag is set.
        context.startService(new Intent(context, clazz).putExtra(KEY_DOWNLOAD_ACTION, action));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Util.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(mChannelId, getString(mChannelName), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (mDownloadManager == null) {
            mDownloadManager = getDownloadManager();
            if (mDownloadManager == null) {
                return START_NOT_STICKY;
            }
            mListener = new DownloadManager.Listener() {
                @Override
                public void onInitialized(DownloadManager downloadManager) {}

                @Override
                public void onIdle(DownloadManager downloadManager) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }

                @Override
                public void onTaskStateChanged(DownloadManager downloadManager, DownloadManager.TaskState taskState) {
                    DownloadService.this.onTaskStateChanged(taskState);
                    // The foreground notification shows the downloads under way, not removals.
                    ArrayList<DownloadManager.TaskState> running = new ArrayList<>();
                    for (DownloadManager.TaskState state : downloadManager.getAllTaskStates()) {
                        if (state != null && !state.action.isRemoveAction && state.state == DownloadManager.TaskState.STATE_STARTED) {
                            running.add(state);
                        }
                    }
                    Notification notification = running.isEmpty() ? null
                            : getForegroundNotification(running.toArray(new DownloadManager.TaskState[0]));
                    if (notification != null) {
                        startForeground(mForegroundNotificationId, notification);
                    }
                }
            };
            mDownloadManager.addListener(mListener);
        }
        DownloadAction action = intent == null ? null : (DownloadAction) intent.getSerializableExtra(KEY_DOWNLOAD_ACTION);
        if (action != null) {
            mDownloadManager.handleAction(action);
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mDownloadManager != null) {
            mDownloadManager.removeListener(mListener);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    protected abstract DownloadManager getDownloadManager();

    /**
     * Nothing is scheduled by the stand-in; actions run while the service is started.
     */
    protected PlatformScheduler getScheduler() {
        return null;
    }

    protected Notification getForegroundNotification(DownloadManager.TaskState[] taskStates) {
        return null;
    }

    protected void onTaskStateChanged(DownloadManager.TaskState taskState) {}
}
