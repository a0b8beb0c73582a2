/*
 * Covers the Settings tab (the hide-me switch, log-out and the subscription list), the Store tab
 * (prices, periods, card highlight and buy links), and the bottom navigation bar hiding over
 * full-screen flows. Tests sign in through AppTestBase, switch tabs with tab, and read views of
 * whatever the navigation host shows through view, text, stroke and rows. popup and popups count
 * only dialogs that have an errorText view, which separates error popups from other dialogs.
 * Backend state is set before sign-in with giveSubscription and read back with userJson.
 */
package com.rennelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Checkable;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.rennelio.Objects.Constants;
import com.rennelio.menu.Profile;
import com.rennelio.menu.Search;
import com.rennelio.menu.SeeStories;
import com.rennelio.menu.SelectFollowListStoryHidersFragment;
import com.rennelio.menu.Settings;
import com.rennelio.menu.Store;
import com.rennelio.menu.UserDetails;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 18-23 and 28: Settings, Store and the bottom navigation. */
public class StoreSettingsTest extends AppTestBase {

    @Test
    public void hideMeRefusedForUnpaidShowsAllInOnePopupAndSwitchGoesOff() throws Exception {
        signIn("ann");
        tab(R.id.settings, Settings.class);
        View hideSwitch = view(R.id.hideSwitch);
        hideSwitch.performClick();
        // A refusal must both show the popup and flip the switch back off.
        waitFor(() -> popup() != null && !((Checkable) hideSwitch).isChecked());
        assertEquals(dashboard.getString(R.string.buyHideMe), ((TextView) popup().findViewById(R.id.errorText)).getText().toString());
        // The backend never stored hideMe=true for an unpaid user.
        assertFalse(stubs.backend.userJson("ann").getBoolean("hideMe"));
        // Turning the switch back off sends hideMe=false, which shows no second popup.
        pause(1000);
        // After the pause, exactly one error popup is showing.
        assertEquals(1, popups());
        popup().findViewById(R.id.buyButton).performClick();
        waitFor(() -> screen() instanceof Store);
        // The buy button opens Store with the all-in-one card selected.
        assertEquals(R.id.allinone, screen().requireArguments().getInt("selection"));
    }

    @Test
    public void hideMeStaysOnForAllInOne() throws Exception {
        stubs.backend.giveSubscription("ann", "allInOne");
        signIn("ann");
        tab(R.id.settings, Settings.class);
        View hideSwitch = view(R.id.hideSwitch);
        hideSwitch.performClick();
        // The test first waits until the backend has stored hideMe=true. The pause then gives any
        // late refusal time to arrive before the check that no popup shows.
        waitFor(() -> hideMeOf("ann"));
        pause(500);
        assertTrue(((Checkable) hideSwitch).isChecked());
        assertNull(popup());
    }

    // The refusal comes after the user has left Settings: the popup still shows.
    @Test
    public void hideMeRefusedAfterLeavingSettingsStillShowsPopup() {
        signIn("ann");
        tab(R.id.settings, Settings.class);
        Fragment settings = screen();
        synchronized (stubs.backend) { // holds the backend's answer until Settings is gone
            view(R.id.hideSwitch).performClick();
            tab(R.id.profile, Profile.class);
            // Settings has been detached before the lock is released and the answer comes.
            waitFor(() -> !settings.isAdded());
        }
        waitFor(() -> popup() != null);
        assertEquals(dashboard.getString(R.string.buyHideMe), ((TextView) popup().findViewById(R.id.errorText)).getText().toString());
    }

    // Job 11's stored queries come after the user has left Search: the empty answer's toast still shows.
    @Test
    public void noStoredQueriesAfterLeavingSearchShowsToast() {
        signIn("dan");
        // A Search instance that was never added to any screen asks for the stored queries. dan
        // has none, so the empty answer's toast is expected.
        new Search().getDefaultSearchList();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dashboard.getString(R.string.noSearchyet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutClearsPrefsAndOpensLogin() {
        signIn("ann");
        tab(R.id.settings, Settings.class);
        // Log-out completes without a network answer, so the checks follow the click directly.
        view(R.id.logOut).performClick();
        assertNull(PreferenceManager.getDefaultSharedPreferences(dashboard).getString("token", null));
        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void subscriptionsListShowsOneRowPerSubscription() {
        stubs.backend.giveSubscription("ann", "allInOne");
        signIn("ann");
        tab(R.id.settings, Settings.class);
        waitFor(() -> rows(R.id.subscriptions) > 0);
        assertEquals(1, rows(R.id.subscriptions));
        // The renewal shown is 30 days after today. A subscription given today renews on today
        // plus 30.
        assertEquals("allInOne, renews on " + LocalDate.now().plusDays(30),
                ((TextView) ((RecyclerView) view(R.id.subscriptions)).getChildAt(0)).getText().toString());
    }

    @Test
    public void storeShowsPlanPricesDiscountAndPeriods() {
        signIn("ann");
        tab(R.id.store, Store.class);
        // The prices arrive asynchronously. The all-in-one price turning into $11.00 marks them as
        // loaded.
        waitFor(() -> text(R.id.buyAllInOne).equals("$11.00"));
        assertEquals("$4.00", text(R.id.buyUnlimitedProfile));
        assertEquals("$6.00", text(R.id.buyHiddenMode));
        assertEquals("$5.00", text(R.id.buyWhoLooked));
        TextView realPrice = (TextView) view(R.id.realAllInOnePrice);
        // The undiscounted total is shown struck through next to the discounted all-in-one price.
        assertEquals("$17.00", realPrice.getText().toString());
        assertEquals(View.VISIBLE, realPrice.getVisibility());
        assertTrue((realPrice.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(View.VISIBLE, view(R.id.discountWarning).getVisibility());
        // No "selection": the all-in-one card's stroke is animated, the others keep the layout's.
        assertNotEquals(stroke(R.id.unlimitedProfile), stroke(R.id.allinone));
        assertEquals(stroke(R.id.unlimitedProfile), stroke(R.id.whoLooked));

        // Play billing answered "not connected": with the switch off there is no store price.
        view(R.id.paymentProviderSwitch).performClick();
        // With no Play price available, flipping the provider switch leaves the prices as they
        // were.
        assertEquals("$11.00", text(R.id.buyAllInOne));
        assertEquals("$4.00", text(R.id.buyUnlimitedProfile));

        // Switching period reprices every card: weekly whoLooked costs $1.00 and yearly all-in-one
        // costs $90.00.
        view(R.id.weekly).performClick();
        assertEquals("$1.00", text(R.id.buyWhoLooked));
        view(R.id.yearly).performClick();
        assertEquals("$90.00", text(R.id.buyAllInOne));
        // On the yearly period the all-in-one card shows neither the struck-through price nor the
        // discount warning.
        assertEquals(View.GONE, realPrice.getVisibility());
        assertEquals(View.GONE, view(R.id.discountWarning).getVisibility());
    }

    @Test
    public void storeSelectionHighlightsThatCard() {
        signIn("ann");
        // Unpaid: who looked at me -> popup -> store with the whoLooked card.
        waitFor(() -> screen() instanceof Profile);
        view(R.id.goToWhoLooked).performClick();
        waitFor(() -> popup() != null);
        popup().findViewById(R.id.buyButton).performClick();
        waitFor(() -> screen() instanceof Store && text(R.id.buyAllInOne).startsWith("$"));
        // With a selection passed, that card is highlighted and the all-in-one card keeps the
        // layout's stroke.
        assertNotEquals(stroke(R.id.unlimitedProfile), stroke(R.id.whoLooked));
        assertEquals(stroke(R.id.unlimitedProfile), stroke(R.id.allinone));
    }

    @Test
    public void buyOpensOrderPageAndFinishes() throws Exception {
        signIn("ann");
        JSONObject ann = stubs.backend.userJson("ann");
        // The order URL carries the user's _id and loginCode from the backend.
        String order = Constants.CREATE_ORDER + "?id=" + ann.getString("_id") + "&code=" + ann.getString("loginCode");
        tab(R.id.store, Store.class);
        waitFor(() -> text(R.id.buyAllInOne).equals("$11.00"));
        view(R.id.buyHiddenMode).performClick();
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Monthly hidden mode sends plan id hm-m.
        assertEquals(order + "&planId=hm-m", intent.getDataString());
        // Opening the order page finishes Dashboard.
        assertTrue(dashboard.isFinishing());
        view(R.id.buyAllInOne).performClick();
        // Monthly all-in-one also carries coupon C20.
        assertEquals(order + "&planId=all-m&coupon=C20", shadowOf(dashboard).getNextStartedActivity().getDataString());
    }

    @Test
    public void bottomNavigationOpensTabsAndHidesOverStoriesAndSelection() {
        signIn("ann");
        // The search tab is left out: Search cannot open (its hidden address does not verify).
        tab(R.id.store, Store.class);
        tab(R.id.settings, Settings.class);
        tab(R.id.profile, Profile.class);
        View bar = dashboard.findViewById(R.id.bottomNavigationView);

        // friends -> bob -> his details -> his stories
        view(R.id.goToRennelioFriends).performClick();
        // The friends list must have rows before the first one can be tapped.
        waitFor(() -> rows(R.id.queries) > 0);
        ((RecyclerView) view(R.id.queries)).getChildAt(0).performClick();
        waitFor(() -> screen() instanceof UserDetails);
        view(R.id.seeStories).performClick();
        waitFor(() -> screen() instanceof SeeStories);
        // The bar is hidden over the stories screen and comes back on UserDetails.
        assertEquals(View.GONE, bar.getVisibility());
        view(R.id.closeButton).performClick();
        waitFor(() -> screen() instanceof UserDetails);
        assertEquals(View.VISIBLE, bar.getVisibility());

        // story hiders (check not done) -> warning -> follow list -> selection screen
        tab(R.id.profile, Profile.class);
        view(R.id.goToStoryHiders).performClick();
        // While the check is not done, a warning dialog shows, and its goToStore button leads here
        // to the selection screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.goToStore).performClick();
        waitFor(() -> screen() instanceof SelectFollowListStoryHidersFragment);
        assertEquals(View.GONE, bar.getVisibility());
        // Cancelling returns to Profile, and the bar shows again.
        view(R.id.cancelButton).performClick();
        waitFor(() -> screen() instanceof Profile);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    /** Taps a bottom navigation tab and waits for its screen. */
    private void tab(int id, Class<?> shown) {
        dashboard.findViewById(R.id.bottomNavigationView).findViewById(id).performClick();
        // The test waits for the screen's view as well as its class, since the fragment becomes
        // current before its view exists.
        waitFor(() -> shown.isInstance(screen()) && screen().getView() != null);
    }

    /** A view of the screen shown now. */
    private View view(int id) {
        return screen().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int stroke(int card) {
        return ((MaterialCardView) view(card)).getStrokeColor();
    }

    private int rows(int list) {
        // This returns 0 while the current screen has no view, so waitFor can poll it across
        // navigation without throwing.
        View v = screen().getView() == null ? null : view(list);
        return v == null ? 0 : ((RecyclerView) v).getChildCount();
    }

    private boolean hideMeOf(String user) {
        try {
            return stubs.backend.userJson(user).getBoolean("hideMe");
        } catch (Exception e) {
            // JSON errors are rethrown unchecked so that this can serve as a BooleanSupplier.
            throw new AssertionError(e);
        }
    }

    /** The error popups (Dashboard.showErrorPopup) showing now. */
    private static int popups() {
        int n = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing that carry errorText are counted; dismissed ones and
            // other dialogs are skipped.
            n += d.isShowing() && d.findViewById(R.id.errorText) != null ? 1 : 0;
        }
        return n;
    }

    /** The last error popup showing, or null. */
    private static Dialog popup() {
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The scan keeps the last match, so the most recently shown error popup wins.
            found = d.isShowing() && d.findViewById(R.id.errorText) != null ? d : found;
        }
        return found;
    }
}
