/*
 * Settings screen whose tabs each lead elsewhere: a share chooser, store pages, an Instagram
 * profile, the About and donation screens, or back. External links go through openAppUrl, which
 * catches a missing handler and shows a long toast instead. The resources field is set first in
 * onCreate because both the share tab and openAppUrl read strings from it.
 */
package app.talritra.rockPaperScissorSimulator;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {

    /**
     * Assigned at the top of onCreate, before any listener can fire, so click handlers can read
     * it.
     */
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        res = getResources();
        TextView shareTab = findViewById(R.id.shareTab);
        TextView rateTab = findViewById(R.id.rateTab);
        TextView aboutTab = findViewById(R.id.aboutTab);
        TextView tangleAppTab = findViewById(R.id.tangleAppTab);
        ImageView instagramTab = findViewById(R.id.instagramTab);
        ImageView backTab = findViewById(R.id.backTab);
        TextView donationTab = findViewById(R.id.donationTab);

        // Sends the app name as the subject and a newline plus the store link as the text; any
        // failure is only printed, with no message shown.
        shareTab.setOnClickListener(v-> {
            try {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, res.getString(R.string.app_name));
                sendIntent.putExtra(Intent.EXTRA_TEXT,"\n https://play.google.com/store/apps/details?id=com.example.cardapp");
                // The chooser lets the user pick the target app each time, with the share_app
                // string as its title.
                Intent shareIntent = Intent.createChooser(sendIntent, res.getString(R.string.share_app));
                startActivity(shareIntent);
            } catch(Exception e) { e.printStackTrace();}
        });

        rateTab.setOnClickListener(v -> openAppUrl("https://play.google.com/store/apps/details?id=com.example.cardapp"));

        aboutTab.setOnClickListener(v -> startActivity(new Intent(Settings.this, About.class)));

        instagramTab.setOnClickListener(v -> openAppUrl("https://www.instagram.com/example.user/"));

        tangleAppTab.setOnClickListener(v -> openAppUrl("https://play.google.com/store/apps/details?id=com.example.puzzleapp"));

        donationTab.setOnClickListener(v -> startActivity(new Intent(Settings.this, DonationActivity.class)));

        backTab.setOnClickListener(v -> finish());
    }

    /**
     * Shows the app_not_found string as a long toast when no app can open the link.
     */
    private void openAppUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, res.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
        }
    }

}
