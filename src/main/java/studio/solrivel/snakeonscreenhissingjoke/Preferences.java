package studio.solrivel.snakeonscreenhissingjoke;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The prank's settings, read from the app's default SharedPreferences with their defaults.
 */
public class Preferences {

    /**
     * Frame time is 50 - 10 * speed ms, so the default 2 gives 30 ms.
     */
    public static int getSpeed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("speed", 2);
    }

    public static int getSize(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("size", 1);
    }

    public static boolean getSound(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound", true);
    }

    /**
     * Seconds before the snake appears.
     */
    public static int getTimerTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("timer_time", 10);
    }
}
