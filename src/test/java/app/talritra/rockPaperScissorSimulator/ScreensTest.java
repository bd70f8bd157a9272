/*
 * Checks the secondary screens by building each activity, tapping its views through tap(), and
 * reading the intent Robolectric recorded for that tap. noAppOpensLinks() makes later starts fail,
 * after which a screen should toast its app-not-found text instead of opening a link. On the
 * donation screen, billing results come from calling the activity's callbacks directly, and stored
 * donations are read from the GameData preferences. Each screen's back entry must finish the
 * activity.
 */
package app.talritra.rockPaperScissorSimulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.anjlab.android.iab.v3.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Settings, About, Donation and Rating, each started and tapped as a user would. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * The app's own store page, expected both in the share text and as the rate link.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.example.cardapp";

    /** Taps the view and returns the intent that the tap started. */
    private static Intent tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Null if the tap started nothing; the intent is also removed from the record, so the next
        // call reads the next start.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void noAppOpensLinks() {
        // This holds for every later start in the test, so it is called only after the checks that
        // need intents to be recorded.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    private static void assertBackFinishes(Activity activity) {
        activity.findViewById(R.id.backTab).performClick();
        // isFinishing is true once finish() has been called, even before the activity is
        // destroyed.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsEntriesStartTheirScreensAndLinks() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        Intent chooser = tap(settings, R.id.shareTab);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and that intent's text must
        // carry the store link.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        assertEquals(STORE, tap(settings, R.id.rateTab).getDataString());
        assertEquals(About.class.getName(), tap(settings, R.id.aboutTab).getComponent().getClassName());
        assertEquals("https://www.instagram.com/example.user/", tap(settings, R.id.instagramTab).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzleapp",
                tap(settings, R.id.tangleAppTab).getDataString());
        assertEquals(DonationActivity.class.getName(), tap(settings, R.id.donationTab).getComponent().getClassName());

        noAppOpensLinks();
        tap(settings, R.id.rateTab);
        // With starts failing, a rate tap toasts the not-found text instead.
        assertEquals(settings.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        assertBackFinishes(settings);
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsLinks() {
        About about = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Rock Paper Scissor Simulator: 1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
        assertTrue(tap(about, R.id.privacyPolicyTab).getDataString().startsWith("https://docs.google.com/document/"));
        assertEquals("https://icons8.com", tap(about, R.id.icons8).getDataString());

        noAppOpensLinks();
        tap(about, R.id.icons8);
        assertEquals(about.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        assertBackFinishes(about);
    }

    @Test
    public void donationsAskBillingAndAFinishedOneThanksAndIsRemembered() throws Exception {
        // Stored before the launch so the book button begins already donated; commit writes
        // synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences("GameData", 0).edit().putBoolean("bookDonated", true).commit();
        DonationActivity donation = Robolectric.buildActivity(DonationActivity.class).setup().get();
        // bp may be set after setup returns, so the test polls for up to five seconds, waits 200
        // ms more and drains the main looper so any posted price updates have run.
        for (long end = System.currentTimeMillis() + 5000; donation.bp == null && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Billing returns no details here, so every price view keeps its layout text.
        assertEquals(donation.getString(R.string.donate_laptop), donation.laptopPrice.getText().toString());

        tap(donation, R.id.bookPrice);
        assertEquals(donation.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
        // Cleared so the null check below cannot see the earlier toast.
        ShadowToast.reset();
        tap(donation, R.id.iceCreamPrice);
        assertNull("billing answers unpaid and says nothing", ShadowToast.getLatestToast());
        // An unpaid answer stores nothing for the item.
        assertFalse(donation.gameData.getBoolean("iceCreamDonated", false));

        donation.onBillingError(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        assertEquals(donation.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());
        // The product id ice_cream maps to the iceCreamDonated flag.
        donation.onProductPurchased("ice_cream", null);
        assertEquals(donation.getString(R.string.donation_thanks), ShadowToast.getTextOfLatestToast());
        assertTrue(donation.gameData.getBoolean("iceCreamDonated", false));
        // Once the flag is stored, the same tap answers that it was already purchased.
        tap(donation, R.id.iceCreamPrice);
        assertEquals(donation.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
        assertBackFinishes(donation);
    }

    @Test
    public void aStoreLinkNoAppOpensKeepsTheRatePopup() {
        Rating rating = Robolectric.buildActivity(Rating.class).setup().get();
        noAppOpensLinks();
        tap(rating, R.id.rateAppButton);
        assertEquals(rating.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast());
        // The default is true, so this passes only if the flag was not written false when the
        // store failed to open.
        assertTrue(rating.getSharedPreferences("AppSettings", 0).getBoolean("showRateAppPopup", true));
        assertBackFinishes(rating);
    }

    @Test
    public void theRatingScreenAsksGooglePlayForAReview() {
        Robolectric.buildActivity(Rating.class).setup();
        // The review request is seen only as a log entry under the PlayCore tag whose text names
        // requestInAppReview.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream().anyMatch(log -> log.msg.contains("requestInAppReview")));
    }
}
