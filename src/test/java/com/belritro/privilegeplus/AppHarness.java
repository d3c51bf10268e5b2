package com.belritro.privilegeplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Fragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.belritro.privilegeplus.managers.ContentLevelManager;
import com.belritro.privilegeplus.managers.DataManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Joins PMMainActivity to the stand-in backend as the app is joined to its host: the server's
 * address goes in the privilegeplus.server property, the user grants the permissions the app asks
 * for, the activity is launched and the services it starts are run. The app's requests run on real threads, so waiting idles the
 * main looper until a condition holds.
 */
public final class AppHarness {

    private static StubServer sServer;
    private static final List<ActivityController<PMMainActivity>> sLaunched = new ArrayList<>();

    private AppHarness() {
    }

    /**
     * A new stand-in backend with its seed state, which the app's requests go to from now on. The
     * app's stored state lives in files that Robolectric resets per test, but DataManager keeps
     * some of it in statics that outlive a test: those are cleared too, so they are read again
     * from the files.
     */
    public static StubServer startServer() throws Exception {
        clearAppStatics();
        if (sServer != null) {
            sServer.stop();
        }
        sServer = StubServer.start(0);
        System.setProperty("privilegeplus.server", sServer.getBaseUrl());
        return sServer;
    }

    /** What a new process of the app would not have in memory. */
    public static void clearAppStatics() throws Exception {
        for (String name : new String[] {"sKey", "sMasterApiKey", "sNonce", "sSession"}) {
            Field f = DataManager.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field level = ContentLevelManager.class.getDeclaredField("sUserLevel");
        level.setAccessible(true);
        level.set(null, -1);
        DataManager.sCollectionList = new ArrayList<>();
        DataManager.sRedeemableList = new ArrayList<>();
        DataManager.sExtraList = new ArrayList<>();
    }

    public static StubServer server() throws Exception {
        return sServer != null ? sServer : startServer();
    }

    public static ActivityController<PMMainActivity> launch() throws Exception {
        server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<PMMainActivity> controller = Robolectric.buildActivity(PMMainActivity.class).setup();
        sLaunched.add(controller);
        // Robolectric only records a started service; Android runs it. The services the app
        // started at launch (the push registration) are run here, as the device would.
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
        return controller;
    }

    /**
     * Closes every activity launched in the test. The app's requests outlive an activity and would
     * answer the next test's, so the backend setting points at a closed port while they drain.
     */
    public static void closeApp() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("privilegeplus.server", "http://127.0.0.1:" + closed.getLocalPort() + "/");
        }
        for (ActivityController<PMMainActivity> controller : sLaunched) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // A screen left half set up by its test may fail in its own teardown; the test
                // has ended, and only the activity's end matters here.
            }
        }
        sLaunched.clear();
        waitFor(() -> false, 300);
        System.setProperty("privilegeplus.server", server().getBaseUrl());
    }

    /** Idles the main looper until the condition holds; false after the timeout. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** The fragment shown in the activity's container. */
    public static Fragment screen(PMMainActivity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Waits until the container shows a fragment of the given class, and returns it. */
    public static <T> T waitForScreen(PMMainActivity activity, Class<T> type, long timeoutMs) {
        waitFor(() -> type.isInstance(screen(activity)), timeoutMs);
        Fragment f = screen(activity);
        if (!type.isInstance(f)) {
            throw new AssertionError("expected " + type.getSimpleName() + " but shows "
                    + (f == null ? "nothing" : f.getClass().getSimpleName()));
        }
        return type.cast(f);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
