/*
 * Drives PlaylistManager as a started service. Each test hands intents straight to onStartCommand,
 * then waits through Broadcasts for the local broadcast the manager is expected to reply with. It
 * then checks the status that readStatus reads back from shared preferences and the static current
 * playlist. Every test begins from the one-track playlist that start() installs, so save, load and
 * expand results can be compared with known content. The cancel test pauses the service's worker
 * looper, so that several commands queue up before any of them runs.
 */
package com.dalberex.baraa7;

import static com.dalberex.baraa7.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * JUnit builds a new test instance for each test, so each test gets its own receiver and an
   * empty received list. It is registered in the field initializer, before start() runs and before
   * any command is sent.
   */
  private final Broadcasts broadcasts = new Broadcasts(BROADCAST_ACTION_PLAYLIST_LOADED,
      BROADCAST_ACTION_PLAYLIST_NOT_LOADED, BROADCAST_ACTION_PLAYLIST_EXPANDED,
      BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_ERROR);
  private PlaylistManager manager;
  /**
   * Incremented on every send, so each command gets a distinct start id, as Android would give it.
   */
  private int startId;

  @Before public void start() {
    manager = Robolectric.buildService(PlaylistManager.class)
        .create().get();
    // The fixture playlist has one track: a.mp3, titled A, described First, of type speech. The
    // load test expects p1 back as the playlist id and music as the playlist's track type.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("p1", "Morning");
    expander.baseDir = "/music";
    expander.title = "Morning talk";
    expander.trackType = "music";
    // The current playlist is static and outlives a single test, so it is reset here before each
    // one.
    setCurrentPlaylist(expander.expand(new String[] {"a.mp3"}, new String[] {"A"},
        new String[] {"First"}, new String[] {"speech"}).build());
  }

  private Intent intent(String action) {
    return new Intent(action, null, app, PlaylistManager.class);
  }

  /** Hands the intent on as Android does; the manager's worker thread handles it. */
  private void send(Intent intent) {
    manager.onStartCommand(intent, 0, ++startId);
  }

  /**
   * The reply is cleared after it is read because find returns the first match. Without the clear,
   * a later await of the same action would return this old reply.
   */
  private Intent sendAndAwait(Intent intent, String broadcast) {
    send(intent);
    Intent reply = broadcasts.await(broadcast);
    broadcasts.received.clear();
    return reply;
  }

  /**
   * These four resource arrays feed the expansion. The expand tests expect three tracks to come
   * out of it.
   */
  private Intent expandIntent() {
    return intent(ACTION_EXPAND)
        .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
        .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
        .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
        .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
  }

  @Test public void saveWritesTheCurrentPlaylist() {
    Intent saved = sendAndAwait(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "morning.pl"),
        BROADCAST_ACTION_PLAYLIST_SAVED);
    assertEquals("morning.pl", saved.getStringExtra(EXTRA_FILENAME));
    assertEquals(PlaylistStatus.SAVED, readStatus(app));

    // A save with no file name is expected to fail with ERROR_SAVING rather than write anything.
    Intent error = sendAndAwait(intent(ACTION_SAVE), BROADCAST_ACTION_ERROR);
    assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA_STATUS));
    assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
  }

  @Test public void loadGivesBackTheSavedPlaylist() {
    Playlist original = getCurrentPlaylist();
    sendAndAwait(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "morning.pl"),
        BROADCAST_ACTION_PLAYLIST_SAVED);
    // The playlist is cleared so that the assertions below can only pass if the load really read
    // the file.
    setCurrentPlaylist(null);

    Intent loaded = sendAndAwait(createLoadIntent(app, "morning.pl"), BROADCAST_ACTION_PLAYLIST_LOADED);
    assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
    assertEquals(PlaylistStatus.FRESH, readStatus(app));
    Playlist playlist = getCurrentPlaylist();
    assertEquals(original.name, playlist.name);
    assertEquals(original.baseDir, playlist.baseDir);
    assertEquals(original.title, playlist.title);
    // The fixture never sets a playlist description, so the loaded one stays null.
    assertNull(playlist.description);
    assertEquals(original.trackType, playlist.trackType);
    assertEquals(1, playlist.tracks.size());
    assertEquals("a.mp3", playlist.tracks.get(0).file);
    assertEquals("First", playlist.tracks.get(0).description);
    assertEquals("speech", playlist.tracks.get(0).trackType);
    // A load is expected to hand the same playlist object to AudioService.
    assertSame(playlist, AudioService.playlist);
  }

  @Test public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
    sendAndAwait(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "morning.pl"),
        BROADCAST_ACTION_PLAYLIST_SAVED);
    // The file is at least 20 ms old when it is loaded with a 10 ms maximum age, so the test
    // expects STALE.
    Thread.sleep(20);
    Intent stale = sendAndAwait(intent(ACTION_LOAD).putExtra(EXTRA_FILENAME, "morning.pl")
        .putExtra(EXTRA_MAX_AGE_MILLISECS, 10L), BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    assertEquals("STALE", stale.getStringExtra(EXTRA_STATUS));

    Intent missing = sendAndAwait(createLoadIntent(app, "missing.pl"), BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
    assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA_STATUS));

    // A load with no file name is expected to be an error, not NOT_FOUND.
    Intent unnamed = sendAndAwait(intent(ACTION_LOAD), BROADCAST_ACTION_ERROR);
    assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA_STATUS));
  }

  @Test public void expandMakesOneTrackPerFileOfTheResourceArrays() {
    Playlist original = getCurrentPlaylist();
    // The player is given the unexpanded playlist first, so the assertSame at the end checks what
    // the expansion passes on.
    AudioService.onPlaylistLoaded(original);
    Intent expanded = sendAndAwait(expandIntent(), BROADCAST_ACTION_PLAYLIST_EXPANDED);
    assertEquals("p1", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
    assertEquals(PlaylistStatus.EXPANDED, readStatus(app));
    Playlist playlist = getCurrentPlaylist();
    assertEquals(3, playlist.tracks.size());
    assertEquals("theme.mp3", playlist.tracks.get(1).file);
    assertEquals("Theme", playlist.tracks.get(1).title);
    assertEquals("a track with no type takes the playlist's", "music", playlist.tracks.get(1).trackType);
    assertEquals("speech", playlist.tracks.get(2).trackType);
    assertSame("the player is given the expanded playlist", playlist, AudioService.playlist);
  }

  @Test public void expandSavesWhenAsked() {
    // This uses send rather than sendAndAwait because two broadcasts are expected. await does not
    // remove what it finds, so their order of arrival does not matter.
    send(expandIntent().putExtra(EXTRA_SAVE_AFTER_EXPANDING, true).putExtra(EXTRA_FILENAME, "all.pl"));
    broadcasts.await(BROADCAST_ACTION_PLAYLIST_EXPANDED);
    assertEquals("all.pl", broadcasts.await(BROADCAST_ACTION_PLAYLIST_SAVED).getStringExtra(EXTRA_FILENAME));
    broadcasts.received.clear();
    setCurrentPlaylist(null);

    // Loading the saved file back shows that the save wrote all three expanded tracks.
    sendAndAwait(createLoadIntent(app, "all.pl"), BROADCAST_ACTION_PLAYLIST_LOADED);
    assertEquals(3, getCurrentPlaylist().tracks.size());
  }

  @Test public void cancelStopsALoadOrAnExpansion() throws Exception {
    sendAndAwait(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "morning.pl"),
        BROADCAST_ACTION_PLAYLIST_SAVED);
    // The load and the expansion wait on the worker thread while CANCEL comes in.
    Field looperField = android.app.IntentService.class.getDeclaredField("mServiceLooper");
    looperField.setAccessible(true);
    Looper worker = (Looper) looperField.get(manager);
    shadowOf(worker).pause();
    send(createLoadIntent(app, "morning.pl"));
    send(expandIntent());
    send(intent(ACTION_CANCEL));
    shadowOf(worker).unPause();

    Intent load = broadcasts.await(BROADCAST_ACTION_ERROR);
    assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA_STATUS));
    // The load's error is removed so that the next await cannot find it again and instead waits
    // for the expansion's error.
    broadcasts.received.remove(load);
    Intent expand = broadcasts.await(BROADCAST_ACTION_ERROR);
    assertEquals("CANCELLED_EXPANDING", expand.getStringExtra(EXTRA_STATUS));
    assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
    // A save after them comes back once both are done: each was reported once.
    broadcasts.received.remove(expand);
    send(intent(ACTION_SAVE).putExtra(EXTRA_FILENAME, "after.pl"));
    broadcasts.await(BROADCAST_ACTION_PLAYLIST_SAVED);
    // A null here, after the save has been seen, means neither cancelled command sent a second
    // error broadcast.
    assertNull(broadcasts.find(BROADCAST_ACTION_ERROR));
  }

  @Test public void otherComponentsReadTheStoredStatus() {
    // No command has been sent yet in this test, so no status has been stored.
    assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
    for (PlaylistStatus status : PlaylistStatus.values()) {
      // The status is written straight into the preferences file that readStatus reads. commit
      // writes it synchronously, so the next read sees it.
      app.getSharedPreferences("com.dalberex.baraa7.Audioplayer_1609188389_3ce501b9b7.PlaylistManager", 0)
          .edit().putString("STATUS", status.name()).commit();
      assertEquals(status, readStatus(app));
      assertEquals(status == PlaylistStatus.EXPANDING, isExpanding(app));
      assertEquals(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING,
          isLoadingOrExpanding(app));
      assertEquals(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING,
          isSavingOrExpanding(app));
    }
  }

  @Test public void aCancelledLoaderStopsAndACancelledSaveLeavesNoFile() throws Exception {
    // A loader marked CANCELLED before it starts is expected to make save throw
    // InterruptedIOException and leave no file. It is also expected to make load fail, giving a
    // playlist with no tracks.
    Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(getCurrentPlaylist());
    saver.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    try {
      saver.save(app, "cancelled.pl");
      fail("a cancelled save went through");
    } catch (InterruptedIOException expected) {
      assertFalse(new File(app.getFilesDir(), "cancelled.pl").exists());
    }

    new Playlist.PlaylistLoader(getCurrentPlaylist()).save(app, "morning.pl");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    loader.load(app, "morning.pl");
    assertTrue(loader.isFailed());
    assertTrue(new Playlist(loader, app).tracks.isEmpty());
  }
}
