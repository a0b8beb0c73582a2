package com.rennelio;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.rennelio.services.BackendService;
import com.rennelio.stubs.Start;
import com.rennelio.stubs.Stubs;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shared helper: the stand-ins with the tests' data, sign-in, and a bounded wait. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Stubs stubs;
    protected Dashboard dashboard;

    @Before
    public void startStubs() throws Exception {
        stubs = Stubs.start(new String(Files.readAllBytes(Paths.get("src/test/resources/data.json")), StandardCharsets.UTF_8));
    }

    @After
    public void stopStubs() throws Exception {
        // Robolectric quits the loopers a test made, Picasso's dispatcher among them: the next test
        // needs a new Picasso, which Dashboard then sets.
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        if (BackendService.socket != null) {
            BackendService.socket.close();
        }
        if (BackendService.queue != null) {
            BackendService.queue.stop();
        }
        BackendService.socket = null;
        BackendService.queue = null;
        BackendService.user = null;
        stubs.stop();
    }

    /** Signs in through Login as a user does; the Dashboard shows Profile. */
    protected Dashboard signIn(String username) {
        dashboard = Start.signIn(username, "pw");
        return dashboard;
    }

    protected static void waitFor(BooleanSupplier condition) {
        Start.waitFor(condition);
    }

    /** Runs the main looper for a while, so that answers under way arrive. */
    protected static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** The screen the navigation host shows now. */
    protected Fragment screen() {
        NavHostFragment host = (NavHostFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.navigation_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }
}
