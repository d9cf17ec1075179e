/*
 * Exercises PlaylistManager's save, load, expand and cancel commands, checking their broadcasts,
 * the current playlist and the statuses the manager records in its shared preferences. A
 * preference listener snapshots readStatus and the three query methods on every change, so each
 * test can assert the full ordered trail, for example SAVING then SAVED. Host runs the manager's
 * intents synchronously, so the trail is complete when host.start returns.
 */
package com.pelterex.roro;

import static com.pelterex.roro.PlaylistManager.createLoadIntent;
import static com.pelterex.roro.PlaylistManager.getCurrentPlaylist;
import static com.pelterex.roro.PlaylistManager.isExpanding;
import static com.pelterex.roro.PlaylistManager.isLoadingOrExpanding;
import static com.pelterex.roro.PlaylistManager.isSavingOrExpanding;
import static com.pelterex.roro.PlaylistManager.readStatus;
import static com.pelterex.roro.PlaylistManager.setCurrentPlaylist;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Names both the manager's preferences file and the prefix of its action and broadcast names,
     * while extras use a separate prefix.
     */
    private static final String MANAGER = "com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager";
    private static final String PREFIX = MANAGER + ".";
    private static final String EXTRA = "com.pelterex.roro.PlaylistManager.extra.";
    private static final String SAVED = PREFIX + "broadcast.PLAYLIST_SAVED", LOADED = PREFIX + "broadcast.PLAYLIST_LOADED",
        NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED", EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED",
        ERROR = PREFIX + "broadcast.ERROR";

    @Rule
    public final Host host = new Host(SAVED, LOADED, NOT_LOADED, EXPANDED, ERROR);
    private final Application app = host.context;
    /** Each status the manager records, with the queries' answers at that moment. */
    private final List<String> trail = new ArrayList<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener recorder = (prefs, key) -> trail.add(state());

    @Before
    public void recordStatuses()
    {
        app.getSharedPreferences(MANAGER, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(recorder);
    }

    /**
     * Joins the status with a word for each query that is true; for example, a load in progress
     * reads LOADING loadingOrExpanding.
     */
    private String state()
    {
        return readStatus(app) + (isExpanding(app) ? " expanding" : "") + (isLoadingOrExpanding(app) ? " loadingOrExpanding" : "")
            + (isSavingOrExpanding(app) ? " savingOrExpanding" : "");
    }

    /**
     * Builds a two-track playlist with every field set, so a save and load round trip can compare
     * each field.
     */
    private static Playlist playlist()
    {
        Playlist.Expander expander = new Playlist.Expander("news", "News");
        expander.description = "Daily news";
        expander.author = "Roro";
        expander.category = "talk";
        expander.language = "en";
        return expander.addTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
            new String[] {"First", "Second"}, new String[] {"audio", "video"}).build();
    }

    /**
     * Flattens the header and each track into one string, so two distinct playlist objects compare
     * equal by content.
     */
    private static String fields(Playlist playlist)
    {
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.title, playlist.description,
            playlist.author, playlist.category, playlist.language));
        for (Playlist.Track track : playlist.tracks)
            text.append('|').append(String.join(",", track.fileName, track.title, track.description, track.type));
        return text.toString();
    }

    private Intent intent(String action)
    {
        return new Intent(PREFIX + "action." + action, null, app, PlaylistManager.class);
    }

    private Intent expand()
    {
        // The same platform string array feeds all four resource extras, so each track's file
        // name, title, description and type are drawn from one item list.
        int items = android.R.array.emailAddressTypes;
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", items).putExtra(EXTRA + "TITLES_RES_ID", items)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", items).putExtra(EXTRA + "TRACK_TYPES_RES_ID", items);
    }

    @Test
    public void savesTheCurrentPlaylistAndLoadsItBackUnlessStale() throws Exception
    {
        Playlist saved = playlist();
        setCurrentPlaylist(saved);
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "news.json"));
        assertEquals("news.json", host.last(SAVED).getStringExtra(EXTRA + "FILENAME"));

        setCurrentPlaylist(null);
        host.start(createLoadIntent(app, "news.json"));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("news", host.last(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(fields(saved), fields(loaded));
        // A load also hands the playlist to AudioService.
        assertSame(loaded, AudioService.playlist);

        // Sleeping 5 ms makes the file older than the 1 ms MAX_AGE_MILLISECS limit, so the load
        // reports STALE and keeps the current playlist.
        SystemClock.sleep(5);
        host.start(createLoadIntent(app, "news.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", host.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        assertSame(loaded, getCurrentPlaylist());
        assertEquals(asList("SAVING savingOrExpanding", "SAVED", "LOADING loadingOrExpanding", "FRESH",
            "LOADING loadingOrExpanding", "STALE"), trail);
    }

    @Test
    public void reportsAMissingOrUnnamedFile() throws Exception
    {
        host.start(createLoadIntent(app, "missing.json"));
        assertEquals("NOT_FOUND", host.last(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
        // An empty file name gives ERROR_LOADING rather than NOT_FOUND.
        host.start(createLoadIntent(app, ""));
        assertEquals("ERROR_LOADING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(asList("LOADING loadingOrExpanding", "NOT_FOUND", "LOADING loadingOrExpanding", "ERROR_LOADING"), trail);
    }

    @Test
    public void expandsTheCurrentPlaylistFromResourcesAndSavesIt() throws Exception
    {
        setCurrentPlaylist(playlist());
        // With SAVE_AFTER_EXPANDING the expansion is followed by a save to the named file, so the
        // trail shows EXPANDED, then SAVING and SAVED.
        host.start(expand().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true).putExtra(EXTRA + "FILENAME", "expanded.json"));
        Playlist expanded = getCurrentPlaylist();
        String[] items = app.getResources().getStringArray(android.R.array.emailAddressTypes);
        assertEquals("news", host.last(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // Expansion yields one track per array item, with the last track's file name taken from
        // the last item.
        assertEquals(items.length, expanded.tracks.size());
        assertEquals(items[items.length - 1], expanded.tracks.get(items.length - 1).fileName);
        assertSame(expanded, AudioService.playlist);
        assertEquals("expanded.json", host.last(SAVED).getStringExtra(EXTRA + "FILENAME"));

        setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand, so the command ends in
        // ERROR_EXPANDING.
        host.start(expand());
        assertEquals("ERROR_EXPANDING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
        // While expanding, all three queries answer true.
        assertEquals(asList("EXPANDING expanding loadingOrExpanding savingOrExpanding", "EXPANDED",
            "SAVING savingOrExpanding", "SAVED", "EXPANDING expanding loadingOrExpanding savingOrExpanding", "ERROR_EXPANDING"), trail);
    }

    /** Runs the request on a manager that got CANCEL while the request waited in its queue. */
    private void runAfterCancel(Intent request)
    {
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        // CANCEL goes only to onStartCommand, never to onHandleIntent, so whatever the manager
        // records there must make the following request end as cancelled.
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(request);
        manager.onDestroy();
        // Idling the main looper delivers the ERROR broadcast that the assertions read.
        Host.idle();
    }

    @Test
    public void cancelStopsAQueuedExpansionOrLoad() throws Exception
    {
        Playlist current = playlist();
        setCurrentPlaylist(current);
        runAfterCancel(expand());
        assertEquals("CANCELLED_EXPANDING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
        // The cancelled status is the whole state, since none of the queries reports work in
        // progress.
        assertEquals("CANCELLED_EXPANDING", state());

        new Playlist.Storage(current).save(app, "news.json");
        runAfterCancel(createLoadIntent(app, "news.json"));
        assertEquals("CANCELLED_LOADING", host.last(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_LOADING", state());
        // A cancelled load leaves the current playlist untouched.
        assertSame(current, getCurrentPlaylist());
    }
}
