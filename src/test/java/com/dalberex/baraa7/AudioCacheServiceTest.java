package com.dalberex.baraa7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String ACTION = "com.dalberex.baraa7.AudioCache.action.";
  private static final String BROADCAST = "com.dalberex.baraa7.AudioCache.broadcast.";
  private static final String EXTRA = "com.dalberex.baraa7.extra.";
  private static final byte[] SONG = "not really an mp3".getBytes(StandardCharsets.UTF_8);

  private final Application app = RuntimeEnvironment.getApplication();
  private final Broadcasts broadcasts = new Broadcasts(BROADCAST + "STATUS_CHANGE",
      BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
      BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR");
  private HttpServer server;
  private AudioCacheService service;

  @Before public void serveAndStart() throws Exception {
    // Port 0 lets the system pick a free port; url() reads the chosen port back.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG));
    // The same bytes as the song, so only the HTML content type can make this download fail.
    server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", SONG));
    server.start();
    // Built with the START intent so that the START command runs and creates the notification
    // channel.
    service = Robolectric.buildService(AudioCacheService.class, action("START")).create()
        .startCommand(0, 1).get();
  }

  @After public void stopServer() {
    server.stop(0);
  }

  private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body)
      throws java.io.IOException {
    exchange.getResponseHeaders().add("Content-Type", type);
    // A positive length sends a fixed Content-Length; a length of 0 would switch the reply to
    // chunked encoding.
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private String url(String path) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private Intent action(String name) {
    return new Intent(ACTION + name, null, app, AudioCacheService.class);
  }

  private void send(Intent intent) {
    // Goes straight to onStartCommand, which is what Android would do for a startService call.
    service.onStartCommand(intent, 0, 1);
  }

  /** A DOWNLOAD as a client sends it, with the downloader run; gives the downloaded file. */
  private File download(String url) {
    send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    // Robolectric only records the start request, so the downloader must be created and run by
    // hand.
    Broadcasts.startRecorded(FileDownloader.class);
    return new File(broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
  }

  @Test public void startRunsTheServiceWithItsNotificationChannel() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    assertNotNull(manager.getNotificationChannel("audio_cache"));
  }

  @Test public void downloadStoresTheServedFileAndPlaysIt() throws Exception {
    String url = url("/song.mp3");
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    List<CharSequence> shown = new ArrayList<>();
    // The filter lists CATEGORY_DEFAULT because an intent that carries a category only matches a
    // filter that lists it.
    IntentFilter progress = new IntentFilter("com.dalberex.baraa7.FileDownloader.broadcast.PROGRESS");
    progress.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        // The notification text is read at each progress broadcast, so the first entry is what was
        // shown when the download started.
        shown.add(shadowOf(notifications).getNotification(R.id.audio_download_notification)
            .extras.getCharSequence(Notification.EXTRA_TEXT));
      }
    }, progress);
    send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUTOPLAY", true)
        .putExtra(EXTRA + "AUTOPLAY_INTENT", play));
    Broadcasts.startRecorded(FileDownloader.class);

    assertEquals(url, broadcasts.await(BROADCAST + "DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
    File file = new File(broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
    assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    assertTrue(service.isCached(url));
    // The text shown is the file name taken from the URL's path.
    assertEquals("song.mp3", shown.get(0).toString());
    assertTrue(shadowOf(app).getBroadcastIntents().stream()
        .anyMatch(intent -> "test.PLAY".equals(intent.getAction())));

    // A second DOWNLOAD of a cached URL answers ALREADY_IN_CACHE with the same path and starts
    // nothing.
    send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    assertEquals(file.getPath(),
        broadcasts.await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    // The notification is gone once no download is left.
    assertNull("nothing left to download", shadowOf(notifications).getNotification(R.id.audio_download_notification));
  }

  @Test public void anHtmlReplyIsAnErrorAndNothingIsCached() {
    String url = url("/page.html");
    send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    Broadcasts.startRecorded(FileDownloader.class);

    Intent error = broadcasts.await(BROADCAST + "ERROR");
    assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
    // The error message names the refused content type.
    assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
    assertFalse(service.isCached(url));
    assertEquals(CacheItem.Status.ERROR, service.getCacheItem(url).status);
  }

  @Test public void deleteRemovesACachedFile() {
    String url = url("/song.mp3");
    File file = download(url);

    send(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
    assertEquals(url, broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "FROM_URI"));
    assertFalse(file.exists());
    assertFalse(service.isCached(url));

    // Cleared so that find sees only what the second DELETE sends.
    broadcasts.received.clear();
    // Deleting a key the cache never had sends neither DELETED nor ERROR.
    send(action("DELETE").putExtra(EXTRA + "FROM_URI", url("/unknown.mp3")));
    assertNull(broadcasts.find(BROADCAST + "DELETED"));
    assertNull(broadcasts.find(BROADCAST + "ERROR"));
  }

  @Test public void aSavedCacheLoadsInANewService() {
    String url = url("/song.mp3");
    File file = download(url);
    send(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "songs.cache"));
    Broadcasts.startRecorded(AudioCacheSaver.class);
    assertEquals("songs.cache", broadcasts.await(BROADCAST + "SAVED").getStringExtra(EXTRA + "FILENAME"));

    // A new process starts with no map registered for the file.
    AudioCacheService.registerCache("songs.cache", null);
    // No START intent this time: the service is only created, as it would be in a new process.
    service = Robolectric.buildService(AudioCacheService.class).create().get();
    send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "songs.cache"));
    Broadcasts.startRecorded(AudioCacheLoader.class);
    assertEquals("songs.cache", broadcasts.await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    assertTrue(service.isCached(url));
    assertEquals(file.getPath(), service.getFilePath(url));
    assertEquals("songs.cache", service.currentFilename);
  }

  @Test public void loadingAMissingFileIsAnError() {
    send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.cache"));
    Broadcasts.startRecorded(AudioCacheLoader.class);
    broadcasts.await(BROADCAST + "ERROR");
    assertNull(broadcasts.find(BROADCAST + "LOADED"));
  }

  @Test public void aDownloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
    String url = url("/song.mp3");
    send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "a.cache"));
    send(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url));
    // The switch to b.cache comes before the downloader runs, but the download still belongs to
    // a.cache.
    send(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "b.cache"));
    Broadcasts.startRecorded(FileDownloader.class);
    // The downloader's DOWNLOADED for a.cache starts the updater.
    Broadcasts.startRecorded(AudioCacheUpdater.class);

    String path = broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    // Capacity 10 and no removal listener; it serves only to read back what the updater wrote.
    AudioCacheMap written = new AudioCacheMap(10, null);
    try (InputStream in = app.openFileInput("a.cache")) {
      written.read(in);
    }
    assertTrue(written.isCached(url));
    assertEquals(path, written.getFilePath(url));
    // The service is now on b.cache, so it does not see the entry written to a.cache.
    assertFalse(service.isCached(url));
  }

  @Test public void theBinderGivesTheServiceToItsClient() {
    @SuppressWarnings("unchecked")
    AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(action("START")))
        .getService();
    assertSame(service, bound);

    // setStatus broadcasts STATUS_CHANGE with the key and the status name.
    bound.setStatus("key", CacheItem.Status.QUEUED);
    Intent change = broadcasts.await(BROADCAST + "STATUS_CHANGE");
    assertEquals("key", change.getStringExtra(EXTRA + "FILE"));
    assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));

    String url = url("/song.mp3");
    assertTrue(bound.download(url));
    Broadcasts.startRecorded(FileDownloader.class);
    broadcasts.await(BROADCAST + "DOWNLOADED");
    CacheItem item = bound.getCacheItem(url);
    assertEquals("song.mp3", item.fileName);
    assertTrue(item.cached);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
  }

  @Test public void aFullCacheDropsItsEldestEntryWithItsFile() {
    String url = url("/song.mp3");
    File file = download(url);
    // Adding as many new keys as the default capacity pushes the downloaded entry out, and its
    // file is deleted.
    for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
      service.setStatus("key" + i, CacheItem.Status.READY);
    }
    assertEquals(file.getPath(), broadcasts.await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(file.exists());
    assertFalse(service.isFileLoaded(url));
  }

  @Test public void theMapDropsItsEldestEntryPastItsCapacity() throws Exception {
    List<String> removed = new ArrayList<>();
    // Capacity 2; the listener records the key and whether the file was deleted.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> removed.add(key + " " + deleted));
    File file = new File(map.getDirectory(), map.createFileName("http://host/a.mp3"));
    file.getParentFile().mkdirs();
    new FileOutputStream(file).close();
    map.setFileName("a", file.getName());
    map.setCached("a", true);
    map.setStatus("b", CacheItem.Status.QUEUED);
    // The third key goes past capacity 2 and evicts "a", the eldest entry, together with its file.
    map.setStatus("c", CacheItem.Status.QUEUED);

    assertFalse(map.containsKey("a"));
    assertFalse(file.exists());
    assertEquals(List.of("a true"), removed);
    // "d" evicts "b", which has no file, so the listener is not called.
    map.setStatus("d", CacheItem.Status.QUEUED);
    assertEquals("an entry with no file is dropped untold", 1, removed.size());
  }

  @Test public void newFileNamesTakeNoNameInUse() throws Exception {
    AudioCacheMap map = new AudioCacheMap(10, null);
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    // song.mp3 is taken on disk and song-1.mp3 by a map entry, so the next free name is
    // song-2.mp3.
    new FileOutputStream(new File(dir, "song.mp3")).close();
    map.setFileName("other", "song-1.mp3");
    // The query string is not part of the file name.
    assertEquals("song-2.mp3", map.createFileName("http://host/music/song.mp3?x=1"));
    // An unknown key gives an empty path, not null.
    assertEquals("", map.getFilePath("unknown"));
  }

  @Test public void mergeKeepsTheOtherMapsEntries() {
    AudioCacheMap map = new AudioCacheMap(10, null);
    map.setFileName("both", "mine.mp3");
    map.setFileName("mine", "mine.mp3");
    AudioCacheMap other = new AudioCacheMap(10, null);
    other.setFileName("both", "theirs.mp3");
    // For a key in both maps the other map's value wins; keys only in this map stay.
    map.merge(other);
    assertEquals("theirs.mp3", map.getFileName("both"));
    assertEquals("mine.mp3", map.getFileName("mine"));
  }

  @Test public void theDownloaderRefusesToOverwrite() throws Exception {
    // The downloader's own ERROR action, which the main recorder does not listen for.
    Broadcasts downloader = new Broadcasts("com.dalberex.baraa7.FileDownloader.broadcast.ERROR");
    File existing = new File(app.getFilesDir(), "existing.mp3");
    Files.write(existing.toPath(), new byte[] {1});
    // OVERWRITE false with an existing target must end in ERROR and leave the file's single byte
    // as it was.
    app.startService(new Intent(app, FileDownloader.class)
        .putExtra(EXTRA + "FROM_URI", url("/song.mp3"))
        .putExtra(EXTRA + "TO_PATH", existing.getPath())
        .putExtra(EXTRA + "OVERWRITE", false));
    Broadcasts.startRecorded(FileDownloader.class);
    downloader.await("com.dalberex.baraa7.FileDownloader.broadcast.ERROR");
    assertArrayEquals(new byte[] {1}, Files.readAllBytes(existing.toPath()));
  }
}
