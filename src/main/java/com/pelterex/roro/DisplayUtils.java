/*
 * Reads the auto-fit column setting and the display's shorter side from the resources.
 */
package com.pelterex.roro;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayUtils
{
    public static boolean isAutoFitColumns(Context context)
    {
        return context.getResources().getBoolean(R.bool.auto_fit_columns);
    }

    /** The width in pixels that the starting column count is meant for: the display's shorter side. */
    public static int getBaseWidth(Context context)
    {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // A 1080 by 1920 display gives 1080 in either orientation, so the value does not change on
        // rotation.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
