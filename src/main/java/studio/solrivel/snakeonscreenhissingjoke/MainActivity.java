package studio.solrivel.snakeonscreenhissingjoke;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Starts the prank, or stops it when opened from the overlay's notification.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("Notification", false)) {
            stopService(new Intent(this, AnimalOnScreenService.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        App.loadInterstitialAd();
        findViewById(R.id.start).setOnClickListener(v -> {
            // The overlay needs the permission to draw over other apps, granted on its own screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)) {
                startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
            } else if (!App.showInterstitialAd(this::startTimer)) {
                startTimer();
            }
        });
    }

    private void startTimer() {
        startService(new Intent(this, AnimalOnScreenTimerService.class));
        finish();
    }
}
