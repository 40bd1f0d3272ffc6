package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.download.importplan.ImportAction;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The pure, unit-testable policy of the "Download an alternative" feature,
 * split out of {@link AlternativeDownloadJobsWebHandler}: the
 * downloadable-source set, the capability gate, the URL guards and the
 * outcome → "user must choose" mapping. No web layer, no library, no Javalin.
 */
final class AlternativeDownloadPolicy {

    static final String DEEZER = "deezer";
    static final String SOUNDCLOUD = "soundcloud";
    static final String YOUTUBE = "youtube";
    static final String SPOTIFY = "spotify";
    static final String BANDCAMP = "bandcamp";
    /** The downloadable sources; Spotify is not among them. */
    static final Set<String> DOWNLOADABLE = Set.of(YOUTUBE, SOUNDCLOUD, BANDCAMP, DEEZER);
    /** Bandcamp track URLs: exactly one subdomain label other than www.,
     * then /track/ and one non-empty '/'-free slug. */
    private static final java.util.regex.Pattern BANDCAMP_TRACK = java.util.regex.Pattern
            .compile("^https://(?!www\\.)[a-z0-9-]+\\.bandcamp\\.com/track/[A-Za-z0-9_-]+$");

    /** The one host + scheme + path rule per downloader, https only — the
     * allowlist a client-supplied URL must pass. The SoundCloud rule rejects
     * sets, likes and other non-track profile pages. */
    private static final Map<String, java.util.regex.Pattern> TRACK_URLS = Map.of(
            DEEZER, java.util.regex.Pattern.compile("^https://(www\\.)?deezer\\.com/([a-z]{2}/)?track/\\d+$"),
            SOUNDCLOUD, java.util.regex.Pattern.compile(
                    "^https://(www\\.|m\\.)?soundcloud\\.com/[^/?#]+/(?!(?:sets|likes|albums|reposts|"
                            + "followers|following|tracks|popular-tracks|comments|recommended)"
                            + "(?:[/?#]|$))[^/?#]+$"),
            YOUTUBE, java.util.regex.Pattern.compile("^https://(www\\.|m\\.)?youtube\\.com/watch\\?v=[\\w-]{11}$"),
            BANDCAMP, BANDCAMP_TRACK);
    /** The catalogue-side track URLs: Spotify track links (with an optional
     * "/intl-xx/" locale segment and query string), plus the Deezer and
     * Bandcamp track shapes. */
    private static final Map<String, java.util.regex.Pattern> CATALOG_TRACK_URLS = Map.of(
            SPOTIFY, java.util.regex.Pattern.compile(
                    "^https://open\\.spotify\\.com/(intl-[a-z]{2}/)?track/[A-Za-z0-9]{22}(\\?.*)?$"),
            DEEZER, TRACK_URLS.get(DEEZER),
            BANDCAMP, BANDCAMP_TRACK);
    /** True when the catalogue source supports the catalogue download. */
    static boolean isCatalogSource(String sourceId) {
        // Spotify counts as a catalogue source even though it is absent from the downloadable set.
        return sourceId != null && CATALOG_TRACK_URLS.containsKey(sourceId);
    }


    private AlternativeDownloadPolicy() {
    }

    /**
     * Whether a candidate source can be downloaded: a downloadable source,
     * granted by the licence, with download active, and the source's own
     * credential set where it needs one.
     */
    static boolean canDownload(String sourceId,
                               boolean licenceGrantsDownload,
                               boolean downloadActive,
                               boolean arlSet,
                               boolean bandcampCookieSet) {
        // An unknown source id is never downloadable, whatever the flags say.
        return DOWNLOADABLE.contains(sourceId) && licenceGrantsDownload && downloadActive
                // Deezer needs the ARL cookie, Bandcamp its cookie
                && (!DEEZER.equals(sourceId) || arlSet)
                && (!BANDCAMP.equals(sourceId) || bandcampCookieSet);
    }

    /** True when {@code url} is an https track URL of the given downloadable
     * source. */
    static boolean isDownloadUrl(String sourceId, String url) {
        java.util.regex.Pattern pattern = TRACK_URLS.get(sourceId);
        // A source id with no pattern, or a null URL, is simply false, never an exception.
        return url != null && pattern != null && pattern.matcher(url).matches();
    }

    /** True when {@code url} is a supported catalogue link for the source. */
    static boolean isCatalogDownloadUrl(String sourceId, String url) {
        java.util.regex.Pattern pattern = CATALOG_TRACK_URLS.get(sourceId);
        return url != null && pattern != null && pattern.matcher(url).matches();
    }

    /** The two outcomes that need the user's answer. */
    static boolean needsUserChoice(ImportAction action) {
        return action == ImportAction.NEEDS_CONFIRMATION
                || action == ImportAction.NEEDS_SOURCE_CONFIRMATION;
    }
}
