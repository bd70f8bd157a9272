/*
 * Exposes methods to page scripts running in a WebView: counters, toasts, and switching
 * MainActivity's static buttons on or off. It reads the same GameData preferences file that the
 * donation screen writes. View changes are posted to the main looper because bridge calls do not
 * arrive on the UI thread.
 */
package app.talritra.rockPaperScissorSimulator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class JavaScriptReceiver {
    Context context;
    Activity activity;
    private final SharedPreferences gameData;
    /**
     * Per-instance counter that is not saved; it restarts at 0 with each new receiver.
     */
    private int noOfTimesGamePlayed = 0;
    JavaScriptReceiver(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
        gameData = context.getSharedPreferences("GameData", Context.MODE_PRIVATE);
    }
    @JavascriptInterface
    public int getNoOfTimesGamePlayed() {
        // Post-increment returns the old value: the first call gives 0, the second 1, the third 2.
        return noOfTimesGamePlayed++;
    }
    @JavascriptInterface
    public int getNoOfTimesAppUsed() {
        return gameData.getInt("noOfTimesAppUsed", 0);
    }
    @JavascriptInterface
    public void showJsMessage(String message) {
        showLongToastMessage(message);
    }
    @JavascriptInterface
    public void showAppUi(boolean value) {
        // true shows settings, remove-ad and play; false hides those plus home and next-level, so
        // showing never brings home or next-level back.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (value) {
                MainActivity.setting.setVisibility(View.VISIBLE);
                MainActivity.removeAd.setVisibility(View.VISIBLE);
                MainActivity.playButton.setVisibility(View.VISIBLE);
            } else {
                MainActivity.removeAd.setVisibility(View.GONE);
                MainActivity.playButton.setVisibility(View.GONE);
                MainActivity.homeButton.setVisibility(View.GONE);
                MainActivity.setting.setVisibility(View.GONE);
                MainActivity.nextLevelButton.setVisibility(View.GONE);
            }
        });
    }
    @JavascriptInterface
    public void showNextLevelButton( ) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MainActivity.homeButton.setVisibility(View.VISIBLE);
            // Home appears at once and next-level 700 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> MainActivity.nextLevelButton.setVisibility(View.VISIBLE), 700);
        });
    }
    public void showLongToastMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
