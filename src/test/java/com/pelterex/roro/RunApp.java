/*
 * Builds MainActivity through Robolectric's lifecycle and reports its grid's column count and
 * width. It then lists the service intents started on the rule's context, calls host.run(), and
 * prints the cache directory that host.cache holds.
 */
package com.pelterex.roro;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, doing the host's part: launches MainActivity as Android does,
 * runs the services that it started, and prints what came up. Run by name, not by the test run:
 * mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp
{
    /**
     * As a JUnit rule the Host exists before start() runs, so its context is the one whose started
     * services are read below.
     */
    @Rule
    public final Host host = new Host();

    @Test
    public void start() throws Exception
    {
        // setup() carries the activity through create, start and resume to visible, so its views
        // exist before the grid is read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = AppTest.grid(activity);
        System.out.println("MainActivity is up: a grid of "
            + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns, " + grid.getWidth() + " px wide");
        // Only services started so far are listed; this comes before host.run().
        for (Intent intent : shadowOf(host.context).getAllStartedServices())
            System.out.println("Service running: " + intent.getComponent().getShortClassName() + " (" + intent.getAction() + ")");
        host.run();
        System.out.println("AudioCacheService is up, caching into " + host.cache.get().getCacheDirectory());
    }
}
