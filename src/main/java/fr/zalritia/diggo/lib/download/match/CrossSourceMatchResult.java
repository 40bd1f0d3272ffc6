/*
 * Carries the outcome of matching one origin track against source candidates: EXACT holds one
 * winner, FUZZY holds candidates, NONE holds neither. The factories keep each status paired with
 * consistent fields.
 */
package fr.zalritia.diggo.lib.download.match;

import fr.zalritia.diggo.lib.download.SourceCandidate;

import java.util.List;

public record CrossSourceMatchResult(Status status, SourceCandidate exactWinner, List<SourceCandidate> fuzzyCandidates) {

    public enum Status {
        EXACT,
        FUZZY,
        NONE
    }

    public static CrossSourceMatchResult none() {
        return new CrossSourceMatchResult(Status.NONE, null, List.of());
    }

    public static CrossSourceMatchResult exact(SourceCandidate winner) {
        return new CrossSourceMatchResult(Status.EXACT, winner, List.of());
    }

    public static CrossSourceMatchResult fuzzy(List<SourceCandidate> candidates) {
        // List.copyOf snapshots the caller's list and throws on a null list or null elements.
        return new CrossSourceMatchResult(Status.FUZZY, null, List.copyOf(candidates));
    }
}
