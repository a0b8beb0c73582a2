package com.rennelio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.rennelio.Dashboard;
import com.rennelio.Login;
import com.rennelio.R;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app under Robolectric (its host here) against the stand-ins loaded from the
 * data file in -Drennelio.data (stubs/sample.json by default): Login starts, signs in with
 * -Drennelio.user / -Drennelio.password (the sample's demo account by default), and the Profile
 * screen's figures are printed. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String data = new String(Files.readAllBytes(Paths.get(System.getProperty("rennelio.data", "stubs/sample.json"))), StandardCharsets.UTF_8);
        Stubs stubs = Stubs.start(data);
        try {
            Dashboard dashboard = signIn(System.getProperty("rennelio.user", "demo"), System.getProperty("rennelio.password", "demo123"));
            TextView storyHiders = dashboard.findViewById(R.id.storyHiders);
            TextView activeStories = dashboard.findViewById(R.id.activeStories);
            waitFor(() -> storyHiders.getText().length() > 0 && activeStories.getText().length() > 0);
            System.out.println("Profile");
            int[] ids = {R.id.fullname, R.id.followers, R.id.follows, R.id.rennelioFriends, R.id.whoLooked, R.id.whoILooked, R.id.storyHiders, R.id.activeStories};
            String[] labels = {"full name", "followers", "following", "friends on the app", "who looked at me", "who I looked at", "story hiders", "active stories"};
            for (int i = 0; i < ids.length; i++) {
                System.out.println("  " + labels[i] + ": " + ((TextView) dashboard.findViewById(ids[i])).getText());
            }
        } finally {
            stubs.stop();
        }
    }

    /**
     * Types the username and password into Login as a user does and returns the Dashboard it opens.
     */
    public static Dashboard signIn(String username, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        waitFor(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(Dashboard.class, next).setup().get();
    }

    /**
     * Runs the main looper until the condition holds; fails after 15 s.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 15 s");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
