package com.belritro.privilegeplus;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.belritro.privilegeplus.fragments.LoginFragment;
import com.belritro.privilegeplus.fragments.SplashFragment;
import com.belritro.privilegeplus.fragments.WelcomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app from PMMainActivity, its launcher, with Robolectric as the Android host
 * and the stand-in backend from stubs/server. The splash chain runs its requests until it opens
 * the screen it chooses, which is saved as target/start.png.
 * With -Dstart.email and -Dstart.password the user then signs in on the Login screen, and the app
 * is launched again on the stored session; that screen is saved as target/start-session.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        PMMainActivity activity = AppHarness.launch().get();
        Fragment shown = show(activity, "target/start.png");

        String email = System.getProperty("start.email");
        if (email != null && shown instanceof WelcomeFragment) {
            AppHarness.click(shown.getView(), R.id.log_in_button);
            View login = AppHarness.waitForScreen(activity, LoginFragment.class, 5000).getView();
            AppHarness.type(login, R.id.email_edit_text, email);
            AppHarness.type(login, R.id.pass_edit_text, System.getProperty("start.password", ""));
            AppHarness.click(login, R.id.log_in_button);
            AppHarness.waitFor(() -> !(AppHarness.screen(activity) instanceof LoginFragment), 20000);
            activity.finish();
            show(AppHarness.launch().get(), "target/start-session.png");
        }
    }

    private static Fragment show(PMMainActivity activity, String file) throws Exception {
        AppHarness.waitFor(() -> AppHarness.screen(activity) != null
                && !(AppHarness.screen(activity) instanceof SplashFragment), 30000);
        AppHarness.waitFor(() -> false, 1500);
        Fragment shown = AppHarness.screen(activity);
        View v = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("Start: PMMainActivity shows " + shown.getClass().getSimpleName() + ", saved " + file);
        return shown;
    }
}
