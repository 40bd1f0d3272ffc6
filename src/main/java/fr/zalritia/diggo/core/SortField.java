package fr.zalritia.diggo.core;

import java.util.Optional;

/** Sortable field exposed in library and navigator lists. */
public enum SortField {
  TITLE, ARTIST, GENRE, BPM, RATING, DURATION, KEY, DATE_ADDED, YEAR, AUDIO_QUALITY;

  /**
   * Parses a query-parameter string to a field (case-insensitive, trims whitespace).
   * Empty or unknown returns {@link Optional#empty()}.
   */
  public static Optional<SortField> fromParam(String s) {
    // Blank input is rejected before valueOf, which would throw on an empty name.
    if (s == null || s.isBlank()) return Optional.empty();
    // Constant names have no spaces, so "date_added" parses but "date added" or "date-added" does
    // not.
    try { return Optional.of(valueOf(s.trim().toUpperCase())); }
    catch (IllegalArgumentException ignored) { return Optional.empty(); }
  }

  /** Returns the lowercase parameter string, e.g. {@code "bpm"}, {@code "artist"}. */
  public String toParam() {
    // This matches what fromParam accepts, so a serialised field parses back to the same constant.
    return name().toLowerCase();
  }
}
