/*
 * Runs playlist work on a single worker thread. LOAD reads a stored playlist through
 * Playlist.Storage and makes it current. EXPAND rebuilds the current playlist from string-array
 * resources through Playlist.Expander, and SAVE writes the current playlist back. The static
 * currentPlaylist carries results from one request to the next, so EXPAND and SAVE need a prior
 * LOAD. CANCEL is acted on in onStartCommand on the main thread, where it sets flags that the
 * worker checks. Each step records a status before it broadcasts.
 */
package com.pelterex.roro;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that handles LOAD, EXPAND and SAVE one at a time on its worker thread. The status
 * is kept both in a field and in SharedPreferences, so the static readers can query it without a
 * service instance. A status check can therefore report the last state even after the service has
 * stopped.
 */
public class PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives service instances. It is replaced only after a successful load or
	 * expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * This is written on the worker and read by onDestroy on the main thread, hence volatile.
	 * broadcastError and PLAYLIST_NOT_LOADED report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the Storage of the request in progress so that onStartCommand and onDestroy can cancel
	 * it. After the request ends it still holds the last one.
	 */
	private volatile Playlist.Storage playlistStorage;
	/**
	 * This works like playlistStorage, for expansions. It is never cleared, so an expander
	 * cancelled in one request still counts as cancelled in the LOAD check of a later request.
	 */
	private volatile Playlist.Expander playlistExpander;
	/**
	 * Set in onCreate, so it is ready before any request is handled.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set by CANCEL and never reset in this instance, so every later LOAD or EXPAND that this
	 * instance handles ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Max age 0 accepts a stored playlist of any age. This overrides the one-day default applied
	 * in onHandleIntent when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		// The action matches the LOAD branch of onHandleIntent, and the explicit class sends the
		// intent to this service.
		Intent intent = new Intent("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.LOAD", null, context, PlaylistManager.class);
		intent.putExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.pelterex.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Load playlist from file
	 * @param filePath
	 * @param maxAgeMillis maximum accepted age of the stored playlist; 0 or less accepts any age
	 * @return Playlist loaded, or null if it has not loaded
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillis) {
		// Stays null when the playlist is stale, when the read was cancelled or failed, or when an
		// exception was caught.
		Playlist playlist = null;
		// A new Storage is stored in the field before reading starts, so a CANCEL that arrives
		// during the read reaches it.
		playlistStorage = new Playlist.Storage();
		try {
			final long startTimeMillis = System.currentTimeMillis();
			playlistStorage.load(this, filePath);
			// A cancelled or FAILED load returns null and leaves the status at LOADING. The
			// caller decides whether to report a cancellation.
			if ( !(playlistStorage.isCancelled())
					&& !(playlistStorage.state == Playlist.Storage.State.FAILED)) {
				// Age is measured from when loading started. A negative age means the saved
				// time is later than the start time, and it counts as stale. Example: max age
				// 86400000, saved 90000000 ms before start, result STALE.
				final long ageMillis = startTimeMillis - playlistStorage.savedTimeMillis;
				// With max age 86400000 and a playlist saved 1000 ms before the start, the age is
				// 1000, which is within range, so the result is FRESH.
				if ( (maxAgeMillis > 0)
					&& ((ageMillis < 0) || (ageMillis > maxAgeMillis))){
					setStatus(PlaylistStatus.STALE);
				} else {
					// Built from the JSON that the storage has just parsed.
					playlist = new Playlist(playlistStorage, this);
					setStatus(PlaylistStatus.FRESH);

					// Lets the AudioService to execute the required actions from the loading of the new playlist.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			
		} catch (FileNotFoundException e) {
			// openFileInput throws this when no file has that name.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			// Unreadable JSON also ends here, because Storage.load wraps it in an IOException.
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Read status from SharedPreferences
	 * @param context
	 * @return Last recorded status for playlist loading
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN when no status has ever been written to this preferences file.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;
		// This is the same preferences file, and STATUS the same key, that putStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			st = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return st;
	}

	public static String getPrefix() {
		// Every action and broadcast name of this class starts with this prefix, so callers can
		// use it to build or match them.
		return "com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// EXPAND and SAVE work from this playlist, and LOAD and EXPAND replace it.
		currentPlaylist = playlist;
	}
	
	/**
	 * Save playlist to a file
	 * @param playlist
	 * @param filePath
	 */
	private void savePlaylist(Playlist playlist, String filePath) {
		// A null playlist or a null or empty path skips the save. Such input still ends as
		// ERROR_SAVING with an error broadcast.
		boolean saved = false;
		if ((playlist != null) && (filePath != null) && (!"".equals(filePath))) {
			// SAVING is set only after the input checks pass.
			setStatus(PlaylistStatus.SAVING);
			// The playlist is turned into JSON here, before the file is opened.
			playlistStorage = new Playlist.Storage(playlist);
			try {
				playlistStorage.save(this, filePath);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				// SAVED is recorded before the broadcast, so a receiver that reads the status sees
				// it.
				broadcastPlaylistSaved(filePath);
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			}			
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// A null path leaves FILENAME out of the error broadcast.
			broadcastError(filePath, null);
		}
	}
	
	/**
	 * Updates the field and the preference together. Broadcasts read the field, so set the status
	 * before broadcasting.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field serves this instance, and the preference serves the static readers.
		putStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filePath) {
		Intent intent = new Intent();
		intent.setAction("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILENAME carries the same path that the save was given.
		intent.putExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME", filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void putStatus(String name, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, value.name());
				// commit() writes synchronously, so a readStatus on another thread sees the new
				// value once this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filePath, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports whatever status was set last, so callers must call setStatus first.
		intent.putExtra("com.pelterex.roro.PlaylistManager.extra.STATUS", status.name());
		if (filePath != null) {
			intent.putExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME", filePath);
		}
		if (playlistId != null) {
			intent.putExtra("com.pelterex.roro.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// Each of these readers checks the stored status, so they stay true until a later request
		// writes another status, even after the service has stopped.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		// A single preferences read is compared against both values.
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.LOADING) || (st == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus st = readStatus(context);
		return (st == PlaylistStatus.SAVING) || (st == PlaylistStatus.EXPANDING);
	}
	
	public PlaylistManager() {
		// This name is used for the worker thread that runs onHandleIntent.
		super(PlaylistManager.class.getSimpleName());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// LocalBroadcastManager delivers only within this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels the playlist loading or expanding.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread even while onHandleIntent is busy on the worker,
		// so CANCEL takes effect during a running request rather than after it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistStorage != null) {
					// Storage.load checks this state before each line it reads.
					playlistStorage.state = Playlist.Storage.State.CANCELLED;
				}
				if (playlistExpander != null) {
					// addTracks checks this before each track.
					playlistExpander.cancel();
				}
				// Asks for the service to stop; onDestroy then also cancels any load or expansion
				// that is still pending or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only pending or running loads and expansions are
		// marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ( (playlistStorage != null)
					&& ( (playlistStorage.state == Playlist.Storage.State.PENDING)
							|| (playlistStorage.state == Playlist.Storage.State.RUNNING) ) ) {
				playlistStorage.state = Playlist.Storage.State.CANCELLED;
			}
		}
		// The expander has no SAVING guard. By the time a save after expanding runs, the expander
		// is FINISHED, so that save is not affected.
		if ( (playlistExpander != null)
				&& ( (playlistExpander.state == Playlist.Expander.State.PENDING)
						|| (playlistExpander.state == Playlist.Expander.State.RUNNING) ) ) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.LOAD".equals(action)) {
				// Recorded first, so isLoadingOrExpanding turns true before the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filePath = intent.getStringExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME");
				// Defaults to one day
				final long maxAgeMillis = intent.getLongExtra("com.pelterex.roro.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if ( (filePath == null)
						|| ("".equals(filePath)) ) {
					// A null or empty name ends at once with ERROR_LOADING and an error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filePath, null);
				} else {
					Playlist newPlaylist = loadPlaylist(filePath, maxAgeMillis);
					// Checked after loading, because a cancelled load also returns null. A
					// cancellation takes precedence over any result.
					if ( (cancelled)
							|| ( (playlistStorage != null)
								&& (playlistStorage.isCancelled()) )
							|| ( (playlistExpander != null)
									&& (playlistExpander.isCancelled()) ) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filePath, null);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME", filePath);
						// PLAYLIST_ID is the stored id, or an empty string when the file had none.
						broadcastIntent.putExtra("com.pelterex.roro.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING after a failed or cancelled storage
						// load.
						broadcastIntent.putExtra("com.pelterex.roro.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME", filePath);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Only the id, title and metadata of the current playlist are reused. Its tracks
				// are not carried over, because the Expander starts with an empty list.
				Playlist newPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (newPlaylist != null) {
					// Kept for the broadcasts, which report the id of the playlist being expanded.
					final String playlistId = newPlaylist.id;
					// Missing extras default to 0, which is never a valid resource ID.
					// getStringArray then throws Resources.NotFoundException.
					final int fileNamesResId = intent.getIntExtra("com.pelterex.roro.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.pelterex.roro.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.pelterex.roro.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId =  intent.getIntExtra("com.pelterex.roro.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					final String expandedPlaylistFileName = intent.getStringExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME");
					// A null file name passes the empty-string test, so only the flag decides.
					// savePlaylist then reports ERROR_SAVING for the null path.
					final boolean saveAfterExpanding = !("".equals(expandedPlaylistFileName))
							&& ( intent.getBooleanExtra("com.pelterex.roro.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) );
					// A CANCEL that arrived before this request skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, newPlaylist.id);
					} else {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before the arrays are read, so a CANCEL during
							// addTracks reaches it.
							playlistExpander = new Playlist.Expander(newPlaylist.id, newPlaylist.title);
							final String[] fileNames = resources.getStringArray(fileNamesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] types = resources.getStringArray(typesResId);
							playlistExpander.description = newPlaylist.description;
							playlistExpander.author = newPlaylist.author;
							playlistExpander.category = newPlaylist.category;
							playlistExpander.language = newPlaylist.language;
							// The track count is the length of the shortest array, and a cancel is
							// seen between tracks.
							expandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, types).build();
						}
					}
					// A cancelled expander takes precedence over the partial playlist that build
					// still returns.
					if ( ( playlistExpander != null
							&& playlistExpander.isCancelled() ) ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						// EXPANDED is recorded before AudioService is told and before the
						// broadcast goes out.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, as in LOAD, so receivers calling
						// getCurrentPlaylist get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra("com.pelterex.roro.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
						// The status then moves from EXPANDED through SAVING to SAVED or
						// ERROR_SAVING, and a second broadcast reports the save.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, expandedPlaylistFileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is nothing to expand; EXPAND needs a
					// successful LOAD, or a call to setCurrentPlaylist, first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, except for a null or empty path, where it goes
				// straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String playlistFileName = intent.getStringExtra("com.pelterex.roro.PlaylistManager.extra.FILENAME");
				// currentPlaylist stays null until a load or expansion succeeds or
				// setCurrentPlaylist is called, and a null playlist ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, playlistFileName);
			} else if ("com.pelterex.roro.Audioplayer_1605201230_6e06f67184.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}
}
