/*
 * Checks MainActivity under Robolectric. Creating the activity must start AudioCacheService with
 * the START action. The grid's column count must follow the screen width: two at the base
 * configuration and three in landscape. The landscape count must still hold after the grid view is
 * detached and reattached.
 */
package com.pelterex.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    /**
     * Takes the grid as the first child of the content frame, so this holds only while
     * MainActivity makes the RecyclerView its top-level content view.
     */
    static RecyclerView grid(MainActivity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (RecyclerView) content.getChildAt(0);
    }

    private static int columns(MainActivity activity)
    {
        return ((GridLayoutManager) grid(activity).getLayoutManager()).getSpanCount();
    }

    @Test
    public void startsTheCacheServiceAndKeepsTwoColumnsAtTheBaseWidth()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(AudioCacheService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.pelterex.roro.AudioCache.action.START", started.getAction());
        assertEquals(2, columns(activity));
    }

    @Test
    @Config(qualifiers = "land")
    public void widerGridGetsMoreColumnsAndKeepsThemWhenReattached()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(3, columns(activity));
        RecyclerView grid = grid(activity);
        ViewGroup content = (ViewGroup) grid.getParent();
        // Removing and re-adding the grid detaches and reattaches it, and the span count must stay
        // three rather than fall back to the base two.
        content.removeView(grid);
        content.addView(grid);
        assertEquals(3, columns(activity));
    }
}
