/*
 * Signs in as users from data.json and checks the counts on the Profile dashboard, then follows
 * each Profile entry into the screens it opens: query lists, store popups for unpaid features,
 * user details, the fullscreen picture and the story pager, including their download requests.
 * Most tests start with open, which waits until Profile has replaced its "-" placeholder. The
 * helpers find, shown, rows and waitForScreen read the fragment the navigation host shows at that
 * moment, so they follow navigation without holding on to old fragments. Each test shapes backend
 * and network answers through stubs.backend and stubs.social, before or during the flow.
 */
package com.rennelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.rennelio.menu.AnonymStoryViewer;
import com.rennelio.menu.Profile;
import com.rennelio.menu.QueryResultList;
import com.rennelio.menu.SeeFullscreen;
import com.rennelio.menu.SeeStories;
import com.rennelio.menu.Store;
import com.rennelio.menu.UserDetails;
import com.rennelio.stubs.SocialNetworkStub;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The Profile screen and the screens it opens: lists, store popups, details, pictures, stories. */
public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsSummaryAndStoryHidersOnceChecked() throws Exception {
        open("ann");
        // These counts come from the backend's dashboard answer for ann in data.json.
        assertEquals("2", shown(R.id.followers));
        assertEquals("3", shown(R.id.follows));
        assertEquals("1", shown(R.id.rennelioFriends));
        assertEquals("1", shown(R.id.whoLooked));
        assertEquals("1", shown(R.id.whoILooked));
        // "?" is shown while ann's story-hiders check has not been done.
        assertEquals("?", shown(R.id.storyHiders));
        // ann's story-hider tasks are saved with one skipped account. Leaving Profile and coming
        // back makes it load again, and the count then turns into 1.
        stubs.backend.saveStoryHiderTasks("ann", new JSONObject("{\"accounts\":[{\"id\":\"13\",\"skip\":true}]}"));
        tab(R.id.store, Store.class);
        tab(R.id.profile, Profile.class);
        waitFor(() -> "1".equals(shown(R.id.storyHiders)));
    }

    @Test
    public void failedPictureTakesFollowCountsFromNetworkProfile() {
        // The network's profile JSON counts by the account's own name: under dan's name ann's
        // account answers follows 0, followed by 1, where the backend's dashboard says 3 and 2.
        stubs.social.person("ann").username = "dan";
        open("ann");
        // The test waits for both counts, because the network's answer arrives after the backend's
        // dashboard numbers.
        waitFor(() -> "0".equals(shown(R.id.follows)) && "1".equals(shown(R.id.followers)));
    }

    @Test
    public void unreachableNetworkProfileShowsToast() {
        open("ann");
        // The social network server is stopped, so the profile request made when Profile reopens
        // cannot connect.
        stubs.social.stop();
        tab(R.id.store, Store.class);
        tab(R.id.profile, Profile.class);
        // The test waits for both the error toast and the backend's dashboard answer, so that the
        // follows count below is settled.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !"-".equals(shown(R.id.whoILooked)));
        // The toast carries the error's text, which begins with Volley's class name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("com.android.volley.NoConnectionError"));
        // With the network unreachable, follows keeps the backend's value of 3.
        assertEquals("3", shown(R.id.follows));
    }

    @Test
    public void activeStoriesCountTheTray() {
        open("ann");
        // Active stories load separately from the dashboard answer, so this field needs its own
        // wait.
        waitFor(() -> !"-".equals(shown(R.id.activeStories)));
        assertEquals("1", shown(R.id.activeStories));
    }

    @Test
    public void trayRefusedClearsPrefsAndOpensLogin() throws Exception {
        open("ann");
        waitFor(() -> !"-".equals(shown(R.id.activeStories)));
        // With every session cleared, the network refuses the tray request that Profile makes when
        // it reopens.
        endNetworkSessions();
        tab(R.id.store, Store.class);
        tab(R.id.profile, Profile.class);
        // A refused tray logs the user out: Dashboard finishes, the saved token is removed and
        // Login is the next activity.
        waitFor(dashboard::isFinishing);
        assertNull(PreferenceManager.getDefaultSharedPreferences(dashboard).getString("token", null));
        assertEquals(Login.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void friendsOpenListTitledRennelioFriends() {
        open("ann");
        find(R.id.goToRennelioFriends).performClick();
        waitForScreen(QueryResultList.class);
        // The list screen's headline is chosen by the entry that opened it.
        assertEquals(dashboard.getString(R.string.rennelioFriends), shown(R.id.headline));
        RecyclerView list = rows(R.id.queries);
        // ann has one Rennelio friend in the data, bob.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("@bob", text(list.getChildAt(0), R.id.username));
    }

    // Friends that come after the user has left Profile (for a tab, or the app) open nothing.
    @Test
    public void friendsAfterLeavingProfileOpenNothing() {
        open("ann");
        synchronized (stubs.backend) { // holds the backend's answer until Store shows
            find(R.id.goToRennelioFriends).performClick();
            tab(R.id.store, Store.class);
        }
        // Once the lock is released, the answer arrives while Store is current. The pause gives it
        // time to land, and Store must still be shown afterwards.
        pause(1000);
        assertTrue(screen() instanceof Store);

        // Second case: a fresh Dashboard is destroyed right after the click. The test passes as
        // long as nothing fails when the late answer comes in.
        ActivityController<Dashboard> app = Robolectric.buildActivity(Dashboard.class).setup();
        dashboard = app.get();
        waitForScreen(Profile.class);
        find(R.id.goToRennelioFriends).performClick();
        app.pause().stop().destroy();
        pause(1000);
    }

    @Test
    public void noFriendsShowsToast() {
        // dan has no Rennelio friends in the data, so the answer is empty.
        open("dan");
        find(R.id.goToRennelioFriends).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(dashboard.getString(R.string.noRennelioFriends), ShadowToast.getTextOfLatestToast());
        // An empty answer leaves the user on Profile.
        assertTrue(screen() instanceof Profile);
    }

    @Test
    public void whoLookedWhenPaidListsLookers() {
        // With a whoLooked subscription, the tap opens the list instead of the purchase popup.
        stubs.backend.giveSubscription("ann", "whoLooked");
        open("ann");
        find(R.id.goToWhoLooked).performClick();
        waitForScreen(QueryResultList.class);
        assertEquals(dashboard.getString(R.string.whoLookedAtMe), shown(R.id.headline));
        assertEquals("@bob", text(rows(R.id.queries).getChildAt(0), R.id.username));
    }

    @Test
    public void whoLookedUnpaidPopupOpensStoreAtWhoLookedCard() {
        open("ann");
        find(R.id.goToWhoLooked).performClick();
        // The message is formatted with "1", the whoLooked count Profile shows for ann.
        Dialog popup = popup(dashboard.getString(R.string.buyWhoLooked, "1"));
        popup.findViewById(R.id.buyButton).performClick();
        // Buying opens Store with the whoLooked card selected. The hiddenMode card serves as the
        // unhighlighted comparison.
        assertHighlighted(R.id.whoLooked, R.id.hiddenMode);
        assertFalse(popup.isShowing());
    }

    @Test
    public void whoILookedWithoutHiddenModeOpensStoreAtHiddenModeCard() {
        open("ann");
        find(R.id.goToWhoIlooked).performClick();
        // Without hiddenMode, this entry offers the hiddenMode purchase.
        popup(dashboard.getString(R.string.buyHiddenMode)).findViewById(R.id.buyButton).performClick();
        assertHighlighted(R.id.hiddenMode, R.id.whoLooked);
    }

    @Test
    public void whoILookedInHiddenModeListsRowsThatOpenDetails() {
        stubs.backend.giveSubscription("ann", "hiddenMode");
        // Adding a query for dan gives two rows, with dan first and cat second.
        stubs.backend.addQuery("ann", "dan");
        open("ann");
        find(R.id.goToWhoIlooked).performClick();
        waitForScreen(QueryResultList.class);
        assertEquals(dashboard.getString(R.string.whoILooked), shown(R.id.headline));
        RecyclerView list = rows(R.id.queries);
        assertEquals(2, list.getAdapter().getItemCount());
        View dan = list.getChildAt(0);
        View cat = list.getChildAt(1);
        assertEquals("@dan", text(dan, R.id.username));
        assertEquals("Dan Test", text(dan, R.id.fullName));
        // privateAccount is shown only for private accounts: dan is public and cat is private.
        assertEquals(View.GONE, dan.findViewById(R.id.privateAccount).getVisibility());
        assertEquals("@cat", text(cat, R.id.username));
        assertEquals(View.VISIBLE, cat.findViewById(R.id.privateAccount).getVisibility());
        // Tapping a row opens UserDetails for that row's account.
        cat.performClick();
        waitForScreen(UserDetails.class);
        assertEquals("@cat", shown(R.id.username));
        assertEquals("Cat Test", shown(R.id.fullName));
        assertEquals(View.VISIBLE, find(R.id.privateAccount).getVisibility());
    }

    @Test
    public void anonymStoryViewerListsTrayAccounts() {
        open("ann");
        find(R.id.goToAnonym).performClick();
        waitForScreen(AnonymStoryViewer.class);
        RecyclerView tray = rows(R.id.trayList);
        // The tray holds the single account with an active story, bob.
        assertEquals(1, tray.getAdapter().getItemCount());
        assertEquals("@bob", text(tray.getChildAt(0), R.id.username));
        assertEquals("Bob Test", text(tray.getChildAt(0), R.id.fullName));
    }

    @Test
    public void detailsPictureOpensFullscreenThatDownloadsAndCloses() {
        openBobDetails();
        find(R.id.profilePic).performClick();
        waitForScreen(SeeFullscreen.class);
        find(R.id.downloadButton).performClick();
        // Exactly one download request must exist, for bob's picture, with the title bob_12.
        assertDownload("http://127.0.0.1:3010/pic/bob.png", "bob_12");
        find(R.id.closeButton).performClick();
        waitForScreen(UserDetails.class);
        // The factory hands its picture and name on as the arguments that the screen reads.
        SeeFullscreen made = SeeFullscreen.newInstance("http://127.0.0.1:3010/pic/bob.png", "bob");
        assertEquals("http://127.0.0.1:3010/pic/bob.png", made.requireArguments().getString("src"));
        assertEquals("bob", made.requireArguments().getString("username"));
    }

    @Test
    public void detailsStoriesOpenPagerThatDownloads() {
        openBobDetails();
        find(R.id.seeStories).performClick();
        waitForScreen(SeeStories.class);
        RecyclerView pager = rows(R.id.storiesRecyclerView);
        assertEquals(1, pager.getAdapter().getItemCount());
        View page = pager.getChildAt(0);
        // Each pager page fills the whole width of the pager.
        assertEquals(pager.getWidth(), page.getWidth());
        assertEquals("bob", text(page, R.id.storyOwnerUsername));
        assertEquals("Bob Test", text(page, R.id.storyOwnerFullName));
        // The expected taken and expiry texts are built from bob's story in the network data,
        // using the same format as date.
        SocialNetworkStub.Story story = stubs.social.activeStories("bob", null).get(0);
        assertEquals(dashboard.getString(R.string.takenAt) + " " + date(story.takenAt), text(page, R.id.storyTakenAt));
        assertEquals(dashboard.getString(R.string.expiredAt) + " " + date(story.expireDate), text(page, R.id.storyExpireDate));
        // The warning stays hidden while at least one story is active.
        assertEquals(View.GONE, find(R.id.storiesWarning).getVisibility());
        page.findViewById(R.id.downloadButton).performClick();
        // The page's download button requests the story image itself.
        assertDownload("http://127.0.0.1:3010/pic/s21.jpg", "bob_21");
    }

    @Test
    public void storiesWarnWhenNoneIsActive() {
        openBobDetails();
        // bob's only story gets an expiry of 0 before the stories are requested, so none is
        // active.
        stubs.social.activeStories("bob", null).get(0).expireDate = 0;
        find(R.id.seeStories).performClick();
        waitForScreen(SeeStories.class);
        assertEquals(View.VISIBLE, find(R.id.storiesWarning).getVisibility());
        assertEquals(0, ((RecyclerView) find(R.id.storiesRecyclerView)).getAdapter().getItemCount());
    }

    // ---- small helpers ----

    /** Signs in and waits until Profile shows the dashboard's answer. */
    private void open(String username) {
        signIn(username);
        // whoILooked shows "-" until the dashboard answer has been applied.
        waitFor(() -> !"-".equals(shown(R.id.whoILooked)));
    }

    private void openBobDetails() {
        open("ann");
        find(R.id.goToAnonym).performClick();
        waitForScreen(AnonymStoryViewer.class);
        // The first tray row is bob, as anonymStoryViewerListsTrayAccounts checks.
        rows(R.id.trayList).getChildAt(0).performClick();
        waitForScreen(UserDetails.class);
        assertEquals("@bob", shown(R.id.username));
    }

    private View find(int id) {
        // requireView throws when the current screen has no view yet.
        return screen().requireView().findViewById(id);
    }

    private String shown(int id) {
        return ((TextView) find(id)).getText().toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void tab(int id, Class<? extends Fragment> screenClass) {
        // The bottom bar is reached through Dashboard's static field.
        Dashboard.bottomNavigationView.findViewById(id).performClick();
        waitForScreen(screenClass);
    }

    private <T extends Fragment> T waitForScreen(Class<T> screenClass) {
        // Both checks are needed, because navigation makes a fragment primary before its view
        // exists.
        waitFor(() -> screenClass.isInstance(screen()) && screen().getView() != null);
        return screenClass.cast(screen());
    }

    /** The list after a layout pass, once it has rows. */
    private RecyclerView rows(int id) {
        RecyclerView list = (RecyclerView) find(id);
        waitFor(() -> {
            // The list is measured and laid out by hand on every poll so that the RecyclerView
            // creates child rows to read. A 1000 by 2000 box fits the few rows used here.
            list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() > 0;
        });
        return list;
    }

    private Dialog popup(String message) {
        // Matching on errorText picks error popups and skips other dialogs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.errorText) != null);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(message, ((TextView) popup.findViewById(R.id.errorText)).getText().toString());
        return popup;
    }

    private void assertHighlighted(int card, int other) {
        Store store = waitForScreen(Store.class);
        assertEquals(card, store.requireArguments().getInt("selection"));
        // The selected card's stroke colour must differ from the other card's.
        assertNotEquals(((MaterialCardView) find(other)).getStrokeColor(), ((MaterialCardView) find(card)).getStrokeColor());
    }

    private void assertDownload(String url, String fileName) {
        // The shadow only records requests, so the URL, title and destination can be checked
        // without a real download.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) dashboard.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(Uri.parse(url), request.getUri());
        assertEquals(fileName, request.getTitle().toString());
        // Downloads go under Pictures/rennelio, named by the title.
        assertTrue(new File(request.getDestination().getPath()).getPath().endsWith("Pictures/rennelio/" + fileName));
    }

    private static String date(long unixSeconds) {
        // takenAt and expireDate are Unix seconds, so they are multiplied by 1000 for Date. The
        // format must match the screen's text exactly.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date(unixSeconds * 1000L));
    }

    /** Ends every session at the network; its stand-in has no call for that, so its table is cleared. */
    private void endNetworkSessions() throws Exception {
        // sessions is private, so it is reached by reflection.
        Field field = SocialNetworkStub.class.getDeclaredField("sessions");
        field.setAccessible(true);
        // The table is cleared while holding stubs.social's monitor, so the clear does not
        // interleave with code that holds the same lock.
        synchronized (stubs.social) {
            ((Map<?, ?>) field.get(stubs.social)).clear();
        }
    }
}
