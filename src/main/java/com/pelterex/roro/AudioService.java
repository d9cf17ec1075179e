/*
 * Holds the latest loaded or expanded playlist in a volatile field, so a write from
 * PlaylistManager's worker thread is seen by other threads.
 */
package com.pelterex.roro;

/**
 * The player's side of the playlists. It keeps the playlist that playback works from; the project
 * holds no playback code.
 */
public class AudioService
{
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) { playlist = loaded; }

    static void onPlaylistExpanded(Playlist expanded) { playlist = expanded; }
}
