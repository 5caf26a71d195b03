/*
 * Runs playlist load, expand, save and cancel requests for the app on an IntentService worker
 * thread, reporting each outcome as a local broadcast. A static current playlist carries state
 * between requests: a successful load or expand replaces it, and expand and save read it, so an
 * expand needs an earlier load or setCurrentPlaylist call. Every status change is kept in a field
 * for this instance and also written to private SharedPreferences, where other components read it
 * through readStatus and the isLoading, isSaving and isExpanding checks. Cancel intents are
 * handled in onStartCommand on the main thread, which flags the running file operation or expander
 * so the worker sees the cancellation when it next checks.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
* Task processor for preparing and saving playlists, with statuses that can be broadcast.
*/
public class Audioplayer_1587364408_7d3dd156a4_PlaylistManager extends IntentService {
    /**
     * Used as the SharedPreferences file name for the stored status; with a trailing dot it is
     * also the prefix of every broadcast action below, so getActionPrefix lets receivers match
     * them all.
     */
    private static final String TAG = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_SAVED = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default for a missing resource-id extra in an expand intent.
     */
    private static final int NULL_RES_ID = 0;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so the playlist outlives a single intent and a single service instance; expand and
     * save both start from it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread; the fields below are volatile for the same reason.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistFile playlistFile;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1587364408_7d3dd156a4_PlaylistManager() {
        super("Audioplayer_1587364408_7d3dd156a4_PlaylistManager");
    }

    /**
     * Create an intent to load a playlist from disk.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587364408_7d3dd156a4_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, because that check
        // requires a positive limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Load the playlist from disk.
     *
     * @return the playlist instance loaded, or null if it could not be found/loaded or was stale
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
        Playlist playlist = null;

        // Kept in a field so onStartCommand and onDestroy can mark this load cancelled while it
        // runs.
        playlistFile = new Playlist.PlaylistFile();
        try {
            final long timestampLoadBegin = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // If the file was cancelled or failed, no status is set here, so the status stays
            // LOADING and the method returns null.
            if (!playlistFile.isCancelled() && !(playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.FAILED)) {
                final long timestampLastSaved = playlistFile.lastSavedTimestamp;
                // For example, a limit of 86400000 ms and a file saved two days earlier give an
                // age of 172800000, so the file is STALE; a negative age, from a save time later
                // than now, is stale as well.
                final long playlistAge = timestampLoadBegin - timestampLastSaved;
                if (maxAgeMilliseconds > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) {
                    setStatus(LoadStatus.STALE);
                } else {
                    playlist = new Playlist(playlistFile, this);

                    setStatus(LoadStatus.FRESH);

                    // AudioService hears about the playlist before onHandleIntent makes it the
                    // current playlist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (final FileNotFoundException e) {
            // This catch must stay ahead of the IOException catch because FileNotFoundException is
            // a subclass, and it reports a missing file as NOT_FOUND rather than as a load error.
            setStatus(LoadStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; LoadStatus.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static LoadStatus readStatus(final ContextWrapper context) {
        LoadStatus status = LoadStatus.UNKNOWN;
        final SharedPreferences playlistSourceData = context.getSharedPreferences(TAG, MODE_PRIVATE);
        if (playlistSourceData != null && playlistSourceData.contains(PREF_STATUS)) {
            final String statusString = playlistSourceData.getString(PREF_STATUS, LoadStatus.UNKNOWN.name());
            status = LoadStatus.valueOf(statusString);
        }
        return status;
    }

    public static String getActionPrefix() {
        return TAG + ".";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Save playlist and broadcast the result.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null filename or an empty filename all end as ERROR_SAVING with an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            // All special cases.
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // While the status is SAVING, onDestroy leaves the file operation running rather than
        // marking it cancelled.
        setStatus(LoadStatus.SAVING);

        // Replaces any PlaylistFile left by a load, so cancellation now reaches this save.
        playlistFile = new Playlist.PlaylistFile(playlist);

        try {
            playlistFile.save(this, filename);
            setStatus(LoadStatus.SAVED);

            broadcastSaved(filename);
        } catch (final IOException e) {
            e.printStackTrace();

            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field feeds onDestroy and the broadcasts of this instance, while the stored copy is what
     * the static status checks read from any context.
     */
    private void setStatus(final LoadStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(final String key, final LoadStatus status) {
        final SharedPreferences playlistSourceData = getSharedPreferences(TAG, MODE_PRIVATE);
        if (playlistSourceData != null) {
            final SharedPreferences.Editor playlistSourceEditor = playlistSourceData.edit();
            if (playlistSourceEditor != null) {
                playlistSourceEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this returns the
                // new value.
                playlistSourceEditor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus before
     * broadcasting.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isLoading(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        // EXPANDING also counts as loading here and as saving in isSaving, since an expand can end
        // with a save.
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper context) {
        final LoadStatus status = readStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here because onCreate runs before any onHandleIntent call that broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Mark an unfinished file operation as cancelled, unless a save is underway.
        if (status != LoadStatus.SAVING && playlistFile != null) {
            // Only PENDING or RUNNING operations are moved to CANCELLED; any other state is left
            // as it is.
            if (playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.PENDING || playlistFile.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING) {
                playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
            }
        }

        // Cancel an unfinished expansion.
        if (expander != null && (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(LoadStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is absent; createLoadIntent always
            // puts 0.
            final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if (filename == null || "".equals(filename)) {
                setStatus(LoadStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Get from source file
            final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Checked after loading because a cancel can arrive on the main thread during the
            // load; an expander left from an earlier expand in this instance also counts.
            if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(LoadStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist == null) {
                // Send not-loaded broadcast
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Here the status is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the
                // file failed.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            } else {
                // Send loaded broadcast

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                // The loaded playlist becomes the source for later expand and save intents.
                currentPlaylist = playlist;

                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Set before the check below, so a missing current playlist changes it to
            // ERROR_EXPANDING.
            setStatus(LoadStatus.EXPANDING);
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist != null) {
                final String currentPlaylistId = currentPlaylist.id;
                // Each of the four ids should name a string-array resource, since each is passed
                // directly to getStringArray.
                final int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, NULL_RES_ID);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, NULL_RES_ID);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, NULL_RES_ID);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, NULL_RES_ID);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns off saving; a null filename still goes to savePlaylist
                // when the flag is set, which answers with ERROR_SAVING.
                final boolean saveAfterLoading = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Process the playlist
                Playlist playlist;
                if (cancelled) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in a field so a cancel in onStartCommand can reach it during
                        // addTracks and build.
                        expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                        final String[] filenames = resources.getStringArray(filenamesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);

                        // Copies the playback state, so the expanded playlist resumes at the same
                        // track and position with the same shuffle and repeat modes.
                        expander.currentTrack = currentPlaylist.currentTrack;
                        expander.shuffle = currentPlaylist.shuffle;
                        expander.repeat = currentPlaylist.repeat;
                        expander.position = currentPlaylist.position;

                        playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                }

                // Catches a cancel that arrived while tracks were being added or built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(LoadStatus.EXPANDED);

                    // Receives the expanded playlist, which becomes current only below.
                    AudioService.onPlaylistExpanded(playlist);

                    // Send expanded broadcast

                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The class name is needed here because the local variable currentPlaylist
                    // hides the static field.
                    Audioplayer_1587364408_7d3dd156a4_PlaylistManager.currentPlaylist = playlist;

                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                    broadcastManager.sendBroadcast(broadcastIntent);

                    // The save runs after the expanded broadcast, so receivers see EXPANDED before
                    // SAVED or an error.
                    if (saveAfterLoading) {
                        savePlaylist(playlist, filename);
                    }

                    return;
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
            } else {
                setStatus(LoadStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again, to SAVING or ERROR_SAVING.
            setStatus(LoadStatus.SAVING);

            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel acts at once even while the
     * worker is busy with another intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // stopSelf without a start id stops the service even when other intents are still
                // queued, and this leads to onDestroy.
                stopSelf();
            }
        }

        // The superclass queues every intent, including cancel, for onHandleIntent, which ignores
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }
}
