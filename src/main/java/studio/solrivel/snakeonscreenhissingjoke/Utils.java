package studio.solrivel.snakeonscreenhissingjoke;

import android.content.Context;
import android.content.res.Resources;

/**
 * System bar heights in pixels, from the platform's dimen resources; 0 where the platform has none.
 */
public class Utils {

    public static int statusBarHeight(Context context) {
        return platformDimen(context, "status_bar_height");
    }

    public static int navigationBarHeight(Context context) {
        return platformDimen(context, "navigation_bar_height");
    }

    private static int platformDimen(Context context, String name) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(name, "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
