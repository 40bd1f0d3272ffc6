package fr.zalritia.diggo.lib.genre;

import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves source genre labels to diggo target names. Label matching uses
 * {@link GenreMappingFold#fold(String)} on both sides of every comparison.
 *
 * <p><strong>Source-scoped resolution.</strong> {@link #find(String, String)} consults two
 * indexes: a <em>scoped</em> index keyed by {@code (folded label, source id)} for rows that
 * override the global mapping for tracks from that one source, and the <em>global</em> index
 * keyed by folded label alone for the plain (unscoped) rows. Lookup precedence is
 * <strong>scoped first, then global</strong>: every other source (and a {@code null} source id)
 * falls back to the plain mapping.
 */
public final class GenreMappingResolver {

    /** Plain (unscoped) mapping rows, folded label → row. */
    private final Map<String, GenreMappingEntry> everywhere;

    /**
     * Source-scoped overrides, composite key {@code folded-label ␀ source-id} → row. Kept apart
     * from {@link #everywhere} so {@link #find(String)} (no source) never sees a scoped row.
     */
    private final Map<String, GenreMappingEntry> scoped;

    public static final double MIR_CHIP_THRESHOLD = 0.4;

    public static final int MIR_CHIP_MAX = 5;

    /**
     * A genre-mapping resolver indexing the given rows by their {@linkplain GenreMappingFold folded}
     * source label — the plain {@linkplain GenreMappingEntry#everywhere() global} rows in one index,
     * the {@linkplain GenreMappingEntry#sources() source-scoped} rows in another, keyed by source too.
     *
     * @param entries the genre-mapping rows, global and source-scoped
     */
    public GenreMappingResolver(List<GenreMappingEntry> entries) {
        Map<String, GenreMappingEntry> globalIndex = new HashMap<>(entries.size());
        Map<String, GenreMappingEntry> scopedIndex = new HashMap<>();
        for (var entry : entries) {
            String folded = GenreMappingFold.fold(entry.sourceLabel());
            if (entry.everywhere()) {
                globalIndex.put(folded, entry);
            } else {
                for (String sourceId : entry.sources()) {
                    scopedIndex.put(scopedKey(folded, sourceId), entry);
                }
            }
        }
        this.everywhere = Map.copyOf(globalIndex);
        this.scoped = Map.copyOf(scopedIndex);
    }

    /**
     * The plain (global) mapping entry for a source genre label, ignoring any source scope.
     *
     * @param sourceLabel the raw genre label
     * @return the global row, or empty when the label is unmapped
     */
    public Optional<GenreMappingEntry> find(String sourceLabel) {
        return Optional.ofNullable(everywhere.get(GenreMappingFold.fold(sourceLabel)));
    }

    /**
     * Source-scoped mapping entry: a scoped override for {@code sourceId} wins when present and
     * carries a target, otherwise the global mapping.
     *
     * @param sourceLabel the raw genre label
     * @param sourceId the originating library source id, or {@code null}
     * @return the scoped row when one targets this source and label, else the global row, else empty
     */
    public Optional<GenreMappingEntry> find(String sourceLabel, String sourceId) {
        if (sourceId == null || sourceId.isBlank()) {
            return find(sourceLabel);
        }
        String id = sourceId.trim().toLowerCase(Locale.ROOT);
        GenreMappingEntry specific = scoped.get(scopedKey(GenreMappingFold.fold(sourceLabel), id));
        if (specific != null && specific.diggoGenre() != null && !specific.diggoGenre().isBlank()) {
            return Optional.of(specific);
        }
        return find(sourceLabel);
    }

    private static String scopedKey(String foldedLabel, String sourceId) {
        return foldedLabel + '\u0000' + sourceId;
    }

    /**
     * @param currentGenre the stored genre
     * @return {@code true} when the label resolves to a target different from
     *     {@code currentGenre}; see {@link #diggoTarget(String)} for the name to write.
     */
    public boolean needsFix(String currentGenre) {
        return diggoTarget(currentGenre).isPresent();
    }

    /**
     * MIR proposals rendered as quick-pick chips: the top proposal plus the others at/above
     * {@code threshold}, ranked by probability (descending), mapped to their display label and
     * deduped by folded label. Capped at {@link #MIR_CHIP_MAX}.
     *
     * @param suggestions MIR proposals
     * @param threshold   inclusion threshold on the {@code 0–1} probability scale
     * @return chips, best first, deduped by display label, capped at {@link #MIR_CHIP_MAX}
     */
    public List<MirGenreChip> mirChips(List<MirGenreSuggestion> suggestions, double threshold) {
        return mirChips(
                suggestions, new MirChipPolicy(threshold, 0.0, threshold, MIR_CHIP_MAX));
    }

    /**
     * MIR proposals rendered as quick-pick chips, filtered by a {@linkplain MirChipPolicy chip policy}.
     *
     * @param suggestions MIR proposals
     * @param policy      the inclusion policy (threshold + dominance + top floor + cap)
     * @return chips, best first, deduped by display label, capped at {@code policy.max()}
     */
    public List<MirGenreChip> mirChips(List<MirGenreSuggestion> suggestions, MirChipPolicy policy) {
        if (suggestions == null || suggestions.isEmpty()) {
            return List.of();
        }
        List<MirGenreSuggestion> ranked = suggestions.stream()
                .filter(s -> s != null && s.rawClass() != null && !s.rawClass().isBlank())
                .sorted(Comparator.comparingDouble(MirGenreSuggestion::probability).reversed())
                .toList();
        if (ranked.isEmpty()) {
            return List.of();
        }
        double top = ranked.get(0).probability();
        if (top < policy.topFloor()) {
            return List.of();
        }

        // Survivors (best first; the top always passes): absolute floor AND dominance vs the top.
        List<MirGenreSuggestion> kept = new ArrayList<>();
        kept.add(ranked.get(0));
        for (MirGenreSuggestion s : ranked.subList(1, ranked.size())) {
            if (s.probability() >= policy.threshold() && s.probability() >= policy.relativeToTop() * top) {
                kept.add(s);
            }
        }

        Set<String> seen = new HashSet<>();
        List<MirGenreChip> chips = new ArrayList<>();
        for (MirGenreSuggestion s : kept) {
            String label = displayLabel(s.rawClass());
            if (label.isBlank() || !seen.add(GenreMappingFold.fold(label))) {
                continue;
            }
            chips.add(new MirGenreChip(label, s.model(), s.rawClass(), s.probability()));
            if (chips.size() == policy.max()) {
                break;
            }
        }
        return List.copyOf(chips);
    }

    /**
     * The display name for a raw MIR class: the mapped target when there is one, else the leaf
     * of a {@code "Parent / Leaf"} class ({@code Electronic / House} → {@code House}), else the
     * humanized class.
     *
     * @param rawClass the raw MIR class
     * @return the mapped target when mapped, else the leaf / humanized class
     */
    public String displayLabel(String rawClass) {
        String label = find(rawClass)
                .map(GenreMappingEntry::diggoGenre)
                .filter(d -> d != null && !d.isBlank())
                .map(String::trim)
                .orElseGet(() -> fallbackLabel(rawClass));
        // A known Discogs style is resolved once more through the table, so the label it
        // produced lands on its own mapped target when it has one.
        if (!DiscogsStyleLabel.isStyleLabel(rawClass)) {
            return label;
        }
        return find(label)
                .map(GenreMappingEntry::diggoGenre)
                .filter(d -> d != null && !d.isBlank())
                .map(String::trim)
                .orElse(label);
    }

    /**
     * The fallback label for an unmapped raw class: the leaf half of a {@code Parent / Leaf}
     * label when not blank, else the humanized raw value.
     */
    private static String fallbackLabel(String rawClass) {
        if (rawClass != null && rawClass.contains(" / ")) {
            String style = rawClass.substring(rawClass.lastIndexOf(" / ") + 3).trim();
            if (!style.isBlank()) {
                return style;
            }
        }
        return humanize(rawClass);
    }

    /** Split on whitespace, underscores and hyphens and title-case the words ({@code "hip_hop"} → {@code "Hip Hop"}). */
    static String humanize(String raw) {
        if (raw == null) {
            return "";
        }
        var out = new StringBuilder();
        for (String word : raw.trim().split("[\\s_\\-]+")) {
            if (!word.isEmpty()) {
                if (out.length() > 0) {
                    out.append(' ');
                }
                out.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1).toLowerCase(Locale.ROOT));
            }
        }
        return out.toString();
    }

    /**
     * The diggo target to write, when one exists. Empty when the label is unmapped, the target
     * is blank, or the target equals the current stored genre.
     *
     * @param currentGenre the stored genre
     * @return the target to apply, or empty when no change applies
     */
    public Optional<String> diggoTarget(String currentGenre) {
        return find(currentGenre)
                .map(GenreMappingEntry::diggoGenre)
                .filter(d -> d != null && !d.isBlank())
                .filter(d -> !d.equals(currentGenre));
    }

}
