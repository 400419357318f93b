package com.ixlerel.dev6308.app609973;

/**
 * INTERIM on branch playlist only: the members Playlist and the playlist managers need, so they
 * compile before the service branch lands. The service branch's AudioService replaces this file.
 */
public class AudioService {
    public enum PlayState { Preparing, Playing, Paused, Stopped }

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
