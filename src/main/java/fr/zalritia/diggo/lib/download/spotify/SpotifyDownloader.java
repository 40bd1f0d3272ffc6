/*
 * Turns a Spotify track, playlist or album URL into download rows and then downloads the chosen
 * items through other downloaders. `resolve` parses the URL with `SpotifyUrlSupport` and fetches
 * the track references from the catalog client. It converts each reference to an `OriginTrack` and
 * asks `SpotifyMatchCascade` for one row per track, collecting the items that rows carry.
 * `download` never fetches from Spotify itself: it hands each item to the Deezer or YouTube
 * downloader that accepts the item's source URL. The same Deezer downloader instance is given to
 * the cascade, which calls its `resolve` for eager Deezer matches.
 */
package fr.zalritia.diggo.lib.download.spotify;

import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.ResolvedDownloadRow;
import fr.zalritia.diggo.lib.download.youtube.YoutubeSearchClient;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * URL-based entry point for {@code https://open.spotify.com/{track,playlist,album}/...}.
 *
 * <p>Resolves the Spotify metadata, matches each track through {@link SpotifyMatchCascade}
 * and emits {@link DownloadItem}s from the matched source:
 * <ol>
 *   <li>Deezer search.</li>
 *   <li>YouTube fallback when Deezer returns no suitable hit.</li>
 *   <li>Unresolved.</li>
 * </ol>
 */
public final class SpotifyDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(SpotifyDownloader.class);

    private final SpotifyCatalogClient catalog;
    private final DeezerCatalogSearch deezerSearch;
    private final SpotifyMatchCascade cascade;
    private final Downloader deezerDownloader;
    private final Downloader youtubeDownloader;

    public SpotifyDownloader(SpotifyCatalogClient catalog,
                             DeezerCatalogSearch deezerSearch,
                             YoutubeSearchClient youtubeSearch,
                             Downloader deezerDownloader,
                             Downloader youtubeDownloader) {
        // Only the catalog is checked for null. A null Deezer search, YouTube search or either
        // downloader is accepted and just switches off the matching stage or delegate that needs
        // it.
        this.catalog = Objects.requireNonNull(catalog, "catalog");
        this.deezerSearch = deezerSearch;
        this.deezerDownloader = deezerDownloader;
        this.youtubeDownloader = youtubeDownloader;
        // The cascade is built here so that it shares this instance's Deezer search and Deezer
        // downloader rather than holding separate ones.
        this.cascade = new SpotifyMatchCascade(deezerSearch, youtubeSearch, deezerDownloader);
    }

    /**
     * When this returns false, the cascade skips Deezer entirely and every track goes straight to
     * YouTube search.
     */
    public boolean hasDeezerCatalogSearch() {
        return deezerSearch != null;
    }

    @Override
    public String name() {
        return "Spotify";
    }

    @Override
    public String settingsId() {
        return "spotify";
    }

    @Override
    public boolean supports(String url) {
        return SpotifyUrlSupport.supportsUrl(url);
    }

    @Override
    public DownloadResolveResult resolve(String url) {
        long startMs = System.currentTimeMillis();
        DiggoLog.enter(log, "resolve", "url", url);
        // An unsupported URL fails with a `DownloadException` instead of producing an empty
        // result.
        SpotifyResource resource = SpotifyUrlSupport.parse(url)
            .orElseThrow(() -> new DownloadException("URL not supported by Spotify downloader: " + url));

        String playlistName;
        List<SpotifyTrackRef> refs;

        switch (resource.type()) {
            case TRACK -> {
                // A single track has no collection name, so `playlistName` stays null and the
                // summary log below uses the variant without a name.
                playlistName = null;
                refs = List.of(catalog.getTrack(resource.id()));
            }
            case PLAYLIST -> {
                SpotifyCollection playlist = catalog.getPlaylist(resource.id());
                playlistName = playlist.name();
                refs = playlist.tracks();
            }
            case ALBUM -> {
                SpotifyCollection album = catalog.getAlbum(resource.id());
                playlistName = album.name();
                refs = album.tracks();
            }
            // Reached only if `SpotifyResourceType` gains a value that this switch does not
            // handle.
            default -> throw new IllegalStateException("Unhandled Spotify resource type: " + resource.type());
        }

        // `rows` keeps one entry per track reference in catalog order, including unresolved ones.
        // `items` keeps only the rows that already carry a downloadable item.
        List<ResolvedDownloadRow> rows = new ArrayList<>(refs.size());
        List<DownloadItem> items = new ArrayList<>();
        int resolved = 0;
        int pending = 0;
        int unresolved = 0;
        for (SpotifyTrackRef ref : refs) {
            OriginTrack origin = toOriginTrack(ref);
            ResolvedDownloadRow row = cascade.resolve(origin);
            rows.add(row);
            // `NEEDS_CONFIRMATION` and `PROBABLE` are both counted as pending, and any other
            // status is counted nowhere. For example, a playlist of 10 tracks with 6 exact
            // matches, 3 fuzzy matches and 1 track with nothing found logs "6 resolved, 3 pending,
            // 1 unresolved".
            switch (row.sourceResolution()) {
                case RESOLVED -> resolved++;
                case NEEDS_CONFIRMATION, PROBABLE -> pending++;
                case UNRESOLVED -> unresolved++;
                default -> { }
            }
            // The cascade attaches an item only to `RESOLVED` rows, so `items` ends up holding
            // exactly the tracks that are ready to download.
            if (row.sourceItem() != null) {
                items.add(row.sourceItem());
            }
        }

        long elapsedMs = System.currentTimeMillis() - startMs;
        // A blank collection name is treated the same as a missing one.
        if (playlistName != null && !playlistName.isBlank()) {
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Spotify resolve: {} resolved, {} pending, {} unresolved ({}) in {}",
                resolved, pending, unresolved, playlistName,
                fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(elapsedMs));
        } else {
            DiggoLog.info(log, DiggoLog.Kind.DOWNLOAD,
                "Spotify resolve: {} resolved, {} pending, {} unresolved in {}",
                resolved, pending, unresolved,
                fr.zalritia.diggo.lib.util.DurationFormat.formatElapsed(elapsedMs));
        }
        DiggoLog.exit(log, "resolve", "tracks=" + refs.size());
        return new DownloadResolveResult(playlistName, List.copyOf(items), List.copyOf(rows));
    }

    /** Default parallelism for the download engine. */
    public static final int DEFAULT_DOWNLOAD_PARALLELISM = 2;

    /** Detect the delegate downloader to use based on the {@code sourceUrl} of the {@link DownloadItem}. */
    @Override
    public Path download(DownloadItem item, Path targetDir) {
        DiggoLog.enter(log, "download", "id", (item != null ? item.externalId() : null));
        // A null item or a null or blank source URL is rejected before any delegate lookup, and
        // the exit is logged as an error.
        if (item == null || item.sourceUrl() == null || item.sourceUrl().isBlank()) {
            DiggoLog.exit(log, "download", "error");
            throw new DownloadException("Missing download item URL");
        }

        try {
            Downloader delegate = findDelegate(item.sourceUrl());
            Path path = delegate.download(item, targetDir);
            DiggoLog.exit(log, "download", "ok");
            return path;
        } catch (RuntimeException e) {
            DiggoLog.exit(log, "download", "error");
            throw e;
        }
    }

    /**
     * Deezer is checked before YouTube, so a URL that both accept goes to Deezer. If neither is
     * configured or neither accepts the URL, a `DownloadException` is thrown.
     */
    private Downloader findDelegate(String url) {
        if (deezerDownloader != null && deezerDownloader.supports(url)) {
            return deezerDownloader;
        }
        if (youtubeDownloader != null && youtubeDownloader.supports(url)) {
            return youtubeDownloader;
        }
        throw new DownloadException("No Deezer/YouTube downloader configured for " + url);
    }

    private static OriginTrack toOriginTrack(SpotifyTrackRef ref) {
        // Milliseconds are truncated to whole seconds by integer division; for example, 215999 ms
        // becomes 215 s. A missing duration stays null.
        Integer durationSeconds = ref.durationMs() != null
            ? (int) (ref.durationMs() / 1000L)
            : null;
        return new OriginTrack("spotify", ref.id(), ref.title(),
            ref.artist(), durationSeconds, ref.artworkUrl(), ref.pageUrl(),
            ref.album(), ref.year());
    }

    @Override
    public int defaultDownloadParallelism() {
        return DEFAULT_DOWNLOAD_PARALLELISM;
    }
}
