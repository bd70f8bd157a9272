/*
 * Hosts the game as a local web page in a WebView and lays native buttons, settings, purchases and
 * interstitial ads over it. Native buttons call JavaScript functions in the page, while a
 * JavaScriptReceiver lets the page call back into this activity. The "GameData" preferences carry
 * the launch count, the ad switch and purchase flags across runs, and both the billing callbacks
 * and the restore tab write them. Ads hang on the adTimerCompleted flag: a timer sets it, a play
 * or next-level tap shows an interstitial only while it is set, and closing that ad starts the
 * timer again.
 */
package app.talritra.rockPaperScissorSimulator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.LevelPlayInterstitialListener;

public class MainActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    /**
     * Static, so they are reachable without an instance; each onCreate overwrites them with the
     * views of the newest activity.
     */
    public static TextView playButton, nextLevelButton;
    public static ImageView removeAd, setting, homeButton;
    public static LinearLayout settingsContainer;
    private ImageView relaxingTangleBannerAd;
    /**
     * Used both as the billing product id and as the preference key of its purchased flag.
     */
    private final String removeAdsProductId = "remove_advertisement";

    private BillingProcessor bp;
    private SharedPreferences gameData;
    private SharedPreferences.Editor gameDataEditor;

    private WebView mainWebView;

    /**
     * adLoadingError starts true so the first ad request that finds no ready ad schedules a
     * reload; adTimerCounter is in minutes.
     */
    private boolean adLoadingError = true, adTimerCompleted = false, showAdvertisement = true;
    /**
     * These counters are never reset, so they cap retries for the life of the activity: load
     * retries stop after 3 load failures, show retries after 2 show failures.
     */
    private int interstitialAdLoadFailCount = 0, interstitialAdShowFailCount = 0, adTimerCounter = 3;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        gameData = getSharedPreferences("GameData", MODE_PRIVATE);
        // One editor is reused by every write in this activity; each apply commits whatever was
        // put since the previous apply.
        gameDataEditor = gameData.edit();
        // With no stored value this is true, so ads and the promo banner appear until a purchase,
        // a restore or a banner tap stores false.
        showAdvertisement = gameData.getBoolean("showAdvertisement", true);
        boolean showRelaxingTangleBannerAd = gameData.getBoolean("showRelaxingTangleBannerAd", true);
        int noOfTimesAppUsed = gameData.getInt("noOfTimesAppUsed", 0);
        // The count is read before it is incremented, so on a first launch 0 is read and 1 is
        // stored, and the rate check below sees 0.
        gameDataEditor.putInt("noOfTimesAppUsed", noOfTimesAppUsed + 1).apply();
        // From the second launch on, the rate popup opens until Rating has opened the store page.
        if (noOfTimesAppUsed > 0 && getSharedPreferences("AppSettings", MODE_PRIVATE).getBoolean("showRateAppPopup", true))
            startActivity(new Intent(this, Rating.class));

        // Billing callbacks arrive at this activity through IBillingHandler; the processor is
        // released in onDestroy.
        bp = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
        bp.initialize();

        if(isRussianLanguage())
            adTimerCounter = 3;

        removeAd = findViewById(R.id.removeAd);
        playButton = findViewById(R.id.playButton);
        nextLevelButton = findViewById(R.id.nextLevelButton);
        setting = findViewById(R.id.setting);
        homeButton = findViewById(R.id.homeButton);
        settingsContainer = findViewById(R.id.settingsContainer);
        relaxingTangleBannerAd = findViewById(R.id.relaxingTanglePromo);

        // With ads off, no listener, SDK init or timer is set up, so adTimerCompleted stays false
        // and play taps never try to show an ad.
        if (showAdvertisement) {
            if (showRelaxingTangleBannerAd) {
                relaxingTangleBannerAd.setVisibility(View.VISIBLE);
            }
            // The listener is set before init and the first load, so a failure of that first load
            // is already counted.
            prepareInterstitialAd();
            IronSource.init(this, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
            IronSource.loadInterstitial();
            startAdTimer(adTimerCounter); // time in minutes
        }

        setting.setOnClickListener(v -> {
            if (settingsContainer.getVisibility() == View.VISIBLE) {
                settingsContainer.setVisibility(View.GONE);
            } else {
                settingsContainer.setVisibility(View.VISIBLE);
            }
        });

        // Storing false hides the promo on later launches; in this session it stays visible until
        // hideAppUi or a purchase hides it.
        relaxingTangleBannerAd.setOnClickListener(view -> {
            gameDataEditor.putBoolean("showRelaxingTangleBannerAd", false).apply();
            openAppUrl("https://play.google.com/store/apps/details?id=com.example.puzzleapp");
        });

        findViewById(R.id.settingActivityTab).setOnClickListener(view -> startActivity(new Intent(this, Settings.class)));

        mainWebView = findViewById(R.id.mainWebView);

        WebSettings settings = mainWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        JavaScriptReceiver receiver = new JavaScriptReceiver(this, this);
        // The page's JavaScript reaches the receiver under the name JSReceiver.
        mainWebView.addJavascriptInterface(receiver, "JSReceiver");

        // Serves app assets under /assets/ and resources under /res/ on the loader's default host,
        // which is the host loadMainWebView requests.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
                .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
                .build();

        mainWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(@NonNull WebView view, String url) {
                // http and https links go to an external app through ACTION_VIEW, and returning
                // true keeps the WebView from navigating; any other URL returns false and loads
                // inside the WebView.
                if ((url != null && url.startsWith("http://")) ||
                        url.startsWith("https://")) {
                    view.getContext().startActivity(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    return true;
                }
                return false;
            }
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // The loader returns null for paths it does not handle, which lets the WebView
                // fetch those requests itself.
                return assetLoader.shouldInterceptRequest(request.getUrl());
            }
        });

        // Hides the native overlay, may start an ad, then tells the page to start play.
        playButton.setOnClickListener(v -> {
            hideAppUi();
            // show an interstitial once the ad timer has elapsed
            if (showAdvertisement && adTimerCompleted) {
                showInterstitialAdWithDelay();
            }
            mainWebView.loadUrl("javascript:playButtonClicked()");
        });

        nextLevelButton.setOnClickListener(v -> {
            hideAppUi();
            // show an interstitial once the ad timer has elapsed
            if (showAdvertisement && adTimerCompleted) {
                showInterstitialAdWithDelay();
            }
            mainWebView.loadUrl("javascript:nextLevelButtonClicked()");
        });

        // Returns the page to its level list and hides the buttons that only make sense after a
        // level.
        homeButton.setOnClickListener(v -> {
            mainWebView.loadUrl("javascript:showLevelsContainer()");
            nextLevelButton.setVisibility(View.GONE);
            homeButton.setVisibility(View.GONE);
        });

        removeAd.setOnClickListener(v -> {
            // Reads the flag that onProductPurchased or a restore stored, not the billing library.
            if (gameData.getBoolean(removeAdsProductId, false)) {
                centerToastShort(getString(R.string.already_purchased));
            } else {
                if (bp != null) {
                    bp.purchase(this, removeAdsProductId);
                } else {
                    centerToastShort("Billing not initialized yet");
                }
            }
        });

        //Restore the purchase
        findViewById(R.id.restorePurchasesTab).setOnClickListener(view -> {
            if (bp != null) {
                bp.loadOwnedPurchasesFromGoogle();
                // Any owned product or subscription counts as a restore and turns ads off, even
                // one that matches neither id below.
                if (bp.listOwnedProducts().size() == 0 && bp.listOwnedSubscriptions().size() == 0) {
                    centerToastShort(getString(R.string.no_purchase_found));
                } else {
                    showAdvertisement = false;
                    gameDataEditor.putBoolean("showAdvertisement", false);
                    gameDataEditor.putBoolean("anyPurchaseMade", true);
                    gameDataEditor.apply();

                    // Only the remove-ads id sets its own flag; other owned products change
                    // nothing here.
                    for (String productId : bp.listOwnedProducts()) {
                        if (removeAdsProductId.equals(productId)) {
                            gameDataEditor.putBoolean(removeAdsProductId, true);
                        }
                    }

                    for (String productId : bp.listOwnedSubscriptions()) {
                        if ("premium_for_1_month_sub".equals(productId)) {
                            gameDataEditor.putBoolean("premiumFor1Month", true);
                        }
                    }

                    // Commits the product flags that were put after the first apply.
                    gameDataEditor.apply();
                    relaxingTangleBannerAd.setVisibility(View.GONE);
                    centerToastShort(getString(R.string.purchase_restored_successfully_message));
                }
            } else {
                centerToastShort("Billing not initialized yet");
            }
        });

        loadMainWebView();
    }

    private void loadMainWebView() {
        // Clearing cache and history before each load makes the page start fresh with no back
        // navigation.
        mainWebView.clearCache(true);
        mainWebView.clearHistory();

        mainWebView.loadUrl("https://appassets.androidplatform.net/assets/index.html");
    }

    private void startAdTimer(int timeInMinute) {
        Handler adTimerHandler = new Handler(Looper.getMainLooper());
        // The delay is in milliseconds, so 3 minutes becomes 3 * 60000 = 180000 ms. The timer
        // fires once; the gate is closed again when an ad is shown, and the timer is restarted
        // only when that ad closes (a failed show reopens the gate at once).
        adTimerHandler.postDelayed(() -> adTimerCompleted = true, timeInMinute * 60000);
    }

    private boolean isRussianLanguage() {
        // Reads the system-wide locale rather than the app's, and returns true only for the
        // language code "ru".
        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        return language.equals("ru");
    }
    private void openAppUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // The catch turns a missing handler for the view intent into a toast instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            centerToastShort("No app found to open this link");
        }
    }

    /**
     * Hides every native overlay, the promo banner included, so nothing covers the page during
     * play.
     */
    private void hideAppUi() {
        playButton.setVisibility(View.GONE);
        nextLevelButton.setVisibility(View.GONE);
        setting.setVisibility(View.GONE);
        homeButton.setVisibility(View.GONE);
        removeAd.setVisibility(View.GONE);
        settingsContainer.setVisibility(View.GONE);
        relaxingTangleBannerAd.setVisibility(View.GONE);
    }

    /**
     * No gravity is set, so the toast appears at the default position.
     */
    private void centerToastShort(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Interstitial Advertisement related code starts here

    private void prepareInterstitialAd() {
        // Only load failures, show failures and closes act; the other callbacks are empty.
        IronSource.setLevelPlayInterstitialListener(new LevelPlayInterstitialListener() {
            @Override
            public void onAdReady(AdInfo adInfo) {

            }

            @Override
            public void onAdLoadFailed(IronSourceError ironSourceError) {
                // Marks the failure so the next showInterstitialAdWithDelay schedules one reload.
                adLoadingError = true;
                interstitialAdLoadFailCount++;
            }

            @Override
            public void onAdShowSucceeded(AdInfo adInfo) {

            }

            @Override
            public void onAdShowFailed(IronSourceError ironSourceError, AdInfo adInfo) {
                interstitialAdShowFailCount++;
                // No ad was shown, so onAdClosed will not restart the timer: reopen the gate.
                adTimerCompleted = true;
                // The first show failure schedules a reload one minute later; from the second
                // failure on, none is scheduled.
                if (interstitialAdShowFailCount < 2) {
                    new Handler(Looper.getMainLooper()).postDelayed(IronSource::loadInterstitial, 60000);
                }
            }

            @Override
            public void onAdClicked(AdInfo adInfo) {

            }

            @Override
            public void onAdOpened(AdInfo adInfo) {

            }

            @Override
            public void onAdClosed(AdInfo adInfo) {
                // The next ad can come no sooner than adTimerCounter minutes after this close, 3
                // by default.
                startAdTimer(adTimerCounter);
                IronSource.loadInterstitial(); //Load the next ad
            }
        });
    }


    private void showInterstitialAdWithDelay() {
        // When no ad is ready, adTimerCompleted stays true so the next tap tries again; a reload
        // is scheduled only if the last load failed and fewer than 3 loads have failed, e.g. after
        // a third failure the count is 3 and none is scheduled.
        if (IronSource.isInterstitialReady()) {
            adLoadingError = false;
            // Closes the gate until onAdClosed restarts the timer or onAdShowFailed reopens it.
            adTimerCompleted = false;
            IronSource.showInterstitial("DefaultInterstitial");
        } else {
            if (adLoadingError) {
                // Clearing the flag allows just one scheduled reload per load failure, even if
                // several taps arrive meanwhile.
                adLoadingError = false;
                if (interstitialAdLoadFailCount < 3) {
                    new Handler(Looper.getMainLooper()).postDelayed(IronSource::loadInterstitial, 60000);
                }
            }
        }
    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onProductPurchased(@NonNull String productId, TransactionDetails details) {
        // Any purchased product turns ads and the promo off, not only the remove-ads product.
        showAdvertisement = false;
        gameDataEditor.putBoolean("showAdvertisement", false);
        gameDataEditor.putBoolean("anyPurchaseMade", true);
        gameDataEditor.apply();
        relaxingTangleBannerAd.setVisibility(View.GONE);
        centerToastShort(getString(R.string.purchased_successfully));
        if (removeAdsProductId.equals(productId)) {
            gameDataEditor.putBoolean(removeAdsProductId, true);
        }
        gameDataEditor.apply();
    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Only a user cancel shows a message; other billing errors pass silently.
        if (errorCode == Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            centerToastShort(getString(R.string.purchase_cancelled));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The billing library sees the result first; results it does not claim go to the default
        // handling.
        if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad SDK is resumed and paused in step with this activity's lifecycle.
        IronSource.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);

        // pause the background audio
        mainWebView.loadUrl("javascript:pauseFightAudio()");
    }

    @Override
    protected void onDestroy() {
        // The billing processor is released before the activity is torn down.
        if (bp != null) bp.release();
        super.onDestroy();
    }

}
