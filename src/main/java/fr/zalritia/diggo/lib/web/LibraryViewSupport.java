package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryCapability;

/**
 * Scope-gating predicates shared by templates and controllers.
 *
 * <p>Capability predicates delegate to {@link LibraryCapabilities}; compound rules (e.g. Soirées)
 * combine several {@link LibraryCapability} checks here.
 */
public final class LibraryViewSupport {

  private LibraryViewSupport() {}

  /** Cue editing: requires the cues capability. */
  public static boolean showCues(LibraryCapabilities caps) {
    // Throws if caps is null; every capability predicate here expects a non-null caps.
    return caps.has(LibraryCapability.CUES);
  }

  /** Requires the DB-hygiene capability. */
  public static boolean showDbHygiene(LibraryCapabilities caps) {
    return caps.has(LibraryCapability.DB_HYGIENE);
  }

  /** Playlist page + add-to-playlist controls: gated on {@link LibraryCapability#PLAYLISTS}. */
  public static boolean showPlaylists(LibraryCapabilities caps) {
    return caps.has(LibraryCapability.PLAYLISTS);
  }

  /**
   * Maintenance nav link: gated on {@link LibraryCapability#DB_HYGIENE}, like {@code
   * showDbHygiene}.
   */
  public static boolean showMaintenance(LibraryCapabilities caps) {
    // Shares the DB_HYGIENE check with showDbHygiene, so the two links always appear or hide
    // together.
    return caps.has(LibraryCapability.DB_HYGIENE);
  }

  /** Actions that require the {@link LibraryViewSupport#showMaintenance} capability. */
  public static boolean needsMaintenance(
      CleaningActionKind action) {
    // A null action throws NullPointerException from the switch rather than returning false.
    return switch (action) {
      case NORMALIZE_KEYS,
              MANAGE_GENRES,
              FIX_ARTISTS,
              DELETE_EMPTY_PLAYLISTS,
              DELETE_ORPHAN_ARTISTS,
              DELETED_TRACKS_PAGE,
              SOFT_DELETED_ENTITY ->
          true;
      // Any kind not listed, including ones added later, needs no maintenance capability until it
      // is added above.
      default -> false;
    };
  }

  /** Schema guard page and its settings card: gated on {@link LibraryCapability#SCHEMA_GUARD}. */
  public static boolean showSchemaGuard(LibraryCapabilities caps) {
    return caps.has(fr.zalritia.diggo.lib.library.LibraryCapability.SCHEMA_GUARD);
  }

  /** "My Tags" page + settings card: gated on {@link LibraryCapability#MY_TAGS}. */
  public static boolean showMyTags(LibraryCapabilities caps) {
    return caps.has(fr.zalritia.diggo.lib.library.LibraryCapability.MY_TAGS);
  }

  /**
   * Compound rule: Soirées need both {@link LibraryCapability#SCHEMA_GUARD} and {@link
   * LibraryCapability#PLAYLISTS}.
   */
  public static boolean showSoirees(LibraryCapabilities caps) {
    // Both capabilities must be present; either alone hides Soirées.
    return caps.has(LibraryCapability.SCHEMA_GUARD) && caps.has(LibraryCapability.PLAYLISTS);
  }

  /** The local-filesystem banner is shown only for the {@code filesystem} provider id. */
  public static boolean showFilesystemBanner(String providerId) {
    // Constant-first equals makes a null provider id return false instead of throwing.
    return "filesystem".equals(providerId);
  }
}
