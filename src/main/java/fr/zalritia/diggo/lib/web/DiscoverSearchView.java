package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.discover.DiscoverSearchService;
import fr.zalritia.diggo.lib.alternatives.AlternativeHit;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Presentation model for an ad-hoc Discover search hit: everything a
 * results-card row shows, flattened from a
 * {@link fr.zalritia.diggo.core.discover.DiscoverSearchService.DiscoverHit} and
 * its source's presentation so the template stays logic-free. When the track
 * is already in the library the row carries the imported track id to link.
 * When it probably is, the row carries a field-by-field comparison with the
 * probable library track, with differences highlighted.
 */
public final class DiscoverSearchView {

    /** The empty-cell mark. */
    private static final String DASH = "-";

    /**
     * A plausible Spotify track id (alphanumeric, at most 64 characters);
     * anything else gets no {@code spotify:} link, so a crafted result id can
     * never forge an arbitrary URI payload.
     */
    private static final Pattern SPOTIFY_ID = Pattern.compile("^[A-Za-z0-9]{1,64}$");

    private DiscoverSearchView() {
        // Utility class.
    }

    /**
     * One results-card row.
     *
     * @param sourceId     the originating source id
     * @param sourceName   the source's display name
     * @param icon         the source's CSS icon class
     * @param title        the track title
     * @param artist       the performer
     * @param genre        the genre
     * @param year         the release year (rendered), or the dash
     * @param album        the album title
     * @param label        the record label
     * @param duration     the track length, pre-formatted
     * @param durationSec  the length in seconds, {@code 0} when unknown (for sorting)
     * @param coverUrl     the cover thumbnail URL, or {@code null}
     * @param previewUrl   the preview URL, or {@code null}
     * @param pageUrl      the portal page for the track
     * @param downloadable whether the row can be downloaded from Discover
     *                     (catalog sources only)
     * @param libraryTrackId the imported track id — set ⇒ the row is already
     *                     in the library and links to that track
     * @param spotifyUri   the playable {@code spotify:track:<id>} URI, or
     *                     {@code null} when the id is not a plausible track id
     * @param probable     the comparison with the library track this row
     *                     likely is, or {@code null}
     */
    public record Row(String sourceId, String sourceName, String icon, String title,
                      String artist, String genre, String year, String album, String label,
                      String duration, int durationSec, String coverUrl, String previewUrl,
                      String pageUrl, boolean downloadable, String libraryTrackId,
                      String spotifyUri, ProbableMatch probable) {

        /**
         * A row without a probable match: {@link #probable()} is {@code null}.
         *
         * @param sourceId the originating source id
         * @param sourceName the source's display name
         * @param icon the source's CSS icon class
         * @param title the track title
         * @param artist the performer
         * @param genre the genre
         * @param year the release year (rendered), or the dash
         * @param album the album title
         * @param label the record label
         * @param duration the track length, pre-formatted
         * @param durationSec the length in seconds, {@code 0} when unknown (for sorting)
         * @param coverUrl the cover thumbnail URL, or {@code null}
         * @param previewUrl the preview URL, or {@code null}
         * @param pageUrl the portal page for the track
         * @param downloadable whether the row can be downloaded from Discover
         * @param libraryTrackId the imported track id — set ⇒ the row is already in the library
         * @param spotifyUri the playable {@code spotify:track:<id>} URI, or {@code null}
         */
        public Row(String sourceId, String sourceName, String icon, String title,
                   String artist, String genre, String year, String album, String label,
                   String duration, int durationSec, String coverUrl, String previewUrl,
                   String pageUrl, boolean downloadable, String libraryTrackId, String spotifyUri) {
            this(sourceId, sourceName, icon, title, artist, genre, year, album, label,
                    duration, durationSec, coverUrl, previewUrl, pageUrl, downloadable,
                    libraryTrackId, spotifyUri, null);
        }

        /**
         * Whether the track is already in the library — distinct from "a
         * probable match exists".
         *
         * @return {@code true} when the imported track id is known
         */
        public boolean inLibrary() {
            return libraryTrackId != null;
        }
    }

    /**
     * One imported track this portal hit likely is, compared on title,
     * artist and duration: each side is split into segments with the words
     * missing from the other side highlighted ({@link DiscoverMatchDiff}).
     * Both durations are highlighted only when both are known and differ.
     *
     * @param trackId        the imported track the card links to
     * @param libraryTitle   the library title (empty when the track has none)
     * @param libraryArtist  the library performer (dash when none)
     * @param libraryAlbum   the library album title (dash when none)
     * @param titleHit       the hit title, differing words highlighted
     * @param titleLibrary   the library title, differing words highlighted
     * @param artistHit      the hit artist, differing words highlighted
     * @param artistLibrary  the library artist, differing words highlighted
     * @param durationHit    the hit duration, highlighted only when it differs
     *                       from the library's reading
     * @param durationLibrary the library duration, highlighted only when it
     *                       differs from the hit's reading
     * @param durationDelta  the signed gap badge ("+2 s", "0 s", "-3 s"), or the dash
     */
    public record ProbableMatch(String trackId, String libraryTitle, String libraryArtist,
                                String libraryAlbum, List<DiscoverMatchDiff.Segment> titleHit,
                                List<DiscoverMatchDiff.Segment> titleLibrary,
                                List<DiscoverMatchDiff.Segment> artistHit,
                                List<DiscoverMatchDiff.Segment> artistLibrary,
                                List<DiscoverMatchDiff.Segment> durationHit,
                                List<DiscoverMatchDiff.Segment> durationLibrary,
                                String durationDelta) {
    }

    /**
     * The comparison of one portal hit with one imported track, reading the
     * track's artist, album, length and title.
     */
    public static ProbableMatch probableComparison(String hitTitle, String hitArtist,
                                                   Integer hitSec, Track track) {
        // A missing artist becomes empty here; comparison turns it into the dash for display.
        String libArtist = track.artist() != null && track.artist().name() != null
                ? track.artist().name() : "";
        String libAlbum = track.album() != null && track.album().name() != null
                && !track.album().name().isBlank() ? track.album().name() : DASH;
        // Non-positive or missing lengths become null (unknown); Math.toIntExact throws when the
        // seconds exceed int range.
        Integer libSec = track.length() != null && track.length().getSeconds() > 0
                ? Integer.valueOf(Math.toIntExact(track.length().getSeconds())) : null;
        return comparison(track.id(), hitTitle, hitArtist, hitSec,
                track.title() == null ? "" : track.title(), libArtist, libSec, libAlbum);
    }

    /**
     * The shared comparison logic, fed with the facts of the other side.
     */
    public static ProbableMatch comparison(String trackId, String hitTitle, String hitArtist,
                                           Integer hitSec, String otherTitle,
                                           String otherArtist, Integer otherSec,
                                           String otherAlbum) {
        String otherTitleText = otherTitle == null ? "" : otherTitle;
        String otherArtistText = otherArtist == null ? "" : otherArtist;
        String hitTitleText = hitTitle == null ? "" : hitTitle;
        String hitArtistText = hitArtist == null ? "" : hitArtist;
        // A non-positive length means "unknown": it is shown as a dash and is
        // never highlighted as a difference.
        Long otherSecKnown = otherSec != null && otherSec.intValue() > 0
                ? Long.valueOf(otherSec.longValue()) : null;
        // The shown library duration is null (dash) whenever the length is unknown, even if a
        // non-positive value was passed.
        Integer otherSecShown = otherSecKnown != null ? otherSec : null;
        // Both durations must be known for a difference; one unknown side never highlights.
        boolean durationsDiffer = hitSec != null
                && otherSecKnown != null
                && !DiscoverMatchDiff.sameDuration(hitSec, otherSecKnown);
        return new ProbableMatch(trackId, otherTitleText,
                otherArtistText.isEmpty() ? DASH : otherArtistText,
                otherAlbum != null && !otherAlbum.isBlank() ? otherAlbum : DASH,
                fr.zalritia.diggo.lib.web.DiscoverMatchDiff.highlight(hitTitleText, otherTitleText),
                fr.zalritia.diggo.lib.web.DiscoverMatchDiff.highlight(otherTitleText, hitTitleText),
                fr.zalritia.diggo.lib.web.DiscoverMatchDiff.highlight(hitArtistText, otherArtistText),
                fr.zalritia.diggo.lib.web.DiscoverMatchDiff.highlight(otherArtistText, hitArtistText),
                List.of(new fr.zalritia.diggo.lib.web.DiscoverMatchDiff.Segment(
                        durationText(hitSec), durationsDiffer)),
                List.of(new fr.zalritia.diggo.lib.web.DiscoverMatchDiff.Segment(
                        durationText(otherSecShown), durationsDiffer)),
                hitSec != null && otherSecKnown != null
                        ? fr.zalritia.diggo.lib.web.DiscoverMatchDiff.durationDelta(hitSec,
                        otherSecKnown.longValue())
                        : DASH);
    }

    /**
     * The comparison with the probable library track, only when the search
     * flagged one and the lookup resolves it; {@code null} otherwise.
     */
    private static ProbableMatch probableOf(DiscoverSearchService.DiscoverHit discover,
                                            java.util.function.Function<String, Optional<Track>> libraryTrack) {
        // Only a flagged hit with an id gets a comparison; an id that no longer resolves yields no
        // comparison rather than an error.
        if (!discover.probableInLibrary() || discover.libraryTrackId() == null) {
            return null;
        }
        Optional<Track> found = libraryTrack.apply(discover.libraryTrackId());
        if (found.isEmpty()) {
            return null;
        }
        fr.zalritia.diggo.lib.alternatives.AlternativeHit hit = discover.hit();
        return probableComparison(hit.title(), hit.artist(), hit.durationSec(), found.get());
    }

    /**
     * Maps a search result to its row without any library lookup, so no
     * probable match is resolved.
     *
     * @param discover         the backend result
     * @param sourceName       the emitting source's display name
     * @param icon             the emitting source's CSS icon class
     * @param catalogueAllowed the catalogue-import switch
     * @return the projected row
     */
    public static Row of(DiscoverSearchService.DiscoverHit discover, String sourceName,
                         String icon, boolean catalogueAllowed) {
        // The lookup always answers empty, so probable is always null on this path.
        return of(discover, sourceName, icon, catalogueAllowed,
                id -> java.util.Optional.empty());
    }

    /**
     * Full mapping with the library lookup for the probable-match comparison.
     *
     * @param discover         the backend result
     * @param sourceName       the emitting source's display name
     * @param icon             the emitting source's CSS icon class
     * @param catalogueAllowed the catalogue-import switch
     * @param libraryTrack     resolves a track id to its imported track
     * @return the projected row
     */
    public static Row of(DiscoverSearchService.DiscoverHit discover, String sourceName,
                         String icon, boolean catalogueAllowed,
                         java.util.function.Function<String, java.util.Optional<Track>> libraryTrack) {
        fr.zalritia.diggo.lib.alternatives.AlternativeHit hit = discover.hit();
        // Downloading needs the catalogue switch on, a catalog source and a catalog download URL
        // for that source.
        boolean downloadable = catalogueAllowed
                && AlternativeDownloadPolicy.isCatalogSource(hit.source())
                && AlternativeDownloadPolicy.isCatalogDownloadUrl(hit.source(), hit.url());
        // Genre, album and label are always the dash: a hit does not carry them.
        return new Row(hit.source(), sourceName, icon,
                hit.title(), hit.artist(), DASH,
                hit.year() == null ? DASH : Integer.toString(hit.year()),
                DASH, DASH, durationText(hit.durationSec()),
                hit.durationSec() == null ? 0 : hit.durationSec(),
                hit.coverUrl(), hit.previewUrl(), hit.url(), downloadable,
                discover.inLibrary() ? discover.libraryTrackId() : null,
                spotifyUriOf(hit),
                probableOf(discover, libraryTrack));
    }

    /** The playable URI for a Spotify hit, only from a safe-shaped id. */
    private static String spotifyUriOf(fr.zalritia.diggo.lib.alternatives.AlternativeHit hit) {
        if ("spotify".equals(hit.source())
                && hit.externalId() != null
                && SPOTIFY_ID.matcher(hit.externalId()).matches()) {
            return "spotify:track:" + hit.externalId();
        }
        return null;
    }

    /**
     * Renders a duration in seconds with {@link DurationFormat}, dash when unknown.
     */
    private static String durationText(Integer seconds) {
        if (seconds == null) {
            return DASH;
        }
        String text = DurationFormat.format(Duration.ofSeconds(seconds));
        // A formatter result of empty text also falls back to the dash.
        return text.isEmpty() ? DASH : text;
    }
}
