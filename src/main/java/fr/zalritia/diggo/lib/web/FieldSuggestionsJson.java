package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.enrich.SuggestedValue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Serialises the per-field enrichment suggestions into the JSON blob a Mustache fragment
 * inlines as its {@code <script type="application/json">}: one entry per field, each a list of
 * {@link SuggestedValue}s mapped onto the client renderer's value cards. Keeping the wire format
 * here means the Mustache layer never touches a {@code SuggestedValue} record.
 */
public final class FieldSuggestionsJson {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private FieldSuggestionsJson() {
    }

    public static String toScriptJson(Map<String, List<SuggestedValue>> suggestions) {
        // LinkedHashMap keeps the caller's field order in the JSON output.
        Map<String, Object> root = new LinkedHashMap<>();
        // Null input yields "{}" rather than failing.
        if (suggestions != null) {
            suggestions.forEach((field, values) -> root.put(field, toList(values)));
        }
        try {
            // "</" would close the inline <script> tag; <\/ is the safe JSON-level escape.
            return MAPPER.writeValueAsString(root).replace("</", "<\\/");
        } catch (JacksonException e) {
            throw new IllegalStateException("Failed to serialize field suggestions", e);
        }
    }

    /**
     * Maps a list of suggestions to the card-object shape the client renderer reads:
     * {@code value}, {@code raw}, flags, {@code sources} ({@code [{id,name,iconClass}]}),
     * {@code sourceIds} and {@code raws}.
     */
    public static List<Map<String, Object>> toList(List<SuggestedValue> values) {
        List<Map<String, Object>> list = new ArrayList<>();
        // A null list becomes an empty JSON array.
        if (values != null) {
            for (SuggestedValue value : values) {
                list.add(valueMap(value));
            }
        }
        return list;
    }

    private static Map<String, Object> valueMap(SuggestedValue value) {
        // Insertion order fixes the key order the client sees.
        Map<String, Object> map = new LinkedHashMap<>();
        // Null strings become "" so the client never receives JSON null for text.
        map.put("value", nz(value.value()));
        map.put("raw", nz(value.raw()));
        map.put("converted", value.converted());
        map.put("unmapped", value.unmapped());
        map.put("inLibrary", value.inLibrary());
        List<Map<String, String>> sources = new ArrayList<>();
        for (SuggestedValue.Source source : value.sources()) {
            // Map.of rejects null values, so nz is required here, not only for display.
            sources.add(Map.of("id", nz(source.id()), "name", nz(source.name()),
                    "iconClass", nz(source.iconClass())));
        }
        map.put("sources", sources);
        map.put("sourceIds", value.sourceIds());
        List<Map<String, Object>> raws = new ArrayList<>();
        for (SuggestedValue.RawLabel label : value.raws()) {
            Map<String, Object> raw = new LinkedHashMap<>();
            raw.put("raw", nz(label.raw()));
            raw.put("sourceIds", label.sourceIds());
            raw.put("converted", label.converted());
            raw.put("unmapped", label.unmapped());
            raws.add(raw);
        }
        map.put("raws", raws);
        return map;
    }

    private static String nz(String s) {
        // Maps null to the empty string.
        return s == null ? "" : s;
    }

}
