/*
 * Exercises MainActivity together with the App class that the manifest installs. It covers the
 * three outcomes of tapping Start and the load, show and close cycle of the interstitial ad.
 * InterstitialAd posts its load results and close callbacks to the main looper, so the tests idle
 * the looper to let them run. The removed-ads flag is set through a static method, so restoreAds
 * resets it after every test.
 */
package studio.solrivel.snakeonscreenhissingjoke;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Launch, start and ads: MainActivity with the manifest's App. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * Counts how many times a close listener has run.
     */
    private final AtomicInteger closed = new AtomicInteger();

    @After
    public void restoreAds() {
        App.setRemovedAds(false);
    }

    /**
     * Runs the activity through its full setup and then clicks Start.
     */
    private static MainActivity launchAndTapStart() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        return activity;
    }

    /**
     * Class name of the next queued started service, or null when none is queued.
     */
    private static String nextStartedService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void launchShowsStartAndLoadsTheAd() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertTrue(activity.findViewById(R.id.start).isShown());
        // Idling lets the load started in onCreate answer, after which a show succeeds.
        shadowOf(getMainLooper()).idle();
        assertTrue(App.showInterstitialAd(closed::incrementAndGet));
    }

    @Test
    public void startWithoutOverlayPermissionOpensItsGrantScreen() {
        // Without overlay permission the click opens the grant screen for this package, and no
        // service starts even after idling.
        MainActivity activity = launchAndTapStart();
        Intent grant = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
        assertEquals("package:" + activity.getPackageName(), grant.getDataString());
        shadowOf(getMainLooper()).idle();
        assertNull(nextStartedService());
    }

    @Test
    public void startShowsTheLoadedAdThenStartsTheTimer() {
        // The ad shows, so the timer starts only when the close callback runs on idle, and the
        // activity finishes at that point.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launchAndTapStart();
        assertNull(nextStartedService());
        shadowOf(getMainLooper()).idle();
        assertEquals(AnimalOnScreenTimerService.class.getName(), nextStartedService());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startWithNoAdShownStartsTheTimerAtOnce() {
        ShadowSettings.setCanDrawOverlays(true);
        // With ads removed the show returns false, so the click starts the timer and finishes the
        // activity at once.
        App.setRemovedAds(true);
        assertTrue(launchAndTapStart().isFinishing());
        assertEquals(AnimalOnScreenTimerService.class.getName(), nextStartedService());
    }

    @Test
    public void shownAdCallsTheListenerOnCloseAndPreloadsTheNext() {
        // The listener runs on idle, not during the show itself; the second show succeeding proves
        // a new ad was loaded after the close.
        App.loadInterstitialAd();
        shadowOf(getMainLooper()).idle();
        assertTrue(App.showInterstitialAd(closed::incrementAndGet));
        assertEquals(0, closed.get());
        shadowOf(getMainLooper()).idle();
        assertEquals(1, closed.get());
        assertTrue(App.showInterstitialAd(closed::incrementAndGet));
    }

    @Test
    public void removedAdsAreNeitherLoadedNorShownAndAShowWithNothingLoadedStartsALoad() {
        // A load while ads are removed leaves nothing loaded. A show with nothing loaded returns
        // false but starts a load. While ads are removed a show returns false even with an ad
        // loaded; once they are back, it returns true.
        App.setRemovedAds(true);
        App.loadInterstitialAd();
        shadowOf(getMainLooper()).idle();
        App.setRemovedAds(false);
        assertFalse(App.showInterstitialAd(closed::incrementAndGet));
        shadowOf(getMainLooper()).idle();
        App.setRemovedAds(true);
        assertFalse(App.showInterstitialAd(closed::incrementAndGet));
        App.setRemovedAds(false);
        assertTrue(App.showInterstitialAd(closed::incrementAndGet));
    }
}
