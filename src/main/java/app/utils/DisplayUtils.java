/*
 * Reads the width and height in pixels from the display metrics of a context's resources; the
 * class holds no state and cannot be instantiated.
 */
package app.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }
}
