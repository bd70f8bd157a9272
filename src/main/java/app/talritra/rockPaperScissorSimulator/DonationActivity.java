/*
 * Offers five one-time in-app donations through the anjlab BillingProcessor, shows each product's
 * price, and remembers each finished donation as a boolean in the private "GameData" preferences.
 * onCreate binds the views, then creates and initializes the processor on a background thread, and
 * makes each price label start a purchase. A tap is refused when that product's flag is already
 * set or the processor does not exist yet. After billing reports it is ready, onBillingInitialized
 * loads owned purchases and posts each product's price text to its label on the UI thread.
 * onProductPurchased sets the matching flag, onActivityResult passes purchase results to the
 * processor first, and onDestroy releases the processor.
 */
package app.talritra.rockPaperScissorSimulator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

public class DonationActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    /**
     * Drives the price loop in onBillingInitialized. Each id must match a case there and in
     * onProductPurchased, or its price is never shown and its purchase is never recorded.
     */
    private final String[] productIds = {"book", "ice_cream", "burger", "cycle", "laptop"};
    TextView bookPrice, iceCreamPrice, burgerPrice, cyclePrice, laptopPrice;
    LinearLayout bookDonation, iceCreamDonation, burgerDonation, cycleDonation, laptopDonation;
    /**
     * Assigned on a background thread, so it stays null until that thread runs. Code that uses it
     * from the UI checks for null first.
     */
    BillingProcessor bp;
    SharedPreferences gameData;
    /**
     * A single editor made in onCreate and reused by every purchase callback. Its changes are kept
     * only when apply is called.
     */
    private SharedPreferences.Editor gameDataEditor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        gameData = getSharedPreferences("GameData", MODE_PRIVATE);
        gameDataEditor = gameData.edit();
        bookPrice = findViewById(R.id.bookPrice);
        iceCreamPrice = findViewById(R.id.iceCreamPrice);
        burgerPrice = findViewById(R.id.burgerPrice);
        cyclePrice = findViewById(R.id.cyclePrice);
        laptopPrice = findViewById(R.id.laptopPrice);
        bookDonation = findViewById(R.id.bookDonation);
        iceCreamDonation = findViewById(R.id.iceCreamDonation);
        burgerDonation = findViewById(R.id.burgerDonation);
        cycleDonation = findViewById(R.id.cycleDonation);
        laptopDonation = findViewById(R.id.laptopDonation);
        ImageView backTab = findViewById(R.id.backTab);
        backTab.setOnClickListener(v -> finish());
        // Creates and initializes the processor off the main thread. This activity is passed as
        // the handler, so it receives the initialization, purchase and error callbacks.
        new Thread() {
            @Override
            public void run() {
                bp = BillingProcessor.newBillingProcessor(DonationActivity.this,
                        "YOUR_GOOGLE_PLAY_LICENSE_KEY", // Your Google Play public key
                        DonationActivity.this);
                bp.initialize();
            }
        }.start();
        // Shows the same three outcomes as the other four labels. A set flag gives the
        // already-purchased toast, a null processor gives the "not initialized" toast, and
        // otherwise the purchase flow starts for the product id. The flag keys differ from the
        // ids; for example, "ice_cream" uses "iceCreamDonated".
        bookPrice.setOnClickListener(v -> {
            if (gameData.getBoolean("bookDonated", false))
                showShortToastMessage(getString(R.string.already_purchased));
            else if (bp != null) bp.purchase(DonationActivity.this, "book");
            else showShortToastMessage("Billing not initialized yet");
        });
        iceCreamPrice.setOnClickListener(v -> {
            if (gameData.getBoolean("iceCreamDonated", false))
                showShortToastMessage(getString(R.string.already_purchased));
            else if (bp != null) bp.purchase(DonationActivity.this, "ice_cream");
            else showShortToastMessage("Billing not initialized yet");
        });
        burgerPrice.setOnClickListener(v -> {
            if (gameData.getBoolean("burgerDonated", false))
                showShortToastMessage(getString(R.string.already_purchased));
            else if (bp != null) bp.purchase(DonationActivity.this, "burger");
            else showShortToastMessage("Billing not initialized yet");
        });
        cyclePrice.setOnClickListener(v -> {
            if (gameData.getBoolean("cycleDonated", false))
                showShortToastMessage(getString(R.string.already_purchased));
            else if (bp != null) bp.purchase(DonationActivity.this, "cycle");
            else showShortToastMessage("Billing not initialized yet");
        });
        laptopPrice.setOnClickListener(v -> {
            if (gameData.getBoolean("laptopDonated", false))
                showShortToastMessage(getString(R.string.already_purchased));
            else if (bp != null) bp.purchase(DonationActivity.this, "laptop");
            else showShortToastMessage("Billing not initialized yet");
        });
    }
    private void showShortToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    /**
     * Thanks the user for any product id. A known id sets its flag, so "burger" stores
     * burgerDonated = true. An unknown id matches no case and leaves the preferences unchanged.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        showShortToastMessage(getString(R.string.donation_thanks));
        switch (productId) {
            case "book":
                gameDataEditor.putBoolean("bookDonated", true);
                break;
            case "ice_cream":
                gameDataEditor.putBoolean("iceCreamDonated", true);
                break;
            case "burger":
                gameDataEditor.putBoolean("burgerDonated", true);
                break;
            case "cycle":
                gameDataEditor.putBoolean("cycleDonated", true);
                break;
            case "laptop":
                gameDataEditor.putBoolean("laptopDonated", true);
                break;
        }
        // apply updates the in-memory preferences at once and writes to disk later. A second tap
        // on the same label then sees the flag right away and is refused.
        gameDataEditor.apply();
    }
    @Override
    public void onPurchaseHistoryRestored() {
        // Can be used to restore previous purchases
    }
    /**
     * Only a cancel by the user gets feedback; all other billing errors are silent.
     */
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        if (errorCode == Constants.BILLING_RESPONSE_RESULT_USER_CANCELED) {
            showShortToastMessage(getString(R.string.purchase_cancelled));
        }
    }
    @Override
    public void onBillingInitialized() {
        // Price lookups run on a new worker thread, and every label change is posted back with
        // runOnUiThread, because views may only be changed on the main thread.
        new Thread() {
            @Override
            public void run() {
                // Gives this new thread its own Looper. This is allowed only once per thread,
                // which holds here because the thread is fresh.
                Looper.prepare();
                // Runs before the price loop. Its result is not used in this method.
                bp.loadOwnedPurchasesFromGoogle();
                for (String productId : productIds) {
                    // Null when the listing cannot be fetched. That product's label then keeps the
                    // text from the layout.
                    SkuDetails productDetails = bp.getPurchaseListingDetails(productId);
                    switch (productId) {
                        case "book":
                            if (productDetails != null) {
                                runOnUiThread(() -> {
                                    // Any exception while setting a label is printed and skipped,
                                    // so the remaining labels still update.
                                    try {
                                        bookPrice.setText(productDetails.priceText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            break;
                        case "ice_cream":
                            if (productDetails != null) {
                                runOnUiThread(() -> {
                                    try {
                                        iceCreamPrice.setText(productDetails.priceText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            break;
                        case "burger":
                            if (productDetails != null) {
                                runOnUiThread(() -> {
                                    try {
                                        burgerPrice.setText(productDetails.priceText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            break;
                        case "cycle":
                            if (productDetails != null) {
                                runOnUiThread(() -> {
                                    try {
                                        cyclePrice.setText(productDetails.priceText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            break;
                        case "laptop":
                            if (productDetails != null) {
                                runOnUiThread(() -> {
                                    try {
                                        laptopPrice.setText(productDetails.priceText);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                });
                            }
                            break;
                    }
                }
            }
        }.start();
    }
    /**
     * The processor sees the purchase flow result first. Default handling runs only when the
     * processor reports that it did not consume the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    protected void onDestroy() {
        // The processor may still be null if the creating thread has not run yet, so release is
        // called only once it exists.
        if (bp != null) {
            bp.release();
        }
        super.onDestroy();
    }
}
