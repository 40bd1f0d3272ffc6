package fr.zalritia.diggo.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Parses and serialises {@code ?sort=col1,col2&dir=asc,desc} query parameters. */
public final class SortParser {
  private SortParser() {}

  /**
   * Parses parallel {@code sort} and {@code dir} strings (comma-separated).
   *
   * <p>Rules:</p>
   * <ul>
   *   <li>Blank or {@code null} {@code sort} → empty chain (no sort).</li>
   *   <li>Unknown field token → skipped (no key emitted).</li>
   *   <li>Missing corresponding {@code dir} token or unknown dir token → {@link SortDir#ASC}.</li>
   *   <li>Duplicate fields are allowed.</li>
   * </ul>
   *
   * @param sortParam the value of the {@code sort} query parameter (may be {@code null})
   * @param dirParam  the value of the {@code dir} query parameter (may be {@code null})
   * @return an unmodifiable list of {@link SortKey} entries; never null
   */
  public static List<SortKey> parse(String sortParam, String dirParam) {
    // A null or blank sort gives no chain, whatever dir holds.
    if (sortParam == null || sortParam.isBlank()) return List.of();
    String[] fields = sortParam.split(",");
    // Extra dir tokens beyond the field count are ignored.
    String[] dirs   = dirParam != null ? dirParam.split(",") : new String[0];
    List<SortKey> result = new ArrayList<>();
    for (int i = 0; i < fields.length; i++) {
      // Directions pair by original token position, not by kept-key position. In "bogus,bpm" with
      // "desc,asc", bpm gets asc because the skipped token still takes its index.
      final int idx = i;
      SortField.fromParam(fields[i].trim()).ifPresent(field -> {
        SortDir dir = idx < dirs.length ? SortDir.fromParam(dirs[idx].trim()) : SortDir.ASC;
        result.add(new SortKey(field, dir));
      });
    }
    // The copy stops callers changing the chain they get back.
    return List.copyOf(result);
  }

  /**
   * Serialises a sort chain back to parallel {@code sort} and {@code dir} parameter strings,
   * suitable for embedding in an HTML query string.
   *
   * @param keys the sort chain to serialise; may be empty
   * @return a two-entry map with keys {@code "sort"} and {@code "dir"}; both are empty strings
   *         when {@code keys} is empty
   */
  public static Map<String, String> toParams(List<SortKey> keys) {
    // Even an empty chain yields both keys, so callers can call get without null checks.
    if (keys.isEmpty()) return Map.of("sort", "", "dir", "");
    String sort = keys.stream().map(k -> k.field().toParam()).collect(Collectors.joining(","));
    String dir  = keys.stream().map(k -> k.dir().toParam()).collect(Collectors.joining(","));
    return Map.of("sort", sort, "dir", dir);
  }
}
