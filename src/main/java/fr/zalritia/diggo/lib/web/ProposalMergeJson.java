/*
 * Builds the JSON that the proposal modal's inline script reads. Each proposal becomes an ordered
 * map holding its source, media URLs, fields, formatted score and a prefill map matched by index,
 * and an optional grid adds ranked rows with per-column cells. All maps are built first and then
 * serialized once by a shared Jackson mapper, after which every "</" is rewritten. Null strings
 * are mostly turned into empty strings before they reach Map.of maps, which reject nulls.
 */
package fr.zalritia.diggo.lib.web;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serializes proposals and proposal grids into JSON for the proposal-modal island scripts.
 * Escapes {@code </} so the output stays safe inside inline {@code <script>} blocks.
 */
public final class ProposalMergeJson {

  /**
   * Built once and reused by every call; a configured Jackson mapper can serialize from several
   * threads at once.
   */
  private static final ObjectMapper MAPPER = JsonMapper.builder().build();

  private ProposalMergeJson() {
  }

  public static String toScriptJson(List<TrackProposalView> proposals) {
    // No prefills and no grid: each proposal gets an empty prefill map and the "grid" key is left
    // out of the root object.
    return toScriptJson(proposals, List.of());
  }

  public static String toScriptJson(List<TrackProposalView> proposals, List<Map<String, String>> prefills) {
    return toScriptJson(proposals, prefills, null);
  }

  public static String toScriptJson(List<TrackProposalView> proposals, List<Map<String, String>> prefills,
                                    ProposalGrid grid) {
    try {
      List<Map<String, Object>> payload = new ArrayList<>();
      for (int i = 0; i < proposals.size(); i++) {
        Map<String, Object> map = toMap(proposals.get(i));
        // Prefills are matched to proposals by index; a null list, a list that is too short or a
        // null entry yields {}. With three proposals and one prefill, proposals 2 and 3 get {}.
        map.put("prefill", prefills != null && i < prefills.size() && prefills.get(i) != null
            ? prefills.get(i)
            : Map.of());
        payload.add(map);
      }
      Map<String, Object> root = new LinkedHashMap<>();
      root.put("proposals", payload);
      if (grid != null) {
        root.put("grid", gridMap(grid));
      }
      // Turns "</script>" into "<\/script>" so the HTML parser cannot end the block early; "\/" is
      // a legal JSON escape for "/", so the parsed strings are unchanged.
      return MAPPER.writeValueAsString(root).replace("</", "<\\/");
    } catch (JacksonException e) {
      throw new IllegalStateException("Failed to serialize proposals", e);
    }
  }

  private static Map<String, Object> gridMap(ProposalGrid grid) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    // Rows keep the grid's order, and hiddenSourceIds is written as given.
    map.put("rows", grid.rows().stream().map(ProposalMergeJson::rowMap).toList());
    map.put("libraryDurationMs", grid.libraryDurationMs());
    map.put("hiddenSourceIds", grid.hiddenSourceIds());
    return map;
  }

  /**
   * Uses a LinkedHashMap rather than Map.of, so null row values are accepted and come out as JSON
   * null, and keys keep this order.
   */
  private static Map<String, Object> rowMap(ProposalGridRow r) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    map.put("rank", r.rank());
    map.put("sourceId", r.sourceId());
    map.put("sourceName", r.sourceName());
    map.put("iconClass", r.iconClass());
    map.put("pageUrl", r.pageUrl());
    map.put("artworkUrl", r.artworkUrl());
    map.put("previewUrl", r.previewUrl());
    map.put("spotifyUri", r.spotifyUri());
    map.put("durationMs", r.durationMs());
    map.put("durationMatch", r.durationMatch().name());
    // Same score rule as proposals: Locale.US forces a dot separator, so 0.876 becomes "0.88", and
    // a zero or negative score becomes "".
    map.put("score", r.score() > 0.0 ? String.format(Locale.US, "%.2f", r.score()) : "");
    LinkedHashMap<String, Object> cells = new LinkedHashMap<>();
    // Each cell becomes {value, kind} under its column key, in the iteration order of r.cells().
    r.cells().forEach((k, c) -> {
      LinkedHashMap<String, Object> cell = new LinkedHashMap<>();
      cell.put("value", c.value());
      cell.put("kind", c.kind().name());
      cells.put(k, cell);
    });
    map.put("cells", cells);
    map.put("take", r.take());
    map.put("hidden", r.hidden());
    return map;
  }

  private static Map<String, Object> toMap(TrackProposalView proposal) {
    LinkedHashMap<String, Object> map = new LinkedHashMap<>();
    // Map.of throws on null values, so each source string is defaulted to ""; the key order of
    // this object is unspecified.
    map.put("source", Map.of(
        "name", nullToEmpty(proposal.source().name()),
        "iconClass", nullToEmpty(proposal.source().iconClass()),
        "pageUrl", proposal.source().pageUrl() != null ? proposal.source().pageUrl() : "",
        "externalId", nullToEmpty(proposal.source().externalId())
    ));
    map.put("artworkUrl", proposal.artworkUrl() != null ? proposal.artworkUrl() : "");
    map.put("previewUrl", proposal.previewUrl() != null ? proposal.previewUrl() : "");
    map.put("fields", proposal.fields().stream().map(ProposalMergeJson::fieldMap).toList());
    map.put("score", proposal.score() > 0.0 ? String.format(Locale.US, "%.2f", proposal.score()) : "");
    return map;
  }

  private static Map<String, Object> fieldMap(ProposalFieldView field) {
    // key and label go in unchanged, so they must be non-null here or Map.of throws.
    return Map.of(
        "key", field.key(),
        "label", field.label(),
        "rightValue", field.rightValue() != null ? field.rightValue() : "",
        "kind", field.kind().name(),
        "arrowTooltip", nullToEmpty(field.arrowTooltip())
    );
  }

  private static String nullToEmpty(String value) {
    return value != null ? value : "";
  }
}
