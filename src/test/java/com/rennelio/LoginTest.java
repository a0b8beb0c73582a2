/*
 * Drives the Login activity under Robolectric against the test backend. A full sign-in stores the
 * backend's token in the default shared preferences and lands on Profile. A token that is already
 * saved sends Login straight to Dashboard and finishes Login. Form errors show toasts. The two
 * failure tests also check that no token ends up anywhere: on the backend for a blank field, and
 * in preferences for a wrong password.
 */
package com.rennelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.rennelio.menu.Profile;
import com.rennelio.services.BackendService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void signInSavesTokenAndOpensProfile() {
        signIn("ann");
        // The stored value must be exactly the token the backend issued for ann.
        assertEquals(stubs.backend.token("ann"), PreferenceManager.getDefaultSharedPreferences(dashboard).getString("token", null));
        // "11" is ann's id in data.json.
        assertEquals("11", BackendService.user.getId());
        assertTrue(screen() instanceof Profile);
    }

    @Test
    public void savedTokenGoesStraightToDashboard() {
        // The token is committed synchronously before Login is built, so Login sees it during
        // setup. "t" is not a real token, so only its presence is checked.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("token", "t").commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void emptyFieldShowsMessageAndSendsNothing() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("ann");
        // Only the username is filled in; the password field stays empty.
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Please enter your username and password.", ShadowToast.getTextOfLatestToast());
        // The backend holds no token for ann, so no sign-in request reached it.
        assertNull(stubs.backend.token("ann"));
    }

    @Test
    public void wrongPasswordShowsToast() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("ann");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        // The wrong-password answer comes back asynchronously, so the test waits for the toast
        // before reading it.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(login).getString("token", null));
    }
}
