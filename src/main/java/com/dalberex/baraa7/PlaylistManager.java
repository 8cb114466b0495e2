/*
 * Runs playlist work on the single worker thread of an IntentService. Load intents read a playlist
 * file and check its age, expand intents build a larger playlist from four resource string arrays,
 * and save intents write a playlist to a file. Each step records a status both in a volatile field
 * and in a private shared-preferences file, so other components can poll it through readStatus and
 * the is... helpers without binding to the service. Results reach the app as local broadcasts
 * carrying the file name, the playlist id or the status name. The static currentPlaylist is shared
 * across service instances: successful load and expand broadcasts replace it, and expand and save
 * read it.
 */
package com.dalberex.baraa7;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

  /**
   * Action and broadcast names share this prefix, while the extra keys use a separate, shorter
   * prefix.
   */
  public static final String ACTION_PREFIX = "com.dalberex.baraa7.Audioplayer_1609188389_3ce501b9b7" + ".PlaylistManager.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  public static final String EXTRA_MAX_AGE_MILLISECS =
      "com.dalberex.baraa7.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_FILENAME = "com.dalberex.baraa7.PlaylistManager"
                                              + ".extra.FILENAME";
  public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX
      + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String EXTRA_PLAYLIST_ID = "com.dalberex.baraa7.PlaylistManager"
      + ".extra.PLAYLIST_ID";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID =
      "com.dalberex.baraa7.PlaylistManager" + ".extra.FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID =
      "com.dalberex.baraa7.PlaylistManager" + ".extra.TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.dalberex.baraa7.PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.dalberex.baraa7.PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.dalberex.baraa7.PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
  public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX
      + "broadcast.PLAYLIST_EXPANDED";

  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_PREFIX
      + "broadcast.PLAYLIST_SAVED";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  public static final String EXTRA_STATUS = "com.dalberex.baraa7.PlaylistManager"
      + ".extra.STATUS";

  private static final String SHARED_PREFS_FILE = "com.dalberex.baraa7"
      + ".Audioplayer_1609188389_3ce501b9b7.PlaylistManager";
  private static final String SHARED_PREFS_STATUS = "STATUS";

  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
   * onDestroy read and change them on the main thread.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Once set, it is never cleared, so every later load or expand handled by this instance ends as
   * cancelled; only a new instance starts with false.
   */
  private volatile boolean cancelled;

  /**
   * Static, so it outlives any one service instance; it is written by setCurrentPlaylist and by
   * the load and expand success broadcasts.
   */
  private static Playlist currentPlaylist;

  static void setCurrentPlaylist(Playlist theCurrentPlaylist) {
    currentPlaylist = theCurrentPlaylist;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public PlaylistManager() {
    super("PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // A loader that is saving is left alone on destroy; only a pending or running load is marked
    // cancelled.
    if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (
        playlistLoader.state == Playlist.PlaylistLoader.LoaderState.PENDING
            || playlistLoader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)) {
      playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    // An expander that is still pending or running is stopped through its own cancel method,
    // whatever the status.
    if (this.playlistExpander != null
        && (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING
        || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the running loader or
   * expander without waiting behind the intent now being handled; the cancel intent is still
   * passed on to super.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      this.cancelled = true;
      if (this.playlistLoader != null) {
        this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.playlistExpander != null) {
        this.playlistExpander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        this.setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // A missing max age defaults to 86400000 ms, which is one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty file name ends as ERROR_LOADING, and the broadcast then carries no file
        // name.
        if (fileName == null || "".equals(fileName)) {
          this.setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, null);
        } else {
          Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
          // Cancellation takes precedence over the load result: a set cancel flag, a loader whose
          // isFailed() is true, or a cancelled expander each give CANCELLED_LOADING and replace
          // whatever status loadPlaylist set.
          if (cancelled || (playlistLoader != null && playlistLoader.isFailed())
              || (playlistExpander != null && playlistExpander.isCancelled())) {
            this.setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, null);
          } else {
            // A null playlist here leaves the status from loadPlaylist (NOT_FOUND, ERROR_LOADING,
            // STALE, or still LOADING when the loader ended in ERROR), and that name goes out with
            // the not-loaded broadcast.
            if (playlist != null) {
              this.broadcastLoadedCorrectly(fileName, playlist);
            } else {
              broadcastNotLoadedCorrectly(fileName);
            }
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        this.setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from whatever playlist is current at this moment; with none,
        // ERROR_EXPANDING is broadcast with neither a file name nor an id.
        Playlist theOriginal = currentPlaylist;
        Playlist expanded = null;
        if (theOriginal != null) {
          String originalId = theOriginal.id;
          // Each missing resource id extra defaults to 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String fileName = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs both the flag and a file name that is not empty; a null name still sets
          // this to true, and savePlaylist then reports ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(fileName)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          if (cancelled) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, theOriginal.id);
            return;
          } else {
            final Resources res = this.getResources();
            if (res != null) {
              // The expander goes into the field before the arrays are read, so a cancel from the
              // main thread can reach it from this point on; it takes over the original's base
              // dir, description, title and track type.
              this.playlistExpander = new Playlist.PlaylistExpander(theOriginal.id, theOriginal.name);
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              playlistExpander.baseDir = theOriginal.baseDir;
              playlistExpander.description = theOriginal.description;
              playlistExpander.title = theOriginal.title;
              playlistExpander.trackType = theOriginal.trackType;
              expanded = playlistExpander.expand(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
          // Cancellation is checked before the result, so a playlist that was built is dropped if
          // the expander was cancelled meanwhile.
          if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
            this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalId);
          } else if (expanded != null) {
            // AudioService receives the expanded playlist first, and the broadcast then makes it
            // current; a requested save uses the expanded playlist directly.
            this.setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expanded);
            this.broadcastExpandedCorrectly(expanded);
            if (saveAfterExpanding) {
              savePlaylist(expanded, fileName);
            }
          } else {
            // Reached when nothing was built, for example when getResources returned null.
            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, originalId);
          }
        } else {
          this.setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        this.setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or a null or empty name ends as
        // ERROR_SAVING inside savePlaylist.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancellation is handled in onStartCommand
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeds and the loader's timestamp is no older than
   * maxAgeMillis; a max age of 0 or less accepts any age. Example: max age 86400000 and a
   * timestamp 90000000 ms before now give an age of 90000000, so the status becomes STALE and null
   * is returned. A negative age, meaning a timestamp later than now, is also stale unless the age
   * check is off.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
    Playlist playlist = null;
    this.playlistLoader = new Playlist.PlaylistLoader();
    try {
      // now is read before the load, so the time spent loading does not count toward the age.
      long now = System.currentTimeMillis();
      this.playlistLoader.load(this, fileName);
      if (!this.playlistLoader.isFailed()
          && playlistLoader.state != Playlist.PlaylistLoader.LoaderState.ERROR) {
        long age = now - this.playlistLoader.timestamp;
        if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
          playlist = new Playlist(this.playlistLoader, this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String fileName) {
    boolean savedCorrectly = false;
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field with one built from the playlist; onDestroy does not mark a
      // loader cancelled while the status is SAVING.
      this.playlistLoader = new Playlist.PlaylistLoader(playlist);
      try {
        this.playlistLoader.save(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        savedCorrectly = true;
        broadcastSaved(fileName);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    // Every failure, including null or empty input, is reported as ERROR_SAVING with the file
    // name, which may be null.
    if (!savedCorrectly) {
      this.setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
    }
  }

  /**
   * Every status change is written through to shared preferences; commit writes synchronously on
   * this worker thread and returns only after the write.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    this.putStatusPref(SHARED_PREFS_STATUS, status);
  }

  private void putStatusPref(String key, PlaylistStatus val) {
    SharedPreferences prefs = this.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, val.name());
        editor.commit();
      }
    }
  }

  /**
   * Reads the last status stored by setStatus, or UNKNOWN if none was ever stored; valueOf throws
   * if the stored string is not a PlaylistStatus constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper ctx) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = ctx.getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
    if (prefs != null && prefs.contains(SHARED_PREFS_STATUS)) {
      status = PlaylistStatus.valueOf(
          prefs.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the stored status rather than the field, so any ContextWrapper, such as an
   * activity, can call them, and they reflect only the most recent step.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx) {
    PlaylistStatus status = readStatus(ctx);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  private void broadcastNotLoadedCorrectly(String fileName) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    msgIntent.putExtra(EXTRA_STATUS, this.status.name());
    msgIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(msgIntent);
  }

  private void broadcastLoadedCorrectly(String fileName, Playlist playlist) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // A successful load also makes the playlist current, so expand and save intents queued after
    // it act on this playlist.
    currentPlaylist = playlist;
    msgIntent.putExtra(EXTRA_FILENAME, fileName);
    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(msgIntent);
  }

  /**
   * The max age of 0 makes loadPlaylist accept the file whatever its age.
   */
  static Intent createLoadIntent(Context ctx, String fileName) {
    Intent msgIntent = new Intent(ACTION_LOAD, null, ctx,
        PlaylistManager.class);
    msgIntent.putExtra(EXTRA_FILENAME, fileName);
    msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return msgIntent;
  }

  private void broadcastExpandedCorrectly(Playlist playlist) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    currentPlaylist = playlist;
    msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcaster.sendBroadcast(msgIntent);
  }

  private void broadcastSaved(String fileName) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    msgIntent.putExtra(EXTRA_FILENAME, fileName);
    broadcaster.sendBroadcast(msgIntent);
  }

  private void broadcastError(String fileName, String playlistId) {
    Intent msgIntent = new Intent();
    msgIntent.setAction(BROADCAST_ACTION_ERROR);
    msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which step failed, for example CANCELLED_LOADING or
    // ERROR_SAVING; the file name and the id are added only when they are known.
    msgIntent.putExtra(EXTRA_STATUS, this.status.name());
    if (fileName != null) {
      msgIntent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      msgIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(msgIntent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
}
