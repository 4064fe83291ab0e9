/*
 * Exercises the timer and overlay services under Robolectric and checks what they produce: the
 * delay before the overlay starts, the foreground notification, the overlay window and snake view,
 * the looping sound, and the snake's path animation. Each test builds services through overlay()
 * or timer(). It then reads the results back from the shadow window manager, from the
 * application's queues of started and stopped services, and from the MediaPlayer caught by the
 * create listener set in setUp. Time moves only when a test idles the main looper, so delayed work
 * runs at those points and nowhere else.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The timer and the overlay, with the preferences and bar heights that they read. */
@RunWith(RobolectricTestRunner.class)
public class AnimalOnScreenServicesTest {

    /**
     * The default SharedPreferences of this application is the store that Preferences reads, so a
     * commit here changes the values the services get.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Holds the most recent MediaPlayer that was created; a test sets it back to null to see
     * whether another one gets made.
     */
    private MediaPlayer player;

    @Before
    public void setUp() {
        // Real view animations let a test read snake.getAnimation() and step it with
        // getTransformation as the platform would.
        ShadowView.setUseRealViewAnimations(true);
        // ShadowMediaPlayer needs media info registered for a data source before a player can use
        // it; this gives the raw sound's resource URI a duration of 60000 ms and no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.python_sound),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
    }

    /**
     * Only creates the service, with no start command, so every check on the overlay depends on
     * what creation alone sets up.
     */
    private static ServiceController<AnimalOnScreenService> overlay() {
        return Robolectric.buildService(AnimalOnScreenService.class).create();
    }

    /**
     * Creates the timer and delivers one start command with flags 0 and start id 1, which begins
     * its countdown.
     */
    private static ServiceController<AnimalOnScreenTimerService> timer() {
        return Robolectric.buildService(AnimalOnScreenTimerService.class).create().startCommand(0, 1);
    }

    /**
     * Takes the next intent from the application's queue of started services, consuming it, and
     * returns null once the queue is empty.
     */
    private Intent nextStartedService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /**
     * Views added through the WindowManager, in the order they were added.
     */
    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /**
     * Uses the last window added, so when a test creates several overlays it sees the newest one.
     */
    private ImageView snake() {
        return windows().get(windows().size() - 1).findViewById(R.id.image);
    }

    /** The screen's height with the platform's status and navigation bars. */
    private int screenHeight() {
        // Adds the status and navigation bar heights from the system resources, the same dimen
        // names that Utils looks up, to the display height; the expected window and snake sizes
        // are built on this sum.
        Resources system = Resources.getSystem();
        return context.getResources().getDisplayMetrics().heightPixels
                + system.getDimensionPixelSize(system.getIdentifier("status_bar_height", "dimen", "android"))
                + system.getDimensionPixelSize(system.getIdentifier("navigation_bar_height", "dimen", "android"));
    }

    /**
     * The default timer_time of 10 seconds means nothing is started after 9 seconds and the
     * overlay is started once the tenth second passes, after which the timer has stopped itself.
     */
    @Test
    public void timerStartsTheOverlayAfterItsTimeAndStops() {
        ServiceController<AnimalOnScreenTimerService> timer = timer();
        shadowOf(getMainLooper()).idleFor(9, SECONDS);
        assertNull(nextStartedService());
        shadowOf(getMainLooper()).idleFor(1, SECONDS);
        assertEquals(AnimalOnScreenService.class.getName(), nextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
    }

    /**
     * The timer is destroyed before the looper is idled, and then a full minute passes with no
     * service being started.
     */
    @Test
    public void timerDestroyedFirstStartsNothing() {
        timer().destroy();
        shadowOf(getMainLooper()).idleFor(60, SECONDS);
        assertNull(nextStartedService());
    }

    @Test
    public void overlayShowsTheSnakeAndTurnsItAtThePathsEnd() {
        // The notification's tap intent opens MainActivity with the Notification extra set to
        // true, which MainActivity treats as a request to stop the overlay service.
        Notification notification = shadowOf(overlay().get()).getLastForegroundNotification();
        assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context.getString(R.string.tap_to_stop), notification.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("Notification", false));

        // The window is 50 px wider than the display and 180 px taller than screenHeight(), and it
        // is not touchable, so touches pass through to the apps underneath.
        LayoutParams window = (LayoutParams) windows().get(0).getLayoutParams();
        assertEquals(context.getResources().getDisplayMetrics().widthPixels + 50, window.width);
        assertEquals(screenHeight() + 180, window.height);
        assertEquals(LayoutParams.FLAG_NOT_TOUCHABLE, window.flags & LayoutParams.FLAG_NOT_TOUCHABLE);
        ImageView snake = snake();
        // The default size 1 gives a width of screenHeight * (1 + 2) / 20; the default speed 2
        // gives each of the 79 frames 50 - 10 * 2 = 30 ms.
        assertEquals(screenHeight() * 3 / 20, snake.getLayoutParams().width);
        AnimationDrawable frames = (AnimationDrawable) snake.getDrawable();
        assertEquals(79, frames.getNumberOfFrames());
        assertEquals(30, frames.getDuration(78));

        // Idling for 200 ms lets the overlay attach its first path animation; stepping that
        // animation at time 0 starts it with the snake visible.
        shadowOf(getMainLooper()).idleFor(200, MILLISECONDS);
        Animation path = snake.getAnimation();
        path.getTransformation(0, new Transformation());
        assertEquals(View.VISIBLE, snake.getVisibility());
        // Running to the path's end turns the snake to a rotation between 70 and 289 degrees and
        // replaces the animation with a new path object.
        path.getTransformation(path.getDuration(), new Transformation());
        assertTrue(snake.getRotation() >= 70 && snake.getRotation() <= 289);
        assertNotSame(path, snake.getAnimation());
    }

    @Test
    public void soundLoopsAtHalfVolumeOnlyWhenOn() {
        overlay();
        // Sound is on by default, so the player plays, loops and has its left volume at 0.5.
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
        // The player is cleared and sound switched off, so a second overlay must create no player
        // at all.
        player = null;
        preferences.edit().putBoolean("sound", false).commit();
        overlay();
        assertNull(player);
    }

    @Test
    public void notificationTapRemovesTheOverlayAndReleasesTheSound() {
        ServiceController<AnimalOnScreenService> overlay = overlay();
        Notification notification = shadowOf(overlay.get()).getLastForegroundNotification();
        // Building MainActivity from the notification's saved intent queues a stop for
        // AnimalOnScreenService.
        Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).create();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(AnimalOnScreenService.class.getName(), stopped.getComponent().getClassName());

        // The snake is read before destroy, because destroy removes every window; the player then
        // reaches END and, after one second of idling, the snake has no animation left.
        ImageView snake = snake();
        overlay.destroy();
        assertTrue(windows().isEmpty());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        shadowOf(getMainLooper()).idleFor(1, SECONDS);
        assertNull(snake.getAnimation());
    }

    @Test
    public void storedSizeAndSpeedSetTheSnakeAndItsFrames() {
        // For example, size 3 with speed 4 gives a width of 5 / 20 of screenHeight() and frames of
        // 10 ms, while size 0 with speed 0 gives 2 / 20 and 50 ms.
        for (int[] sizeAndSpeed : new int[][] {{0, 0}, {3, 4}}) {
            preferences.edit().putInt("size", sizeAndSpeed[0]).putInt("speed", sizeAndSpeed[1]).commit();
            overlay();
            assertEquals(screenHeight() * (sizeAndSpeed[0] + 2) / 20, snake().getLayoutParams().width);
            assertEquals(50 - 10 * sizeAndSpeed[1], ((AnimationDrawable) snake().getDrawable()).getDuration(0));
        }
    }

    @Test
    public void everyPathRunsTheWayTheSnakeFacesToBeyondTheWindow() {
        // Reflection calls the private setSnakeRotation and reads the translateAnimation field, so
        // both names must stay as they are in the service.
        AnimalOnScreenService service = overlay().get();
        LayoutParams window = (LayoutParams) windows().get(0).getLayoutParams();
        // The right angles plus four angles off the axes, in all four quadrants.
        for (int degrees : new int[] {0, 90, 180, 270, 30, 120, 200, 300}) {
            ReflectionHelpers.callInstanceMethod(service, "setSnakeRotation", ClassParameter.from(int.class, degrees));
            Animation path = ReflectionHelpers.getField(service, "translateAnimation");
            float[] from = position(path, 0);
            float[] to = position(path, path.getDuration());
            double dx = to[0] - from[0];
            double dy = to[1] - from[1];
            // Rotation turns clockwise from up, and screen y grows downward.
            double facing = dx * Math.sin(Math.toRadians(degrees)) - dy * Math.cos(Math.toRadians(degrees));
            // Divided by the path length, facing is the cosine between the movement and the
            // snake's heading, and it must be within 0.01 of 1; at 90 degrees it reduces to dx /
            // length, so the path must run right.
            assertEquals("at " + degrees, 1, facing / Math.hypot(dx, dy), 0.01);
            // The end translation must exceed half the window's width or half its height in size.
            assertTrue("at " + degrees, Math.abs(to[0]) > window.width / 2 || Math.abs(to[1]) > window.height / 2);
        }
    }

    /**
     * The animation is initialised with zero sizes and a start time of 0, then the translation is
     * read from its matrix at the given time.
     */
    private static float[] position(Animation path, long time) {
        Transformation transformation = new Transformation();
        float[] values = new float[9];
        path.initialize(0, 0, 0, 0);
        path.setStartTime(0);
        path.getTransformation(time, transformation);
        transformation.getMatrix().getValues(values);
        return new float[] {values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]};
    }
}
