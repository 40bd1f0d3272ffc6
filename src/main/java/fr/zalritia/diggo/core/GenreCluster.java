package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.GenreRecord;
import fr.zalritia.diggo.lib.metadata.GenreSimilarityDetector;
import fr.zalritia.diggo.lib.metadata.GenreStats;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A group of similar genre labels (same {@code similarGroupId}, at least 2 members), as
 * grouped by the genre detector. Pure and framework-agnostic.
 *
 * @param variants members, most represented first (then by label)
 * @param confidence certainty of the grouping, see {@link Confidence}
 */
public record GenreCluster(List<GenreCluster.Variant> variants, GenreCluster.Confidence confidence) {

    /** Certainty of a grouping. */
    public enum Confidence {
        /** All members share the same preprocessed form. */
        HIGH,
        /** Members grouped by the detector without sharing the same preprocessed form. */
        MEDIUM
    }

    /** A group member with its stored genre record. */
    public record Variant(GenreRecord genre) {
        public int trackCount() {
            // Delegates to the record; Comparator.comparingInt in the sort uses this count.
            return genre.trackCount();
        }
    }

    /** The most represented member (ties broken by label). */
    public GenreRecord suggestedCanonical() {
        // max with the label comparator picks the alphabetically last label on count ties, the
        // reverse of the variants order; orElseThrow never fires for groups built by from(), which
        // have at least two members.
        return variants.stream()
                .max(Comparator.comparingInt(Variant::trackCount)
                        .thenComparing(v -> v.genre().name(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                .map(Variant::genre)
                .orElseThrow();
    }

    /** Total tracks carried by the group members. */
    public int totalTracks() {
        return variants.stream().mapToInt(Variant::trackCount).sum();
    }

    /** The id of {@link #suggestedCanonical()}. */
    public String canonicalId() {
        return suggestedCanonical().id();
    }

    /**
     * Builds the groups from the library stats: every {@code similarGroupId} with at least
     * two members, members most-represented first, groups ordered by their suggested
     * canonical label. Same preprocessed form for all members -> {@link Confidence#HIGH},
     * otherwise {@link Confidence#MEDIUM}.
     */
    public static List<GenreCluster> from(GenreStats stats) {
        if (stats == null || stats.genres() == null || stats.genres().isEmpty()) {
            return List.of();
        }
        Map<Integer, List<GenreRecord>> byGroup = new LinkedHashMap<>();
        for (GenreRecord record : stats.genres()) {
            // A negative group id means ungrouped; such records are skipped.
            if (record.similarGroupId() >= 0) {
                byGroup.computeIfAbsent(record.similarGroupId(), k -> new ArrayList<>()).add(record);
            }
        }
        GenreSimilarityDetector detector = new GenreSimilarityDetector();
        List<GenreCluster> clusters = new ArrayList<>();
        for (List<GenreRecord> members : byGroup.values()) {
            // Singleton groups carry no alternative spelling, so they are dropped.
            if (members.size() < 2) {
                continue;
            }
            List<Variant> variants = members.stream()
                    .sorted(Comparator.comparingInt(GenreRecord::trackCount)
                            .reversed()
                            .thenComparing(GenreRecord::name, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)))
                    .map(Variant::new)
                    .toList();
            // Same preprocessed form everywhere -> HIGH; otherwise MEDIUM.
            String firstFold = detector.preprocess(members.get(0).name());
            boolean sameFold = members.stream().allMatch(m -> firstFold.equals(detector.preprocess(m.name())));
            clusters.add(new GenreCluster(variants, sameFold ? Confidence.HIGH : Confidence.MEDIUM));
        }
        // Groups are sorted by canonical label so the output order does not depend on the order of
        // stats.
        clusters.sort(Comparator.comparing(
                cluster -> cluster.suggestedCanonical().name(), Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        return clusters;
    }
}
