/*
 * Walks through one full use of the app in a single Robolectric run and prints what a user would
 * meet instead of asserting it. The output covers the notification text, the overlay and snake
 * sizes, the first path and turn, and whether the window and sound are gone after a tap on the
 * notification. Robolectric records service starts without running them, so each queued intent is
 * handed to startService, which builds the service it names. The main looper is idled so that the
 * ad can close, the timer can run out and the snake's animation can begin.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as a phone would, with Robolectric as the host, and prints what the user meets.
 * Kept out of the test run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by the create listener; it stays null when sound is off and no player is made.
     */
    private MediaPlayer player;

    @Test
    public void start() throws Exception {
        // The same real view animations and registered sound source that
        // AnimalOnScreenServicesTest uses.
        ShadowView.setUseRealViewAnimations(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.python_sound),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);

        // The package manager's launch intent, as a home screen would send it.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // The user lets the app draw over other apps, taps Start and closes the ad; the timer runs out.
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.start).performClick();
        // Idling runs the ad's posted close callback, which queues the timer service.
        shadowOf(getMainLooper()).idle();
        startService(shadowOf(app).getNextStartedService());
        // Idles one second at a time until the timer's countdown queues the overlay service.
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) == null) shadowOf(getMainLooper()).idleFor(1, SECONDS);
        ServiceController<? extends Service> overlay = startService(started);

        Notification notification = shadowOf(overlay.get()).getLastForegroundNotification();
        System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + " / " + notification.extras.get(Notification.EXTRA_TEXT));
        // The newest window, which is the overlay's.
        View window = windows().get(windows().size() - 1);
        View snake = window.findViewById(R.id.image);
        System.out.println("Overlay window: " + window.getLayoutParams().width + " x " + window.getLayoutParams().height
                + " px; snake: " + snake.getLayoutParams().width + " x " + snake.getLayoutParams().height + " px, facing " + snake.getRotation());
        // Frames drive the snake's first path to its end.
        shadowOf(getMainLooper()).idleFor(1, SECONDS);
        Animation path = snake.getAnimation();
        // Steps the path from the current uptime in 16 ms increments until getTransformation
        // returns false at the animation's end.
        long time = SystemClock.uptimeMillis();
        while (path.getTransformation(time, new Transformation())) time += 16;
        System.out.println("First path: " + path.getDuration() + " ms, then it turns to " + snake.getRotation()
                + "; sound playing: " + (player != null && player.isPlaying()));

        // The user taps the notification; Android destroys the service that it stops.
        notification.contentIntent.send();
        // Sending the PendingIntent only queues the activity intent, so it is taken from the queue
        // and built into MainActivity, which stops the overlay.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).create();
        // Robolectric records the stop but does not destroy the service, so the destroy is done
        // here.
        if (shadowOf(app).getNextStoppedService() != null) overlay.destroy();
        // A null player counts as released, since no sound was ever made.
        System.out.println("Overlay window gone: " + !windows().contains(window)
                + "; sound released: " + (player == null || shadowOf(player).getState() == ShadowMediaPlayer.State.END));
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Creates the service that an intent names and hands it the intent, as Android does. */
    @SuppressWarnings("unchecked")
    private static ServiceController<? extends Service> startService(Intent intent) throws Exception {
        // Loads the service class from the component name; the cast is unchecked and holds only
        // for intents that name a Service.
        Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }
}
