/*
 * Holds a track's file paths, metadata and catalogue references, plus its size on disk. The
 * shorter constructor fills fileSize with 0. logLabel builds a one-line description for log
 * output.
 */
package fr.zalritia.diggo.lib.model;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;

public record Track(
    String id,
    String uuid,
    String title,
    Path filePath,
    Path artworkPath,
    Artist artist,
    Genre genre,
    MusicalKey key,
    double bpm,
    int ratingStars,
    Duration length,
    int bitRate,
    int sampleRate,
    String comment,
    LocalDate dateAdded,
    Album album,
    int year,
    Label label,
    /** Bytes on disk; zero when not loaded. */
    long fileSize) {

  public Track(
      String id,
      String uuid,
      String title,
      Path filePath,
      Path artworkPath,
      Artist artist,
      Genre genre,
      MusicalKey key,
      double bpm,
      int ratingStars,
      Duration length,
      int bitRate,
      int sampleRate,
      String comment,
      LocalDate dateAdded,
      Album album,
      int year,
      Label label) {
    // Delegates with fileSize 0, matching the zero-when-not-loaded rule on that component.
    this(
        id,
        uuid,
        title,
        filePath,
        artworkPath,
        artist,
        genre,
        key,
        bpm,
        ratingStars,
        length,
        bitRate,
        sampleRate,
        comment,
        dateAdded,
        album,
        year,
        label,
        0L);
  }

  /** Short label for logs: {@code id artist — title (path)}. */
  public String logLabel() {
    // A null or blank artist name or title becomes "?", and a null path becomes "no-file". For
    // example, id 7 with no artist, title Intro and path /m/a.mp3 gives "7 ? — Intro (/m/a.mp3)".
    var artistName = artist != null && artist.name() != null && !artist.name().isBlank() ? artist.name() : "?";
    var title = this.title != null && !this.title.isBlank() ? this.title : "?";
    var path = filePath != null ? filePath.toString() : "no-file";
    return id + " " + artistName + " — " + title + " (" + path + ")";
  }
}
