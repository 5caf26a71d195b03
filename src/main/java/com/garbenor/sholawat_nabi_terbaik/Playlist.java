package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The audio player's playlist: its tracks and its playback state.
 */
public class Playlist {
    String id;
    String title;
    int currentTrack;
    boolean shuffle;
    boolean repeat;
    long position;
    final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * The playlist a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        currentTrack = file.playlist.currentTrack;
        shuffle = file.playlist.shuffle;
        repeat = file.playlist.repeat;
        position = file.playlist.position;
        tracks.addAll(file.playlist.tracks);
    }

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * A playlist in the app's private file of a given name. A load can be cancelled by setting
     * state to CANCELLED from another thread; it then stops at its next track.
     */
    static final class PlaylistFile {
        enum PlaylistFileState {
            PENDING, RUNNING, SUCCEEDED, CANCELLED, FAILED
        }

        volatile PlaylistFileState state = PlaylistFileState.PENDING;
        long lastSavedTimestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * A missing file is a FileNotFoundException.
         */
        void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    context.openFileInput(filename)))) {
                lastSavedTimestamp = in.readLong();
                Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
                loaded.currentTrack = in.readInt();
                loaded.shuffle = in.readBoolean();
                loaded.repeat = in.readBoolean();
                loaded.position = in.readLong();
                for (int i = in.readInt(); i > 0; i--) {
                    if (isCancelled()) {
                        return;
                    }
                    loaded.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = loaded;
            } catch (IOException e) {
                finish(PlaylistFileState.FAILED);
                throw e;
            }
            finish(PlaylistFileState.SUCCEEDED);
        }

        void save(Context context, String filename) throws IOException {
            state = PlaylistFileState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                lastSavedTimestamp = System.currentTimeMillis();
                out.writeLong(lastSavedTimestamp);
                out.writeUTF(playlist.id);
                out.writeUTF(playlist.title);
                out.writeInt(playlist.currentTrack);
                out.writeBoolean(playlist.shuffle);
                out.writeBoolean(playlist.repeat);
                out.writeLong(playlist.position);
                out.writeInt(playlist.tracks.size());
                for (Track track : playlist.tracks) {
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            } catch (IOException e) {
                finish(PlaylistFileState.FAILED);
                throw e;
            }
            finish(PlaylistFileState.SUCCEEDED);
        }

        /**
         * A cancel stands over how the work ended.
         */
        private void finish(PlaylistFileState end) {
            if (!isCancelled()) {
                state = end;
            }
        }
    }

    /**
     * Builds a playlist from the audio player's track arrays. A cancel from another thread stops
     * it at the next track, and build() then gives null.
     */
    static final class PlaylistExpander {
        enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        volatile ExpanderState state = ExpanderState.PENDING;
        int currentTrack;
        boolean shuffle;
        boolean repeat;
        long position;
        private final Playlist playlist;

        PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * The arrays are parallel: one track for each file.
         */
        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            if (state == ExpanderState.PENDING) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        Playlist build() {
            if (isCancelled()) {
                return null;
            }
            playlist.currentTrack = currentTrack;
            playlist.shuffle = shuffle;
            playlist.repeat = repeat;
            playlist.position = position;
            state = ExpanderState.DONE;
            return playlist;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
