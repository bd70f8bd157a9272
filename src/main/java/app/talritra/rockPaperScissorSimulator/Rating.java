/*
 * Shows a rate prompt and at the same time requests an in-app review through InAppReviewHelper.
 * Opening the store page stores showRateAppPopup as false in "AppSettings", which MainActivity
 * checks at launch before opening this screen again; if no app can open the page, a message
 * appears and the flag stays unset, so the prompt returns on the next launch.
 */
package app.talritra.rockPaperScissorSimulator;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Rating extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rating);

        TextView rateAppButton = findViewById(R.id.rateAppButton);
        ImageView backTab = findViewById(R.id.backTab);

        rateAppButton.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.example.cardapp"));

            try {
                startActivity(intent);
                // stop showing the rate popup once the store page was opened
                SharedPreferences.Editor setPrefData = getSharedPreferences("AppSettings", MODE_PRIVATE).edit();
                setPrefData.putBoolean("showRateAppPopup", false);
                setPrefData.apply();
            } catch (Exception e) {
                Toast.makeText(this, getBaseContext().getResources().getString(R.string.app_not_found), Toast.LENGTH_SHORT).show();
            }
        });

        backTab.setOnClickListener(v -> finish());

        // Requested on every creation, whether or not the button is tapped.
        new InAppReviewHelper(this).requestAndLaunchReviewFlow();
    }
}
