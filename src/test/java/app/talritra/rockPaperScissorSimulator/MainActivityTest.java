/*
 * Drives MainActivity under Robolectric as a user would, checking its overlay buttons, WebView
 * page, JavaScript bridge, billing callbacks, ad counters, promo banner and rate popup. Each test
 * starts a fresh activity through launch(), which drains the main looper so that posted work has
 * run before any assertion. Buttons are reached through MainActivity's static view fields. The
 * WebView's shadow supplies the last loaded URL, the registered client and the bridge object, and
 * the GameData preferences are read directly to see what the activity stored. Delayed overlay
 * changes and ad timers are driven by idleFor, which moves the main looper's fake clock.
 */
package app.talritra.rockPaperScissorSimulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.anjlab.android.iab.v3.Constants;
import com.ironsource.mediationsdk.IronSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the activity loads at launch; its client serves the bundled page for it and
     * returns null for another host, as the first test checks.
     */
    private static final String PAGE = "https://appassets.androidplatform.net/assets/index.html";

    /**
     * Opened from the application rather than an activity, so it can be read before a launch and
     * after one; mode 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences gameData =
            RuntimeEnvironment.getApplication().getSharedPreferences("GameData", 0);

    private MainActivity launch() {
        // setup() runs create, start, postCreate, resume and visible, so the layout, WebView and
        // listeners exist before the activity is returned.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs only main-looper tasks that are already due and leaves the clock where it is, so
        // timed work such as the 700 ms next-level delay stays pending.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.mainWebView);
    }

    private static String lastUrl(MainActivity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static JavaScriptReceiver bridge(MainActivity activity) {
        // The object the activity registered with addJavascriptInterface under the name the page
        // uses, cast to the bridge type.
        return (JavaScriptReceiver) shadowOf(webView(activity)).getJavascriptInterface("JSReceiver");
    }

    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs each task that falls due on the
        // way; idleFor(0) runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** What the page does when one kind is left: home at once, next level 700 ms later. */
    private static void fightEnds(MainActivity activity) {
        bridge(activity).showNextLevelButton();
        idleFor(0);
        idleFor(700);
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * getDeclaredField sees only fields declared on MainActivity itself and throws if the name is
     * absent, which fails the calling test.
     */
    private static java.lang.reflect.Field declared(String name) throws Exception {
        java.lang.reflect.Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static int field(MainActivity activity, String name) throws Exception {
        // getInt throws if the field's value cannot be read as an int.
        return declared(name).getInt(activity);
    }

    @Test
    public void launchShowsTheOverlayLoadsThePageAndCountsTheLaunch() throws Exception {
        MainActivity activity = launch();
        assertTrue(shown(MainActivity.playButton) && shown(MainActivity.setting) && shown(MainActivity.removeAd));
        assertFalse(shown(MainActivity.homeButton) || shown(MainActivity.nextLevelButton));
        // The masked result is nonzero only when the window carries the keep-screen-on flag.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // One launch reads as 1 from a default of 0, so each creation of the activity adds one.
        assertEquals(1, gameData.getInt("noOfTimesAppUsed", 0));
        assertEquals(PAGE, lastUrl(activity));

        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // The client is called directly with a hand-built request; a null response would make
        // getData throw and fail the test.
        WebResourceResponse response = client.shouldInterceptRequest(webView(activity), request(PAGE));
        String page = read(response.getData());
        // Each name is one that the activity calls through a javascript: URL in the tests below,
        // so the served page must define all four.
        for (String function : new String[] {"playButtonClicked", "nextLevelButtonClicked", "showLevelsContainer", "pauseFightAudio"})
            assertTrue(function, page.contains("function " + function + "("));
        // Null for a different host leaves that request to the WebView's normal loading.
        assertNull(client.shouldInterceptRequest(webView(activity), request("https://example.com/index.html")));
    }

    @Test
    public void playHidesTheOverlayAndAFightsEndShowsHomeThenNextLevel() {
        MainActivity activity = launch();
        // Opened first so the test can show that play also closes the settings list.
        MainActivity.settingsContainer.setVisibility(View.VISIBLE);
        MainActivity.playButton.performClick();
        // Buttons reach the page by loading a javascript: URL, so the last loaded URL tells which
        // page function ran.
        assertEquals("javascript:playButtonClicked()", lastUrl(activity));
        assertFalse(shown(MainActivity.playButton) || shown(MainActivity.setting) || shown(MainActivity.removeAd)
                || shown(MainActivity.settingsContainer));

        bridge(activity).showNextLevelButton();
        // The looper is run before each check so that the bridge's posted changes have taken
        // effect.
        idleFor(0);
        assertTrue(shown(MainActivity.homeButton));
        // Straight after a fight only home is up; next level appears once another 700 ms have
        // passed.
        assertFalse(shown(MainActivity.nextLevelButton));
        idleFor(700);
        assertTrue(shown(MainActivity.nextLevelButton));
    }

    @Test
    public void nextLevelHidesTheOverlayAndStartsTheNextFight() {
        MainActivity activity = launch();
        fightEnds(activity);
        MainActivity.nextLevelButton.performClick();
        assertEquals("javascript:nextLevelButtonClicked()", lastUrl(activity));
        // Starting the next fight must leave every overlay button hidden, including play.
        assertFalse(shown(MainActivity.nextLevelButton) || shown(MainActivity.homeButton) || shown(MainActivity.playButton));
    }

    @Test
    public void homeShowsTheLevelsAndHidesHomeAndNextLevel() {
        MainActivity activity = launch();
        fightEnds(activity);
        MainActivity.homeButton.performClick();
        // Home hands the choice of level to the page and clears both post-fight buttons; the play
        // button is not checked.
        assertEquals("javascript:showLevelsContainer()", lastUrl(activity));
        assertFalse(shown(MainActivity.nextLevelButton) || shown(MainActivity.homeButton));
    }

    @Test
    public void theGearTogglesTheSettingsContainerAndItsEntryOpensSettings() {
        MainActivity activity = launch();
        // The gear is a toggle: the first tap opens the container and the second closes it.
        MainActivity.setting.performClick();
        assertTrue(shown(MainActivity.settingsContainer));
        activity.findViewById(R.id.settingActivityTab).performClick();
        // getNextStartedActivity consumes the recorded start, which must be the Settings screen
        // launched by the entry tap.
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        MainActivity.setting.performClick();
        assertFalse(shown(MainActivity.settingsContainer));
    }

    @Test
    public void removeAdsAsksBillingAndAFinishedPurchaseTurnsAdsOff() {
        MainActivity activity = launch();
        MainActivity.removeAd.performClick();
        // Billing is there but answers unpaid: nothing is said and nothing is stored.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(gameData.getBoolean("remove_advertisement", false));

        // Billing callbacks are called directly; a user-cancel code maps to the cancelled toast.
        activity.onBillingError(Constants.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
        assertEquals(activity.getString(R.string.purchase_cancelled), ShadowToast.getTextOfLatestToast());

        // Buying the ad-removal product stores three flags, hides the promo banner and toasts
        // success.
        activity.onProductPurchased("remove_advertisement", null);
        assertEquals(activity.getString(R.string.purchased_successfully), ShadowToast.getTextOfLatestToast());
        // The default is true, so only a stored false passes.
        assertFalse(gameData.getBoolean("showAdvertisement", true));
        assertTrue(gameData.getBoolean("anyPurchaseMade", false) && gameData.getBoolean("remove_advertisement", false));
        assertFalse(shown(activity.findViewById(R.id.relaxingTanglePromo)));

        // With the purchase stored, a second tap only toasts that it was already bought.
        MainActivity.removeAd.performClick();
        assertEquals(activity.getString(R.string.already_purchased), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void restoreWithNothingOwnedSaysNoPurchaseFound() {
        MainActivity activity = launch();
        // A restore that finds nothing owned toasts and leaves ads switched on.
        activity.findViewById(R.id.restorePurchasesTab).performClick();
        assertEquals(activity.getString(R.string.no_purchase_found), ShadowToast.getTextOfLatestToast());
        assertTrue(gameData.getBoolean("showAdvertisement", true));
    }

    @Test
    public void adsStartOnAFirstLaunchAndPlayAfterTheTimerSchedulesAReload() throws Exception {
        MainActivity activity = launch();
        // A first launch starts ad loading, which fails once here and leaves the counter at 1;
        // after a purchase it stays 0, as a later test shows.
        assertEquals(1, field(activity, "interstitialAdLoadFailCount"));
        MainActivity.playButton.performClick();
        // A minute passes with a play tap made before the ad timer has run, so no show is tried
        // and the count stays 1.
        idleFor(60000);
        assertEquals("no show attempt before the ad timer", 1, field(activity, "interstitialAdLoadFailCount"));

        // Three more minutes complete the timer; the taps then try to show an ad, the failure
        // schedules one reload, and the extra minute lets that reload run and fail, giving 2.
        idleFor(3 * 60000);
        MainActivity.playButton.performClick();
        MainActivity.playButton.performClick();
        idleFor(60000);
        assertEquals("one reload for the failure", 2, field(activity, "interstitialAdLoadFailCount"));
    }

    @Test
    public void aReadyAdThatFailsToShowLeavesTheGateOpen() throws Exception {
        MainActivity activity = launch();
        idleFor(3 * 60000);
        // adTimerCompleted is the gate that a show attempt needs; it is true once three minutes of
        // idle time have passed.
        java.lang.reflect.Field gate = declared("adTimerCompleted");
        assertTrue(gate.getBoolean(activity));
        gate.setBoolean(activity, false); // what a show of a ready ad does
        // Here the library reports a show failure to the activity's listener, and idleFor(0) lets
        // that callback run.
        IronSource.showInterstitial("DefaultInterstitial");
        idleFor(0);
        assertEquals(1, field(activity, "interstitialAdShowFailCount"));
        assertTrue(gate.getBoolean(activity));
    }

    @Test
    public void theBannerShowsOnAFirstLaunchAndATapHidesItForGood() {
        MainActivity activity = launch();
        View banner = activity.findViewById(R.id.relaxingTanglePromo);
        assertTrue(shown(banner));
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, which
        // drives the activity down its no-app toast path.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        banner.performClick();
        assertEquals("No app found to open this link", ShadowToast.getTextOfLatestToast());
        // The flag is cleared even though the link did not open, and a fresh launch reads it and
        // keeps the banner hidden.
        assertFalse(gameData.getBoolean("showRelaxingTangleBannerAd", true));
        assertFalse(shown(launch().findViewById(R.id.relaxingTanglePromo)));
    }

    @Test
    public void aBannerTapOpensTheStoreLink() {
        MainActivity activity = launch();
        activity.findViewById(R.id.relaxingTanglePromo).performClick();
        // Without checkActivities the start is only recorded, so its action and data can be read
        // back.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzleapp", intent.getDataString());
    }

    @Test
    public void afterAPurchaseANewLaunchStartsNoAdsAndShowsNoBanner() throws Exception {
        // Any product id counts here: buying the one named book is enough to turn off ads and the
        // banner on the next launch.
        launch().onProductPurchased("book", null);
        MainActivity activity = launch();
        // 0 means no ad load was started, against the 1 that a first launch gives.
        assertEquals(0, field(activity, "interstitialAdLoadFailCount"));
        assertFalse(shown(activity.findViewById(R.id.relaxingTanglePromo)));
    }

    @Test
    public void webLinksOpenAnOutsideAppAndOtherUrlsStayInThePage() {
        MainActivity activity = launch();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // true means the client handled the URL by starting an outside activity; false lets the
        // WebView load it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), "http://example.com/"));
        assertEquals("http://example.com/", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), "file:///android_asset/index.html"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void leavingTheScreenPausesTheFightAudio() {
        // pause() after setup runs onPause, which must tell the page to pause its fight audio.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().pause().get();
        assertEquals("javascript:pauseFightAudio()", lastUrl(activity));
    }

    @Test
    public void theBridgeCountsShowsMessagesAndSetsTheOverlay() {
        MainActivity activity = launch();
        JavaScriptReceiver bridge = bridge(activity);
        // Each call returns the stored play count and raises it, so two calls give 0 and then 1.
        assertEquals(0, bridge.getNoOfTimesGamePlayed());
        assertEquals(1, bridge.getNoOfTimesGamePlayed());
        // The launch count is only read here and matches the single launch.
        assertEquals(1, bridge.getNoOfTimesAppUsed());

        bridge.showJsMessage("Rock wins level 1!");
        assertEquals("Rock wins level 1!", ShadowToast.getTextOfLatestToast());

        fightEnds(activity);
        assertTrue(shown(MainActivity.homeButton) && shown(MainActivity.nextLevelButton));
        // showAppUi(false) hides all five overlay buttons, not just the start-screen ones.
        bridge.showAppUi(false);
        idleFor(0);
        assertFalse(shown(MainActivity.playButton) || shown(MainActivity.setting) || shown(MainActivity.removeAd)
                || shown(MainActivity.homeButton) || shown(MainActivity.nextLevelButton));
        // true brings the start-screen buttons back; home and next level are not checked.
        bridge.showAppUi(true);
        idleFor(0);
        assertTrue(shown(MainActivity.playButton) && shown(MainActivity.setting) && shown(MainActivity.removeAd));
    }

    @Test
    public void theRatePopupOpensFromTheSecondLaunchUntilTheStorePageOpened() {
        // The first launch starts nothing; the second starts the Rating popup.
        assertNull(shadowOf(launch()).getNextStartedActivity());
        Intent popup = shadowOf(launch()).getNextStartedActivity();
        assertEquals(Rating.class.getName(), popup.getComponent().getClassName());

        // Built with the popup's own intent so it sees the same extras.
        Rating rating = Robolectric.buildActivity(Rating.class, popup).setup().get();
        rating.findViewById(R.id.rateAppButton).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(rating).getNextStartedActivity().getAction());
        // Once the store page has been opened, a third launch no longer starts the popup.
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    private static WebResourceRequest request(String url) {
        // WebResourceRequest is an interface, so a plain GET main-frame request is built by hand.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // transferTo copies to the end of the stream, and the bytes are then decoded as UTF-8.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
