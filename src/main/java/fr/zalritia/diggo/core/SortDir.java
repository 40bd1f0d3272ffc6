package fr.zalritia.diggo.core;

/** Sort direction for a single {@link SortKey}. */
public enum SortDir {
  ASC, DESC;

  /** Parses {@code "desc"} (case-insensitive); any other value returns {@link #ASC}. */
  public static SortDir fromParam(String s) {
    // Null and padded input are handled, so " DESC " gives DESC and null gives ASC.
    return "desc".equalsIgnoreCase(s != null ? s.trim() : "") ? DESC : ASC;
  }

  /** Returns the opposite direction. */
  public SortDir toggle() {
    return this == ASC ? DESC : ASC;
  }

  /** Returns the lowercase parameter string, e.g. {@code "asc"} or {@code "desc"}. */
  public String toParam() {
    // This is the inverse of fromParam, so a round-trip through a query string keeps the
    // direction.
    return name().toLowerCase();
  }
}
