/*
 * Shows the app's name with its installed version, and offers two links that open in an outside
 * viewer plus a back control that closes the screen. The version comes from the package manager,
 * with "1.0" used if the package lookup fails. Both link taps go through openAppUrl, which shows a
 * toast instead of crashing when the link cannot be opened.
 */
package app.talritra.rockPaperScissorSimulator;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class About extends AppCompatActivity {

    /**
     * Set in onCreate before any listener is attached, so openAppUrl can always read the not-found
     * message from it.
     */
    Resources res;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        res = getResources();
        
        TextView appVersion = findViewById(R.id.appVersion);
        TextView privacyPolicyTab = findViewById(R.id.privacyPolicyTab);
        TextView icons8 = findViewById(R.id.icons8);
        ImageView backTab = findViewById(R.id.backTab);

        
        String versionName;

        // Looks up this app's own package; if the lookup throws, the label falls back to "1.0".
        try {
            versionName = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "1.0";
            e.printStackTrace();
        }
        // Joins the app name and version with a colon, so version 2.3 gives a label ending in ":
        // 2.3".
        appVersion.setText(String.format("%s: %s", res.getString(R.string.app_name), versionName));
    
        privacyPolicyTab.setOnClickListener(v -> {
            
            openAppUrl("https://docs.google.com/document/d/e/2PACX-1vR6pRE_e2kgJ4lENnOf7pniOMGzlbCbRtaqyulRKFHemiZ08WlZ_ooLOEMtN6dmHnLgCQk7wuwL7CYi/pub");

        });

    
        icons8.setOnClickListener(v -> openAppUrl("https://icons8.com"));
    
        backTab.setOnClickListener(v -> finish());
        
    }
    
    /**
     * Sends the URL as an ACTION_VIEW intent; if startActivity throws, for example when no
     * installed app can handle the link, a long toast with the app_not_found text replaces the
     * crash.
     */
    private void openAppUrl(String url) {
        
        Intent intent = new Intent(Intent.ACTION_VIEW);
    
        intent.setData(Uri.parse(url));
        try {
        
            startActivity(intent);
        
        } catch (Exception ex) {
            Toast.makeText(this, res.getString(R.string.app_not_found), Toast.LENGTH_LONG).show();
        }
    }
}
