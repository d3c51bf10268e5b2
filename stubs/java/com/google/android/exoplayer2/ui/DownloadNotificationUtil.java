// Stand-in for ExoPlayer's DownloadNotificationUtil, written from the app's calls.
package com.google.android.exoplayer2.ui;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.google.android.exoplayer2.offline.DownloadManager;

public final class DownloadNotificationUtil {
    private DownloadNotificationUtil() {}

    /**
     * Shows the mean progress of the download tasks.
     */
    public static Notification buildProgressNotification(Context context, int smallIcon, String channelId, PendingIntent contentIntent, String message, DownloadManager.TaskState[] taskStates) {
        float percentage = 0;
        int downloads = 0;
        // Every task counts whatever its state, and an unset percentage is summed as it stands;
        // ExoPlayer's version skips tasks neither started nor completed and leaves unknown
        // percentages out.
        for (DownloadManager.TaskState taskState : taskStates) {
            if (!taskState.action.isRemoveAction) {
                percentage += taskState.downloadPercentage;
                downloads++;
            }
        }
        return builder(context, smallIcon, channelId, contentIntent, message)
                .setProgress(100, downloads == 0 ? 0 : (int) (percentage / downloads), downloads == 0)
                .setOngoing(true)
                .build();
    }

    public static Notification buildDownloadCompletedNotification(Context context, int smallIcon, String channelId, PendingIntent contentIntent, String message) {
        return builder(context, smallIcon, channelId, contentIntent, message).setContentTitle("Download completed").build();
    }

    public static Notification buildDownloadFailedNotification(Context context, int smallIcon, String channelId, PendingIntent contentIntent, String message) {
        return builder(context, smallIcon, channelId, contentIntent, message).setContentTitle("Download failed").build();
    }

    private static Notification.Builder builder(Context context, int smallIcon, String channelId, PendingIntent contentIntent, String message) {
        return new Notification.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentIntent(contentIntent)
                .setContentText(message);
    }
}
