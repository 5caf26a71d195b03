/*
 * Stand-in for the audio player's playback service, which is not part of this project. It has
 * only the two hooks the playlist manager calls, and keeps the playlist it is handed for playback.
 */
package com.garbenor.sholawat_nabi_terbaik;

final class AudioService {
    static Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
