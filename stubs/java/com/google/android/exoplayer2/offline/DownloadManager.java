// Stand-in for ExoPlayer's DownloadManager, written from the app's calls.
package com.google.android.exoplayer2.offline;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.cache.Cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs download and remove actions one at a time on a background thread. A download fetches
 * the URI into the cache, and for DASH also the media files of the chosen representations; a
 * remove deletes those files. Actions not yet finished are kept in the action file and run again
 * when the next manager is built. Listeners are called on the main looper.
 */
public final class DownloadManager {
    /**
     * Nothing here reads maxSimultaneousDownloads, minRetryCount or the deserializers; the
     * single-thread executor below stands in for ExoPlayer's parallel, retrying queue.
     */
    private static final String TAG = "DownloadManager";

    private final DownloaderConstructorHelper mHelper;
    private final File mActionFile;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final List<Task> mTasks = new ArrayList<>();
    private int mNextTaskId;

    /**
     * Actions run in order, one at a time, whatever maxSimultaneousDownloads says; failures are
     * not retried.
     */
    public DownloadManager(DownloaderConstructorHelper constructorHelper, int maxSimultaneousDownloads, int minRetryCount, File actionFile, DownloadAction.Deserializer... deserializers) {
        mHelper = constructorHelper;
        mActionFile = actionFile;
        List<DownloadAction> actions = new ArrayList<>();
        if (actionFile.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(actionFile))) {
                for (Object action : (List<?>) in.readObject()) {
                    actions.add((DownloadAction) action);
                }
            } catch (Exception e) {
                Log.w(TAG, "Action file not read", e);
            }
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onInitialized(DownloadManager.this);
                }
            }
        });
        for (DownloadAction action : actions) {
            handleAction(action);
        }
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * The tasks not yet finished, as last reported (a finished task is dropped after its last
     * report).
     */
    public synchronized TaskState[] getAllTaskStates() {
        TaskState[] states = new TaskState[mTasks.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = mTasks.get(i).mReportedState;
        }
        return states;
    }

    /**
     * Queues the action. An action like one already queued or running is dropped; a remove
     * cancels the downloads of the same URI.
     */
    synchronized void handleAction(DownloadAction action) {
        for (Task task : mTasks) {
            if (!task.mCanceled && task.mAction.uri.equals(action.uri)) {
                if (task.mAction.isRemoveAction == action.isRemoveAction) {
                    return;
                }
                if (action.isRemoveAction) {
                    task.mCanceled = true;
                }
            }
        }
        Task task = new Task(mNextTaskId++, action);
        mTasks.add(task);
        saveActions();
        mExecutor.execute(task);
    }

    private void saveActions() {
        ArrayList<DownloadAction> actions = new ArrayList<>();
        for (Task task : mTasks) {
            if (!task.mCanceled) {
                actions.add(task.mAction);
            }
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mActionFile))) {
            out.writeObject(actions);
        } catch (IOException e) {
            Log.w(TAG, "Action file not written", e);
        }
    }

    private void report(final Task task, final boolean finished) {
        final TaskState state = task.getState();
        final Runnable last = new Runnable() {
            @Override
            public void run() {
                report(state, task, finished);
            }
        };
        // A task's end is reported after what its earlier reports set going on the main thread
        // (the broadcasts of its progress), as a download's end comes after its progress.
        mHandler.post(finished ? new Runnable() {
            @Override
            public void run() {
                mHandler.post(last);
            }
        } : last);
    }

    private void report(TaskState state, Task task, boolean finished) {
        task.mReportedState = state;
        for (Listener listener : mListeners) {
            listener.onTaskStateChanged(DownloadManager.this, state);
        }
        if (finished) {
            boolean idle;
            synchronized (DownloadManager.this) {
                mTasks.remove(task);
                saveActions();
                idle = mTasks.isEmpty();
            }
            if (idle) {
                for (Listener listener : mListeners) {
                    listener.onIdle(DownloadManager.this);
                }
            }
        }
    }

    private final class Task implements Runnable {
        final int mId;
        final DownloadAction mAction;
        volatile boolean mCanceled;
        volatile int mState = TaskState.STATE_QUEUED;
        volatile float mPercentage;
        volatile long mBytes;
        volatile Throwable mError;
        volatile TaskState mReportedState;

        Task(int id, DownloadAction action) {
            mId = id;
            mAction = action;
            mReportedState = getState();
        }

        TaskState getState() {
            return new TaskState(mId, mAction, mState, mPercentage, mBytes, mError);
        }

        @Override
        public void run() {
            mState = TaskState.STATE_STARTED;
            report(this, false);
            try {
                if (mAction.isRemoveAction) {
                    mHelper.mCache.remove(mAction.uri.toString());
                } else {
                    download();
                }
                mState = mCanceled ? TaskState.STATE_CANCELED : TaskState.STATE_COMPLETED;
                mPercentage = mCanceled ? mPercentage : 100;
            } catch (Exception e) {
                Log.w(TAG, "Task " + mId + " failed", e);
                mError = e;
                mState = TaskState.STATE_FAILED;
            }
            report(this, true);
        }

        private void download() throws IOException {
            Cache cache = mHelper.mCache;
            HttpDataSource dataSource = mHelper.mFactory.createDataSource();
            String group = mAction.uri.toString();
            List<String> urls = new ArrayList<>();
            urls.add(group);
            // Each file is read whole into memory and written to the cache in one step, and a
            // cancel only takes effect between files; ExoPlayer's downloaders instead stream into
            // the cache and resume from data already cached.
            for (int i = 0; i < urls.size() && !mCanceled; i++) {
                byte[] data = dataSource.read(Uri.parse(urls.get(i)));
                Files.write(cache.file(group, urls.get(i)).toPath(), data);
                if (i == 0 && "dash".equals(mAction.mType)) {
                    urls.addAll(mediaUrls(data));
                }
                mBytes += data.length;
                float percentage = 100f * (i + 1) / urls.size();
                if ((int) percentage != (int) mPercentage) {
                    mPercentage = percentage;
                    report(this, false);
                }
            }
        }

        /**
         * The media files of the chosen representations, in key order; all when no key is given.
         */
        private List<String> mediaUrls(byte[] manifestData) throws IOException {
            DashManifest manifest = new DashManifestParser().parse(mAction.uri, manifestData);
            List<String> urls = new ArrayList<>();
            for (int p = 0; p < manifest.getPeriodCount() && mAction.mKeys.isEmpty(); p++) {
                for (List<String> representationUrls : manifest.getPeriod(p).mMediaUrls.values()) {
                    urls.addAll(representationUrls);
                }
            }
            for (TrackKey key : mAction.mKeys) {
                Period period = manifest.getPeriod(key.periodIndex);
                urls.addAll(period.mMediaUrls.get(period.mTrackGroups.get(key.groupIndex).getFormat(key.trackIndex)));
            }
            return urls;
        }
    }

    public interface Listener {
        void onInitialized(DownloadManager downloadManager);

        void onIdle(DownloadManager downloadManager);

        void onTaskStateChanged(DownloadManager downloadManager, TaskState taskState);
    }

    /**
     * A task's state at one report. downloadPercentage runs from 0 to 100.
     */
    public static final class TaskState {
        public static final int STATE_QUEUED = 0;
        public static final int STATE_STARTED = 1;
        public static final int STATE_COMPLETED = 2;
        public static final int STATE_CANCELED = 3;
        public static final int STATE_FAILED = 4;

        public final int taskId;
        public final DownloadAction action;
        public final int state;
        public final float downloadPercentage;
        public final long downloadedBytes;
        public final Throwable error;

        private TaskState(int taskId, DownloadAction action, int state, float downloadPercentage, long downloadedBytes, Throwable error) {
            this.taskId = taskId;
            this.action = action;
            this.state = state;
            this.downloadPercentage = downloadPercentage;
            this.downloadedBytes = downloadedBytes;
            this.error = error;
        }
    }
}
