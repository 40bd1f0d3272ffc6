package fr.zalritia.diggo.lib.enrich.source;

import java.util.List;

/**
 * Candidate metadata result returned by an {@link EnrichSource}.
 *
 * <p>One {@code EnrichCandidate} corresponds to a single search result from a
 * particular content catalog (Deezer, Discogs, etc.). Fields that are not available from that catalog
 * are represented as {@code null} (or an empty list for collection fields).</p>
 *
 * <p>The {@code rawJson} field holds the source item JSON as a string.</p>
 *
 * <p>{@code iconClass}/{@code pageUrl} are display-only, app-computed fields describing
 * the catalog and link to the result page on that catalog (see {@code withDisplay}).</p>
 *
 * @param sourceName  display name of the originating source (e.g. "Deezer")
 * @param externalId  stable identifier on the source side; may be null
 * @param title       track title; null if absent from the source response
 * @param artist      primary artist name; null if absent
 * @param album       album or release title; null if absent
 * @param year        release year; null if absent or not parseable
 * @param durationMs  track duration in milliseconds; null means unknown and exempt from duration matching
 * @param genres      musical styles or genres as returned by the source; may be empty
 * @param labels      record label names; may be empty
 * @param artworkUrl     URL of cover art; null if absent
 * @param previewUrl     URL of a short audio preview; null if absent
 * @param mood           mood/energy descriptor; null if absent
 * @param theme          thematic classification; null if absent
 * @param rawJson        JSON of the source item, must never log at INFO or above
 * @param iconClass      icon CSS class or icon path for the catalog (e.g. {@code "fa-brands fa-deezer"});
 *                       display-only
 * @param pageUrl        deep link to this result on the catalog; null when not exposed
 * @param bpm            beats per minute; null if absent
 * @param key            musical key (e.g. "C major", "A minor"); null if absent
 */
public record EnrichCandidate(
    String sourceName,
    String externalId,
    String title,
    String artist,
    String album,
    Integer year,
    Long durationMs,
    List<String> genres,
    List<String> labels,
    String artworkUrl,
    String previewUrl,
    String mood,
    String theme,
    String rawJson,
    String iconClass,
    String pageUrl,
    Integer bpm,
    String key
) {
    /**
     * Returns a copy with the display-only fields {@code iconClass} and {@code pageUrl} replaced.
     */
    public EnrichCandidate withDisplay(String iconClass, String pageUrl) {
        // Arguments must follow the record component order exactly. Most components are Strings,
        // so a swap still compiles. Every field other than iconClass and pageUrl is carried over
        // as is, including null lists.
        return new EnrichCandidate(sourceName, externalId, title, artist, album, year,
            durationMs, genres, labels, artworkUrl, previewUrl, mood, theme,
            rawJson, iconClass, pageUrl, bpm, key);
    }
}
