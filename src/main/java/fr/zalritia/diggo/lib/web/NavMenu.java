package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.flags.FeatureFlag;
import fr.zalritia.diggo.lib.flags.FeatureFlags;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Single source of truth for the main app menu. Each {@link Item} is rendered in the order
 * returned by {@link #items(LibraryCapabilities)} and its {@code prefixes} drives the
 * {@code data-nav-active} hook. {@link #currentPath()} (bound per request) drives the
 * server-side active-section fallback.
 *
 * <p>Labels are translation keys resolved via {@link Messages#t} at render time.
 */
public final class NavMenu {

  /** One navbar entry. */
  public record Item(String id, String href, String icon, String labelKey, List<String> prefixes) {
    public Item {
      // Defensive copy makes the item immutable; a null prefixes list throws here.
      prefixes = List.copyOf(prefixes);
    }

    /** Translated, resolved label. */
    public String label() {
      return Messages.t(labelKey);
    }

    /** Space-separated prefix attribute value for {@code data-nav-active}. */
    public String prefixesAttribute() {
      return String.join(" ", prefixes);
    }
  }

  // ThreadLocal request path: set by bindPath(), read via currentPath()
  private static final ThreadLocal<String> CURRENT_PATH = new ThreadLocal<>();

  private NavMenu() {}

  /** Makes the matched request path available for the current thread. */
  static void bindPath(String path) {
    // Must be paired with clearPath on the same thread, or a pooled thread leaks this path into
    // the next request.
    CURRENT_PATH.set(path);
  }

  /** Clears the bound path so subsequent requests on the same thread start clean. */
  static void clearPath() {
    CURRENT_PATH.remove();
  }

  /**
   * Returns the path of the currently matched route, or {@code null} when none is bound.
   */
  public static String currentPath() {
    return CURRENT_PATH.get();
  }

  /**
   * Returns the active nav section id derived from the current path, or {@code null} when no section
   * matches (note: {@code /} matches only the Home landing).
   */
  public static String activeId() {
    return sectionOf(CURRENT_PATH.get());
  }

  /**
   * Order in {@link #ALL} = order rendered.
   *
   * <p><b>Prefix namespaces are kept disjoint across sections.</b> The
   * active-section resolver picks the item with the longest matching prefix, so overlapping
   * prefixes would make a route ambiguous. Keep
   * each route's prefix under exactly one section (e.g. {@code /rekordbox} lives under Soirees).
   */
  private static final Item HOME =
      new Item("home", "/", "fa-house", "nav.home", List.of("/", "/stats"));
  private static final Item SOIREES =
      new Item(
          "soirees", "/soirees", "fa-folder-open", "nav.soirees", List.of("/soirees", "/rekordbox"));
  private static final Item TRACKS =
      new Item(
          "tracks", "/tracks", "fa-music", "nav.tracks", List.of("/tracks", "/playlists", "/metadata", "/enrich"));
  private static final Item MAINTENANCE =
      new Item(
          "maintenance",
          "/cleanup",
          "fa-screwdriver-wrench",
          "nav.cleanup",
          List.of("/cleanup", "/duplicates"));
  private static final Item DISCOVER =
      new Item("discover", "/discover", "fa-compass", "nav.discover", List.of("/discover"));
  private static final Item SETTINGS =
      new Item(
          "settings",
          "/settings",
          "fa-gear",
          "nav.settings",
          List.of("/settings", "/license"));

  /** Every known main-nav item in its fixed order, before capability/flag filtering. */
  private static final List<Item> ALL =
      List.of(HOME, SOIREES, TRACKS, DISCOVER, MAINTENANCE, SETTINGS);

  /**
   * Main-nav items for the current build/library, in rendered order. Playlists routes belong to the
   * Tracks section. Maintenance (Cleanup/Duplicates) is shown only when {@link
   * FeatureFlag#MAINTENANCE_MENU} is enabled; {@link #sectionOf} still resolves {@code /cleanup}
   * and {@code /duplicates} to the Maintenance section.
   *
   * <p>Soirees is hidden when {@code caps} is {@code null} or the library is not
   * soiree-capable ({@link LibraryViewSupport#showSoirees}).
   */
  public static List<Item> items(LibraryCapabilities caps) {
    // Copied from ALL so removals keep the fixed render order of the rest.
    List<Item> out = new ArrayList<>(ALL);
    if (caps == null || !LibraryViewSupport.showSoirees(caps)) {
      out.remove(SOIREES);
    }
    if (!FeatureFlags.isEnabled(FeatureFlag.MAINTENANCE_MENU)) {
      out.remove(MAINTENANCE);
    }
    return List.copyOf(out);
  }

  /**
   * Resolves the active nav section id for a given request path by matching the path against each
   * item's prefixes and returning the item whose longest matching prefix wins. {@code null} is
   * returned when the path is null or empty or no item matches. See also {@link
   * #activeId()} which calls this with the bound request path.
   */
  public static String sectionOf(String path) {
    if (path == null || path.isEmpty()) {
      return null;
    }
    String best = null;
    int bestLength = -1;
    // Scans ALL, not the filtered items, so hidden sections such as Maintenance still resolve as
    // active.
    for (Item item : ALL) {
      for (String prefix : item.prefixes()) {
        // Longest-prefix-wins; on equal length the first declared item keeps the match.
        if (matches(path, prefix) && prefix.length() > bestLength) {
          best = item.id();
          bestLength = prefix.length();
        }
      }
    }
    return best;
  }

  private static boolean matches(String path, String prefix) {
    // "/" would otherwise prefix every path; it matches only the root exactly.
    if ("/".equals(prefix)) {
      return "/".equals(path);
    }
    // Requiring a "/" boundary keeps "/tracksX" from matching "/tracks".
    return path.equals(prefix) || path.startsWith(prefix + "/");
  }
}
