package fr.zalritia.diggo.lib.alternatives;

import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared search-and-rank pipeline for the marketplace "Find alternatives" source clients.
 *
 * <p>When some queries of the set fail but at least one succeeds, the partial results are still
 * ranked and returned. If all queries fail, the first error is returned. A {@link QueryOutcome}
 * with {@code stop=true} counts the remaining queries as failures without running them.
 */
public final class AlternativeQueries {
    private static final Logger log = LoggerFactory.getLogger(AlternativeQueries.class);

    private AlternativeQueries() {}

    /** Outcome of one query: raw candidates on success, a failure cause otherwise. */
    public record QueryOutcome(List<AlternativeRanker.Candidate> items, String error, boolean stop) {
        /**
         * Items must not be null, since run adds them all unchecked.
         */
        public static QueryOutcome ok(List<AlternativeRanker.Candidate> items) {
            return new QueryOutcome(items, null, false);
        }

        public static QueryOutcome failed(String message) {
            return new QueryOutcome(List.of(), message, false);
        }

        /**
         * Use when later queries cannot succeed either, so they are counted as failed without
         * being run.
         */
        public static QueryOutcome failedAndStop(String message) {
            return new QueryOutcome(List.of(), message, true);
        }
    }

    public static AlternativesResult run(
            String sourceId, String sourceName, Track track, Function<String, QueryOutcome> runner) {
        // An untitled track yields an empty success, not an error, and the runner is never called.
        if (track.title() == null || track.title().isBlank()) {
            return AlternativesResult.ok(List.of());
        }
        List<String> queries = AlternativeSearchQueries.variants(track);
        List<AlternativeRanker.Candidate> items = new ArrayList<>();
        int failed = 0;
        String firstError = null;
        boolean stopped = false;
        for (String query : queries) {
            if (stopped) {
                failed++;
                continue;
            }
            QueryOutcome outcome;
            try {
                outcome = runner.apply(query);
            } catch (RuntimeException e) {
                // Only the exception's class name is kept as the error text.
                outcome = QueryOutcome.failed(e.getClass().getSimpleName());
            }
            if (outcome.error() != null) {
                failed++;
                if (firstError == null) {
                    firstError = outcome.error();
                }
                // Stop is honoured only from failed outcomes; a successful outcome cannot stop the
                // loop.
                stopped = outcome.stop();
                continue;
            }
            items.addAll(outcome.items());
        }
        // Relies on variants always returning queries; if it returned none, zero failures would
        // equal zero queries and a null error would be returned.
        if (failed == queries.size()) {
            return AlternativesResult.error(firstError);
        }
        if (failed > 0) {
            log.warn("{} alternatives: {} of {} queries failed", sourceName, failed, queries.size());
        }
        // Items from all successful queries are ranked together, and rank's dedupe merges repeats
        // across queries.
        return AlternativesResult.ok(AlternativeRanker.rank(sourceId, track, items));
    }

    /**
     * Free-text search: runs one query and keeps every candidate with a valid
     * {@code externalId} and a non-blank title as a POSSIBLE hit with score 0, without ranking
     * against a local track. A blank query returns an empty result without calling the runner;
     * a failure of the query is the whole search's failure.
     */
    public static AlternativesResult runText(
            String sourceId, String sourceName, String query, Function<String, QueryOutcome> runner) {
        if (query == null || query.isBlank()) {
            return AlternativesResult.ok(List.of());
        }
        QueryOutcome outcome;
        try {
            outcome = runner.apply(query);
        } catch (RuntimeException e) {
            outcome = QueryOutcome.failed(e.getClass().getSimpleName());
        }
        if (outcome.error() != null) {
            return AlternativesResult.error(outcome.error());
        }
        List<AlternativeHit> hits = new ArrayList<>();
        for (AlternativeRanker.Candidate item : outcome.items()) {
            if (item == null
                    || !AlternativeRanker.isValidExternalId(item.externalId())
                    || item.title() == null
                    || item.title().isBlank()) {
                continue;
            }
            hits.add(new AlternativeHit(
                    sourceId,
                    item.externalId(),
                    item.title(),
                    item.artist(),
                    item.durationSec(),
                    null,
                    item.url(),
                    List.of(),
                    item.previewUrl(),
                    item.coverUrl(),
                    0,
                    item.year(),
                    LocalAlternative.Confidence.POSSIBLE));
        }
        log.debug("{} text search: {} candidate(s) kept", sourceName, hits.size());
        // Hits are not sorted, so the order is the provider's order after dedupe.
        return AlternativesResult.ok(AlternativeHits.dedupe(hits));
    }

    /** A minimal track carrying only the query as its title. */
    public static Track textTrack(String query) {
        // The empty id and zero values only fill the Track's other fields; only the title carries
        // meaning.
        return new Track(
                "", null, query, null, null, null, null, null, 0.0, 0, null, 0, 0, null, null, null, 0, null);
    }
}
