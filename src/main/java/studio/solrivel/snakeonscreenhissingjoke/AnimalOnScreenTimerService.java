/*
 * Delays the snake overlay: each start command waits Preferences.getTimerTime seconds, then starts
 * AnimalOnScreenService in the foreground and stops itself; onDestroy cancels a start still
 * pending.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.content.ContextCompat;

public class AnimalOnScreenTimerService extends Service {

    private Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler = new Handler();
        handler.postDelayed(() -> {
            ContextCompat.startForegroundService(this, new Intent(this, AnimalOnScreenService.class));
            stopSelf();
        }, Preferences.getTimerTime(this)*1000);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
