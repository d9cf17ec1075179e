/*
 * Shows a RecyclerView with a two-column ColumnGridLayoutManager as the whole screen, and starts
 * AudioCacheService with the START action through an explicit intent.
 */
package com.pelterex.roro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

/**
 * The launcher: shows the grid and starts the audio cache service.
 */
public class MainActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        RecyclerView grid = new RecyclerView(this);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        setContentView(grid);
        startService(new Intent("com.pelterex.roro.AudioCache.action.START", null, this, AudioCacheService.class));
    }
}
