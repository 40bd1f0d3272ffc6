/*
 * Decides, for one `OriginTrack`, which source to download from, if any. Deezer search runs first
 * when configured, and only a NONE classification falls through to YouTube search. Every candidate
 * from either search is kept in a `seen` list, so that when nothing matches, the best-ranked ones
 * can still be offered as PROBABLE. `CrossSourceMatcher` does the classifying; this class maps
 * EXACT to a `RESOLVED` row with a ready item and FUZZY to `NEEDS_CONFIRMATION`. Any of the three
 * collaborators may be null, which skips the stage that uses it. No state is kept between calls.
 */
package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.alternatives.ProbableMatchRule;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.ResolvedDownloadRow;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.SourceResolution;
import fr.zalritia.diggo.lib.download.match.CrossSourceMatchResult;
import fr.zalritia.diggo.lib.download.match.CrossSourceMatcher;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchClient;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchHit;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hybrid dispatcher that resolves a {@link OriginTrack} against Deezer search first,
 * then YouTube. Uses {@link fr.zalritia.diggo.lib.download.match.CrossSourceMatcher}
 * to classify the candidates into EXACT / FUZZY / NONE buckets.
 *
 * <p><b>EXACT</b>: Deezer wins are eagerly resolved to a real downloadable item.
 * YouTube exact wins produce a lightweight {@link DownloadItem} directly (the URL
 * is already known).
 *
 * <p><b>FUZZY</b>: the fuzzy candidate list is returned for confirmation.
 *
 * <p><b>NONE</b>: the best probable candidates seen so far are returned, or the
 * track is left unresolved.
 */
public final class SpotifyMatchCascade {

    private static final Logger log = LoggerFactory.getLogger(SpotifyMatchCascade.class);

    /** Limit the number of YouTube search results the dispatcher considers. */
    private static final int YOUTUBE_SEARCH_LIMIT = 5;

    /** Number of top ranked unconfirmed candidates surfaced as PROBABLE when nothing
     *  matched EXACT or FUZZY. */
    static final int PROBABLE_LIMIT = 3;

    /** Flag passed to {@link CrossSourceMatcher} when classifying Deezer candidates. */
    private static final boolean ISRC_EXACT_PREFERRED = true;

    private final DeezerCatalogSearch deezerSearch;
    private final YoutubeSearchClient youtubeSearch;
    private final Downloader deezerDownloader;

    public SpotifyMatchCascade(DeezerCatalogSearch deezerSearch,
                               YoutubeSearchClient youtubeSearch,
                               Downloader deezerDownloader) {
        this.deezerSearch = deezerSearch;
        this.youtubeSearch = youtubeSearch;
        this.deezerDownloader = deezerDownloader;
    }

    /**
     * Resolve a single {@link OriginTrack} against Deezer or YouTube.
     */
    public ResolvedDownloadRow resolve(OriginTrack origin) {
        // Collects Deezer candidates and then YouTube candidates, in that order, including ones
        // the matcher refused. This list feeds the probable ranking in `unresolved`.
        List<SourceCandidate> seen = new ArrayList<>();
        if (deezerSearch != null) {
            List<SourceCandidate> deezerCandidates = deezerSearch.search(origin.artist(), origin.title());
            seen.addAll(deezerCandidates);
            log.debug("Spotify match: Deezer search for '{}' → {} candidate(s)",
                trackLabel(origin), deezerCandidates.size());
            // Deezer classification passes `ISRC_EXACT_PREFERRED` (true), whereas the YouTube
            // classification below passes false.
            CrossSourceMatchResult deezerMatch = CrossSourceMatcher.classify(origin, deezerCandidates, ISRC_EXACT_PREFERRED);
            if (deezerMatch.status() == CrossSourceMatchResult.Status.NONE) {
                log.debug("Spotify match: Deezer candidates refused for '{}': {}", trackLabel(origin), describe(deezerCandidates));
            }
            switch (deezerMatch.status()) {
                case EXACT -> {
                    SourceCandidate winner = deezerMatch.exactWinner();
                    // The exact winner is turned into a real item now, so the row can be
                    // downloaded without a further lookup.
                    DownloadItem resolvedItem = eagerResolveDeezer(winner);
                    if (resolvedItem == null) {
                        log.debug("Spotify match: Deezer exact (eager resolve failed) for '{}'", trackLabel(origin));
                        // If the eager resolve yields nothing, the winner is still offered for
                        // confirmation. Such a track does not fall through to YouTube.
                        return new ResolvedDownloadRow(origin, SourceResolution.NEEDS_CONFIRMATION,
                            List.of(winner), null);
                    }
                    log.debug("Spotify match: Deezer exact for '{}'", trackLabel(origin));
                    return new ResolvedDownloadRow(origin, SourceResolution.RESOLVED,
                        List.of(winner), resolvedItem);
                }
                case FUZZY -> {
                    log.debug("Spotify match: Deezer fuzzy for '{}'", trackLabel(origin));
                    return new ResolvedDownloadRow(origin, SourceResolution.NEEDS_CONFIRMATION,
                        deezerMatch.fuzzyCandidates(), null);
                }
                // Any status other than EXACT or FUZZY continues to YouTube, with the Deezer
                // candidates already kept in `seen`.
                default -> { /* NONE → fall through to YouTube */ }
            }
        }

        // YouTube
        if (youtubeSearch == null) {
            log.debug("Spotify match: no YouTube search for '{}'", trackLabel(origin));
            // Here `seen` holds only the Deezer candidates, or nothing at all when Deezer search
            // is also absent.
            return unresolved(origin, seen);
        }

        String query = buildYoutubeQuery(origin);
        List<YoutubeSearchHit> hits;
        // Only `DownloadException` is caught and turned into an unresolved or probable row; other
        // runtime exceptions propagate to the caller.
        try {
            hits = youtubeSearch.search(query, YOUTUBE_SEARCH_LIMIT);
        } catch (DownloadException e) {
            log.debug("Spotify match: YouTube search failed for '{}': {}", trackLabel(origin), e.getMessage());
            return unresolved(origin, seen);
        }

        // These YouTube candidates use the uploader as the artist and have null as their last
        // field.
        List<SourceCandidate> ytCandidates = toSourceCandidates(hits);
        seen.addAll(ytCandidates);
        CrossSourceMatchResult ytMatch = CrossSourceMatcher.classify(origin, ytCandidates, false);
        if (ytMatch.status() == CrossSourceMatchResult.Status.NONE) {
            log.debug("Spotify match: YouTube hits refused for '{}': {}", trackLabel(origin), describe(ytCandidates));
        }
        // There is no default branch; the switch expression compiles only because it covers every
        // Status value, so a new status needs a branch here.
        return switch (ytMatch.status()) {
            case EXACT -> {
                log.debug("Spotify match: YouTube exact for '{}'", trackLabel(origin));
                // The YouTube item is built locally from the candidate without a network resolve,
                // because the candidate already carries its page URL.
                yield new ResolvedDownloadRow(origin, SourceResolution.RESOLVED,
                    List.of(ytMatch.exactWinner()), toDownloadItem(ytMatch.exactWinner()));
            }
            case FUZZY -> {
                log.debug("Spotify match: YouTube fuzzy for '{}'", trackLabel(origin));
                yield new ResolvedDownloadRow(origin, SourceResolution.NEEDS_CONFIRMATION,
                    ytMatch.fuzzyCandidates(), null);
            }
            case NONE -> unresolved(origin, seen);
        };
    }

    /**
     * Human readable list of the candidates we just refused, used in DEBUG logs.
     */
    static String describe(List<SourceCandidate> candidates) {
        // Missing fields print as "?", entries are separated by "; " and the whole list is wrapped
        // in brackets. For example, a candidate with a null artist, title "Song" and 200 s prints
        // "[? - Song (200 s)]", and an empty list prints "[]".
        return candidates.stream()
            .map(c -> (c.artist() == null ? "?" : c.artist()) + " - "
                + (c.title() == null ? "?" : c.title())
                + " (" + (c.durationSeconds() == null ? "?" : c.durationSeconds()) + " s)")
            .collect(Collectors.joining("; ", "[", "]"));
    }

    /** {@code "Artist - Title"} label used on every DEBUG line; falls back to the id. */
    private static String trackLabel(OriginTrack origin) {
        String artist = origin.artist() != null ? origin.artist() : "";
        String title = origin.title() != null ? origin.title() : "";
        // For example, "Daft Punk" and "One More Time" give "Daft Punk - One More Time", while a
        // null artist with title "Intro" gives "- Intro".
        String label = (artist + " - " + title).strip();
        return label.isEmpty() ? origin.externalId() : label;
    }

    /**
     * If ranking finds nothing, the row is `UNRESOLVED` with an empty candidate list; otherwise it
     * is `PROBABLE` with the ranked candidates. The item is null either way.
     */
    private static ResolvedDownloadRow unresolved(OriginTrack origin, List<SourceCandidate> seen) {
        List<SourceCandidate> probables = probableCandidates(origin, seen);
        if (probables.isEmpty()) {
            log.debug("Spotify match: unresolved for '{}'", trackLabel(origin));
            return new ResolvedDownloadRow(origin, SourceResolution.UNRESOLVED, List.of(), null);
        }
        log.debug("Spotify match: {} probable candidate(s) for '{}'", probables.size(), trackLabel(origin));
        return new ResolvedDownloadRow(origin, SourceResolution.PROBABLE, probables, null);
    }

    /**
     * Top {@link #PROBABLE_LIMIT} candidates from {@code pool}, ranked by
     * {@link ProbableMatchRule} on title, artist and duration against {@code origin}.
     */
    static List<SourceCandidate> probableCandidates(OriginTrack origin, List<SourceCandidate> pool) {
        // Both sides are built the same way, with durations widened from Integer to Long through
        // `seconds`. A null duration is passed through as null.
        ProbableMatchRule.Side source = ProbableMatchRule.side(
            origin.title(), origin.artist(), seconds(origin.durationSeconds()));
        return ProbableMatchRule.rankProbable(source, pool,
            c -> ProbableMatchRule.side(c.title(), c.artist(), seconds(c.durationSeconds())),
            PROBABLE_LIMIT);
    }

    private static Long seconds(Integer value) {
        return value == null ? null : value.longValue();
    }

    /**
     * Resolve a single Deezer track URL to a real {@link DownloadItem}.
     */
    private DownloadItem eagerResolveDeezer(SourceCandidate winner) {
        // Without a Deezer downloader, an exact Deezer match can only become `NEEDS_CONFIRMATION`.
        if (deezerDownloader == null) return null;
        // The track URL is built from the candidate id and run through the Deezer downloader's
        // normal URL `resolve`; only the first returned item is used.
        String trackUrl = "https://www.deezer.com/track/" + winner.externalId();
        try {
            DownloadResolveResult result = deezerDownloader.resolve(trackUrl);
            return result.items().isEmpty() ? null : result.items().get(0);
        } catch (DownloadException e) {
            log.warn("Deezer eager resolve failed for exact match {}: {}", trackUrl, e.getMessage());
            return null;
        }
    }

    private static String buildYoutubeQuery(OriginTrack origin) {
        String artist = origin.artist() != null ? origin.artist() : "";
        String title = origin.title() != null ? origin.title() : "";
        // For example, "Daft Punk" and "One More Time" give the query "Daft Punk One More Time". A
        // null artist leaves just the title once the leading space is stripped.
        return (artist + " " + title).strip();
    }

    private static List<SourceCandidate> toSourceCandidates(List<YoutubeSearchHit> hits) {
        return hits.stream()
            .map(hit -> new SourceCandidate(
                "youtube",
                hit.videoId(),
                hit.title(),
                hit.uploader(),
                hit.durationSeconds(),
                hit.thumbnailUrl(),
                hit.pageUrl(),
                null
            ))
            .toList();
    }

    private static DownloadItem toDownloadItem(SourceCandidate ytCandidate) {
        String artist = ytCandidate.artist() != null ? ytCandidate.artist() : "";
        // A missing title falls back to the video id, and a blank uploader becomes "Unknown" in
        // the file name only; the item's artist field stays empty. For example, a null uploader
        // with title "Song" gives "Unknown - Song.mp3" before sanitizing.
        String title = ytCandidate.title() != null ? ytCandidate.title() : ytCandidate.externalId();
        String fileName = PathSanitizer.sanitize(
            (artist.isBlank() ? "Unknown" : artist) + " - " + title + ".mp3");
        return new DownloadItem(
            ytCandidate.externalId(),
            ytCandidate.title(),
            artist,
            ytCandidate.pageUrl(),
            fileName,
            null
        );
    }
}
