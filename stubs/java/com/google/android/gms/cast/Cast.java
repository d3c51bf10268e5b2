// Stand-in for com.google.android.gms.cast.Cast (Google Cast). A plain stand-in: no cast device is
// reached. Launching always succeeds, sent messages are kept, the volume is a number kept here,
// and results come back in posts on the main looper.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    public static final Api<CastOptions> API = new Api<>();

    /**
     * Called as Cast.CastApi.m(..). The state is per process: the stand-in has one device.
     */
    public static final class CastApi {
        private static final Map<String, MessageReceivedCallback> sCallbacks = new HashMap<>();
        private static final List<String> sSentMessages = new ArrayList<>();
        private static double sVolume = 0.5;
        private static String sSessionId = null;

        /**
         * The relaunch flag is ignored and a session that is already running is reused, while the
         * library restarts the receiver app when the flag is true; launching also never fails
         * here, though in the library it can.
         */
        public static synchronized PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning) {
            if (sSessionId == null) {
                sSessionId = "session-" + applicationId + "-" + System.currentTimeMillis();
            }
            return new PendingResult<>(new ApplicationConnectionResult(new Status(0), sSessionId));
        }

        public static synchronized PendingResult<Status> stopApplication(GoogleApiClient client, String sessionId) {
            sSessionId = null;
            return new PendingResult<>(new Status(0));
        }

        public static synchronized String getApplicationStatus(GoogleApiClient client) {
            return sSessionId == null ? "" : "running";
        }

        /**
         * Messages are only recorded: nothing reaches a receiver, and no registered
         * MessageReceivedCallback is ever called.
         */
        public static synchronized PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            sSentMessages.add(message);
            return new PendingResult<>(new Status(0));
        }

        /**
         * Stand-in only (not in the library): the messages sent so far, for tests.
         */
        public static synchronized List<String> getSentMessages() {
            return new ArrayList<>(sSentMessages);
        }

        public static synchronized void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) {
            sCallbacks.put(namespace, callbacks);
        }

        public static synchronized void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            sCallbacks.remove(namespace);
        }

        public static synchronized double getVolume(GoogleApiClient client) {
            return sVolume;
        }

        /**
         * Any value is stored, with no range check, and no Listener.onVolumeChanged call follows;
         * the library rejects volumes outside 0 to 1.
         */
        public static synchronized void setVolume(GoogleApiClient client, double volume) {
            sVolume = volume;
        }
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    public static final class ApplicationConnectionResult {
        private final Status mStatus;
        private final String mSessionId;

        ApplicationConnectionResult(Status status, String sessionId) {
            mStatus = status;
            mSessionId = sessionId;
        }

        public Status getStatus() {
            return mStatus;
        }

        public String getSessionId() {
            return mSessionId;
        }
    }

    public static class Listener {
        public void onVolumeChanged() {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onActiveInputStateChanged(int activeInputState) {
        }

        public void onStandbyStateChanged(int standbyState) {
        }

        public void onApplicationStatusChanged() {
        }
    }

    public static final class CastOptions {
        private CastOptions() {
        }

        public static Builder builder(CastDevice castDevice, Listener castListener) {
            return new Builder();
        }

        public static final class Builder {
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions();
            }
        }
    }
}
