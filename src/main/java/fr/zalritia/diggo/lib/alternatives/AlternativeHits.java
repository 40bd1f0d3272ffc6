package fr.zalritia.diggo.lib.alternatives;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Shared "Find alternatives" post-processing. */
public final class AlternativeHits {
    private AlternativeHits() {}

    /**
     * Removes duplicate alternative hits while preserving the input ordering.
     *
     * <p>First removes exact {@code source + externalId} pairs, then collapses the same recording
     * reported twice by one source (same normalized title AND artist, duration within
     * 2 s when both are known, or both unknown). Entries from different sources are never merged.
     */
    public static List<AlternativeHit> dedupe(List<AlternativeHit> hits) {
        if (hits == null || hits.isEmpty()) {
            return List.of();
        }
        List<AlternativeHit> kept = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (AlternativeHit hit : hits) {
            if (hit == null) {
                continue;
            }
            if (!keys.add(hit.source() + "\u0000" + hit.externalId())) {
                continue;
            }
            if (kept.stream().anyMatch(k -> sameRecording(k, hit))) {
                continue;
            }
            kept.add(hit);
        }
        return List.copyOf(kept);
    }

    private static boolean sameRecording(AlternativeHit a, AlternativeHit b) {
        if (!Objects.equals(a.source(), b.source())) {
            return false;
        }
        if (!TitleCore.core(a.title()).equals(TitleCore.core(b.title()))
                || !TitleCore.core(a.artist()).equals(TitleCore.core(b.artist()))) {
            return false;
        }
        if (a.durationSec() != null && b.durationSec() != null) {
            return Math.abs(a.durationSec() - b.durationSec()) <= 2;
        }
        return a.durationSec() == null && b.durationSec() == null;
    }
}
