package com.dalberex.baraa7;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: what it is, where its files lie, and its tracks. A {@link PlaylistLoader} loads and
 * saves it in a private file of the app; a {@link PlaylistExpander} makes one track per file.
 */
public class Playlist {

  public final String id;
  public final String name;
  public final String baseDir;
  public final String description;
  public final String title;
  public final String trackType;
  /**
   * Unmodifiable; the constructor copies the list, so later changes to a loader or expander do not
   * reach it.
   */
  public final List<Track> tracks;

  public static final class Track {
    public final String file;
    public final String title;
    public final String description;
    public final String trackType;

    public Track(String file, String title, String description, String trackType) {
      this.file = file;
      this.title = title;
      this.description = description;
      this.trackType = trackType;
    }
  }

  /**
   * Makes a playlist from what the loader read.
   */
  public Playlist(PlaylistLoader loader, Context context) {
    this(loader.id, loader.name, loader.baseDir, loader.description, loader.title, loader.trackType,
        loader.tracks);
  }

  private Playlist(String id, String name, String baseDir, String description, String title,
      String trackType, List<Track> tracks) {
    this.id = id;
    this.name = name;
    this.baseDir = baseDir;
    this.description = description;
    this.title = title;
    this.trackType = trackType;
    this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
  }

  /**
   * Loads a playlist from a private file of the app, or saves one there with the time of saving.
   * Setting state to CANCELLED from another thread stops a load or a save under way.
   */
  public static class PlaylistLoader {

    public enum LoaderState {
      PENDING,
      RUNNING,
      FINISHED,
      CANCELLED,
      ERROR
    }

    /**
     * Volatile because another thread sets CANCELLED while load or save runs.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the file was saved, in milliseconds since the epoch. */
    public long timestamp;

    private String id;
    private String name;
    private String baseDir;
    private String description;
    private String title;
    private String trackType;
    private final List<Track> tracks = new ArrayList<>();

    /** A loader to load with. */
    public PlaylistLoader() {
    }

    /** A loader to save the playlist with. */
    public PlaylistLoader(Playlist playlist) {
      this.id = playlist.id;
      this.name = playlist.name;
      this.baseDir = playlist.baseDir;
      this.description = playlist.description;
      this.title = playlist.title;
      this.trackType = playlist.trackType;
      this.tracks.addAll(playlist.tracks);
    }

    /**
     * @throws java.io.FileNotFoundException when the file is missing
     */
    public void load(Context context, String fileName) throws IOException {
      // Only PENDING becomes RUNNING, so a loader cancelled before load stays cancelled.
      start();
      try (DataInputStream in = new DataInputStream(
          new BufferedInputStream(context.openFileInput(fileName)))) {
        // Fields are read in the order save writes them; any change must be made to both.
        timestamp = in.readLong();
        id = readString(in);
        name = readString(in);
        baseDir = readString(in);
        description = readString(in);
        title = readString(in);
        trackType = readString(in);
        // A cancel stops reading tracks but load still returns normally, with the tracks read so
        // far and the state left CANCELLED.
        for (int count = in.readInt(); count > 0 && !isFailed(); count--) {
          tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
        }
      } catch (IOException e) {
        state = LoaderState.ERROR;
        throw e;
      }
      // Only RUNNING becomes FINISHED, so CANCELLED survives.
      finish();
    }

    /**
     * A save that is cancelled leaves no file and throws.
     */
    public void save(Context context, String fileName) throws IOException {
      start();
      // Taken before writing, and kept even when the save fails.
      timestamp = System.currentTimeMillis();
      try (DataOutputStream out = new DataOutputStream(
          new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
        out.writeLong(timestamp);
        writeString(out, id);
        writeString(out, name);
        writeString(out, baseDir);
        writeString(out, description);
        writeString(out, title);
        writeString(out, trackType);
        // The full count is written even when a cancel cuts the tracks short; that file is deleted
        // below.
        out.writeInt(tracks.size());
        for (int i = 0; i < tracks.size() && !isFailed(); i++) {
          Track track = tracks.get(i);
          writeString(out, track.file);
          writeString(out, track.title);
          writeString(out, track.description);
          writeString(out, track.trackType);
        }
      } catch (IOException e) {
        state = LoaderState.ERROR;
        throw e;
      }
      // Checked after the stream is closed, so the file is deleted only once it is no longer open.
      if (isFailed()) {
        context.deleteFile(fileName);
        throw new InterruptedIOException("Saving " + fileName + " was cancelled");
      }
      finish();
    }

    /** True when the work was cancelled. */
    public boolean isFailed() {
      // ERROR does not count; only CANCELLED does.
      return state == LoaderState.CANCELLED;
    }

    private void start() {
      if (state == LoaderState.PENDING) {
        state = LoaderState.RUNNING;
      }
    }

    private void finish() {
      if (state == LoaderState.RUNNING) {
        state = LoaderState.FINISHED;
      }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
      // A flag before each string keeps null apart from "".
      out.writeBoolean(value != null);
      if (value != null) {
        out.writeUTF(value);
      }
    }

    private static String readString(DataInputStream in) throws IOException {
      return in.readBoolean() ? in.readUTF() : null;
    }
  }

  /**
   * Makes one track per file; build() gives the expanded playlist. cancel() stops an expansion
   * under way.
   */
  public static class PlaylistExpander {

    public enum ExpanderState {
      PENDING,
      RUNNING,
      EXPANDED,
      CANCELLED
    }

    public volatile ExpanderState state = ExpanderState.PENDING;
    public String baseDir;
    public String description;
    public String title;
    public String trackType;

    private final String id;
    private final String name;
    private final List<Track> tracks = new ArrayList<>();

    public PlaylistExpander(String id, String name) {
      this.id = id;
      this.name = name;
    }

    /**
     * A track's type falls back to the playlist's trackType where trackTypes gives none.
     */
    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
        String[] trackTypes) {
      if (state == ExpanderState.PENDING) {
        state = ExpanderState.RUNNING;
      }
      // The files array sets the count; shorter title, description or type arrays give null for
      // missing places.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        String type = at(trackTypes, i);
        tracks.add(new Track(files[i], at(titles, i), at(descriptions, i),
            type == null || type.isEmpty() ? trackType : type));
      }
      // A cancel during the loop leaves the state CANCELLED.
      if (state == ExpanderState.RUNNING) {
        state = ExpanderState.EXPANDED;
      }
      return this;
    }

    public Playlist build() {
      // Also allowed after a cancel, giving the tracks made so far.
      return new Playlist(id, name, baseDir, description, title, trackType, tracks);
    }

    public void cancel() {
      state = ExpanderState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpanderState.CANCELLED;
    }

    private static String at(String[] values, int index) {
      // A null array or an index past its end gives null.
      return values != null && index < values.length ? values[index] : null;
    }
  }
}
