/*
 * Finds alternative YouTube videos for a track or for a free-text query. Both entry points hand
 * each query string to AlternativeQueries, which calls runQuery. runQuery searches through the
 * injected client, and candidate then filters each hit by video id, title, duration and noise
 * words. Each kept hit is scored with bonuses for topic channels and for channels matching the
 * track's artists. Search exceptions become failed outcomes, and a message starting with the
 * blocked prefix becomes the failedAndStop outcome.
 */
package fr.zalritia.diggo.provider.youtube;

import fr.zalritia.diggo.lib.alternatives.AlternativeMatcher;
import fr.zalritia.diggo.lib.alternatives.AlternativeQueries;
import fr.zalritia.diggo.lib.alternatives.AlternativeRanker;
import fr.zalritia.diggo.lib.alternatives.AlternativesResult;
import fr.zalritia.diggo.lib.alternatives.AlternativesSource;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchClient;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchHit;
import fr.zalritia.diggo.lib.download.youtube.YoutubeTrackIdentity;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class YoutubeAlternativesSource implements AlternativesSource {

    public static final String ID = "youtube";
    /**
     * At most ten hits are requested per query.
     */
    private static final int SEARCH_LIMIT = 10;
    private static final String NAME = "YouTube";
    /**
     * Message prefix that marks a YouTube block; any other exception counts as an ordinary
     * failure.
     */
    private static final String BLOCKED_PREFIX = "YouTube blocked";

    private static final String WATCH_URL_PREFIX = "https://www.youtube.com/watch?v=";
    /**
     * Accepted durations run from one to fifteen minutes inclusive.
     */
    private static final int MIN_SECONDS = 60;
    private static final int MAX_SECONDS = 900;
    /**
     * Bonuses add up: 20 for an uploader matching TOPIC_CHANNEL, plus ARTIST_CHANNEL_BONUS for an
     * artist match, so at most 30.
     */
    private static final int TOPIC_BONUS = 20;
    private static final int ARTIST_CHANNEL_BONUS = 10;

    /**
     * Used with matches(), so the whole id must be exactly 11 characters from this set.
     */
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    /**
     * A match rejects a hit only when the track's own title lacks that word, as isNoise checks.
     * The \b anchors keep "live" from matching inside "delivery", and "hours?" covers both hour
     * and hours.
     */
    private static final Pattern NOISE = Pattern.compile(
        "\\b(live|concert|reaction|tutorial|karaoke|nightcore|slowed|reverb|sped up|8d audio"
            + "|bass boosted|full album|compilation|hours?|loop|playlist|podcast|dj set"
            + "|full set|radio show|top \\d+|megamix)\\b",
        Pattern.CASE_INSENSITIVE);

    /**
     * Matches uploader names ending in "- Topic" after whitespace, case-insensitively, for example
     * "Some Artist - Topic".
     */
    private static final Pattern TOPIC_CHANNEL = Pattern.compile("(?i).+\\s-\\s*topic$");

    private static final Logger log = LoggerFactory.getLogger(YoutubeAlternativesSource.class);

    private final YoutubeSearchClient client;

    public YoutubeAlternativesSource(YoutubeSearchClient client) {
        this.client = Objects.requireNonNull(client);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public AlternativesResult search(Track track) {
        // Every query built for the track runs against that same track, so the noise and artist
        // checks compare hits with its real title and artists.
        return AlternativeQueries.run(ID, NAME, track, query -> runQuery(track, query));
    }

    @Override
    public AlternativesResult searchText(String query, BooleanSupplier cancelled) {
        // Each query string is turned into a track by textTrack, so candidate can apply the same
        // title and artist checks to free text.
        return AlternativeQueries.runText(ID, NAME, query,
            q -> runQuery(AlternativeQueries.textTrack(q), q));
    }

    private AlternativeQueries.QueryOutcome runQuery(Track track, String query) {
        List<YoutubeSearchHit> hits;
        try {
            hits = client.search(query, SEARCH_LIMIT);
        } catch (RuntimeException e) {
            String message = e.getMessage();
            // Only the message decides the blocked case, so a null message counts as an ordinary
            // failure.
            if (message != null && message.startsWith(BLOCKED_PREFIX)) {
                log.debug("YouTube alternatives query [{}] blocked", query);
                return AlternativeQueries.QueryOutcome.failedAndStop(message);
            }
            log.debug("YouTube alternatives query [{}] failed: {}", query, e.getClass().getSimpleName());
            // Only the exception's simple class name is reported, not its message.
            return AlternativeQueries.QueryOutcome.failed(e.getClass().getSimpleName());
        }

        List<AlternativeRanker.Candidate> items = new ArrayList<>();
        // A null hit list is treated as empty, giving an ok outcome with no candidates rather than
        // a failure.
        if (hits != null) {
            for (YoutubeSearchHit hit : hits) {
                candidate(hit, track).ifPresent(items::add);
            }
        }
        log.debug("YouTube alternatives query [{}]: {} hit(s), {} kept",
            query, hits == null ? 0 : hits.size(), items.size());
        return AlternativeQueries.QueryOutcome.ok(items);
    }

    private static Optional<AlternativeRanker.Candidate> candidate(YoutubeSearchHit hit, Track track) {
        if (hit == null || hit.videoId() == null || !VIDEO_ID.matcher(hit.videoId()).matches()
            || hit.title() == null || hit.title().isBlank()) {
            return Optional.empty();
        }
        Integer seconds = hit.durationSeconds();
        // A missing duration also drops the hit. For example, 59 s and 901 s fail, while 60 s and
        // 900 s pass.
        if (seconds == null || seconds < MIN_SECONDS || seconds > MAX_SECONDS) {
            return Optional.empty();
        }
        if (isNoise(hit.title(), track.title())) {
            return Optional.empty();
        }
        // A null uploader becomes empty, so pattern matching and identity parsing never see null.
        // The raw uploader feeds YoutubeTrackIdentity and TOPIC_CHANNEL, while the cleaned channel
        // feeds the artist-token check.
        String uploader = hit.uploader() == null ? "" : hit.uploader();
        String channel = cleanUploader(uploader);
        YoutubeTrackIdentity identity = YoutubeTrackIdentity.of(hit.title(), uploader);
        String artist = identity.artist();
        String title = identity.title();
        // Example: a hit uploaded by "Some Artist - Topic" gets 20. It gets 10 more if the cleaned
        // channel yields a token in the track's artist set, for a total of 30.
        int bonus = 0;
        if (TOPIC_CHANNEL.matcher(uploader).matches()) {
            bonus += TOPIC_BONUS;
        }
        Set<String> currentArtists = AlternativeRanker.currentArtists(track);
        if (!Collections.disjoint(AlternativeMatcher.artistTokens(channel), currentArtists)) {
            bonus += ARTIST_CHANNEL_BONUS;
        }
        // The watch URL is built from the id that has already been validated. The two null slots
        // are not filled by this source.
        return Optional.of(new AlternativeRanker.Candidate(
            hit.videoId(), title, artist, seconds,
            WATCH_URL_PREFIX + hit.videoId(), null, hit.thumbnailUrl(), null, bonus));
    }

    /**
     * A hit is rejected when any noise word found in its title is absent from the current title.
     * For example, "Song (Live)" against a current title of "Song" finds "Live", which "Song"
     * lacks, so the hit is noise. Against "Song - Live" the word is present and the loop moves on.
     * A null current title makes every noise word count.
     */
    static boolean isNoise(String candidateTitle, String currentTitle) {
        Matcher matcher = NOISE.matcher(candidateTitle);
        while (matcher.find()) {
            if (!containsWord(currentTitle, matcher.group())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A case-insensitive whole-word pattern is compiled from the quoted word on each call, so
     * regex characters in the word are taken literally.
     */
    private static boolean containsWord(String text, String word) {
        if (text == null) {
            return false;
        }
        return Pattern.compile("\\b" + Pattern.quote(word) + "\\b", Pattern.CASE_INSENSITIVE)
            .matcher(text).find();
    }

    /**
     * Delegates to YoutubeTrackIdentity, so channel cleaning matches the cleaning used when
     * identities are parsed.
     */
    static String cleanUploader(String uploader) {
        return YoutubeTrackIdentity.cleanUploader(uploader);
    }
}
