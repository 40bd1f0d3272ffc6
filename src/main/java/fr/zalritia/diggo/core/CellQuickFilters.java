package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.search.TempoRange;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Shared model helpers for the quick-filter buttons of the library table's
 * key/bpm cells.
 */
public final class CellQuickFilters {

  private CellQuickFilters() {}

  /** The bare Camelot code of a key value, or {@code null} when none can be extracted. */
  public static String keyCode(String keyName) {
    return CamelotWheel.extractCode(keyName);
  }

  /**
   * The mix-friendly neighbours of {@code keyName}, excluding the key itself:
   * ±1 on the wheel plus its relative major/minor. Empty when {@code keyName}
   * is not a Camelot key.
   */
  public static List<String> keyNeighbours(String keyName) {
    String code = keyCode(keyName);
    if (code == null) {
      return List.of();
    }
    // The first element of mixFriendly is always the code itself; subList drops it, leaving three
    // neighbours.
    List<String> friendly = CamelotProximity.mixFriendly(new MusicalKey("", code));
    return friendly.subList(1, friendly.size());
  }

  /** The rounded BPM shown in the table cell, or {@code ""} when unknown. */
  public static String shownBpm(double bpm) {
    // Zero, negative and NaN all give ""; 127.5 is shown as "128".
    return bpm > 0 ? String.valueOf(Math.round(bpm)) : "";
  }

  /** The BPM ranges for {@code bpm}, comma-joined in the {@code percent:min:max} form. */
  public static String bpmRangesAttr(double bpm) {
    // Produces, for example, "8:117:127,16:108:136", one percent:min:max triple per range from
    // TempoRange.allFor.
    return TempoRange.allFor(bpm).stream()
        .map(range -> range.percent() + ":" + range.min() + ":" + range.max())
        .collect(Collectors.joining(","));
  }
}
