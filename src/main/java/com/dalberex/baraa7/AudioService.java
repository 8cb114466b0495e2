package com.dalberex.baraa7;

/**
 * The part of the app's player that the playlist manager tells of playlists: it keeps the
 * playlist that playback would use.
 */
public final class AudioService {

  /**
   * Volatile so playback threads see the latest value; whichever of load or expand ran last wins.
   */
  static volatile Playlist playlist;

  private AudioService() {
  }

  static void onPlaylistLoaded(Playlist loaded) {
    playlist = loaded;
  }

  static void onPlaylistExpanded(Playlist expanded) {
    playlist = expanded;
  }
}
