package fr.zalritia.diggo.provider.bandcamp.catalog;

import fr.zalritia.diggo.lib.catalog.CatalogException;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogPlaylistDetail;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.catalog.CatalogTrackRow;
import fr.zalritia.diggo.lib.download.bandcamp.BandcampUrlSupport;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampAuthException;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampCollectionService;
import fr.zalritia.diggo.provider.bandcamp.collection.CollectionItem;
import fr.zalritia.diggo.provider.bandcamp.collection.FanSummary;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTitles;
import fr.zalritia.diggo.provider.bandcamp.metadata.NormalizedTitle;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Bandcamp collection as a catalog source: a single synthetic playlist holding every purchase
 * (tracks and albums) that has an item URL. Session problems surface as a
 * {@link CatalogException} whose message names where the cookie is configured.
 *
 * <p>{@link #previewStreamUrl} resolves an item's preview through the {@link BandcampPreviewResolver},
 * cached briefly, and {@link #toDownloadUrl} maps the {@code "collection"} playlist id to the fan
 * page. Track rows need no mapping: their id is the item URL.
 */
public final class BandcampCatalogSource implements CatalogSource {

    private static final Logger log = LoggerFactory.getLogger(BandcampCatalogSource.class);

    /** Preview proxy path; the item URL is appended URL-encoded as {@code id}. */
    private static final String PREVIEW_PATH = "/tracks/catalog/bandcamp/preview?id=";

    /** How long a resolved preview URL is reused. */
    static final int PREVIEW_TTL_MINUTES = 20;

    /** The single synthetic playlist id. */
    static final String COLLECTION_ID = "collection";
    private static final String COLLECTION_NAME = "Collection";

    private final BandcampCollectionService collection;
    private final Supplier<BandcampTagOptions> options;
    private final int maxRows;
    private final BandcampPreviewResolver previews;
    private final BooleanSupplier downloadActive;
    private final Map<String, PreviewEntry> previewCache = new ConcurrentHashMap<>();

    /** Convenience constructor: downloads are never active. */
    public BandcampCatalogSource(BandcampCollectionService collection, Supplier<BandcampTagOptions> options,
                                 int maxRows, BandcampPreviewResolver previews) {
        this(collection, options, maxRows, previews, () -> false);
    }

    /**
     * @param collection     the collection API
     * @param options        live source of the title/tag options — read on each playlist build
     * @param maxRows        the limit passed to the collection fetch
     * @param previews       the preview resolver ({@link BandcampPreviewResolver})
     * @param downloadActive whether downloads are currently active, checked on each call
     */
    public BandcampCatalogSource(BandcampCollectionService collection, Supplier<BandcampTagOptions> options,
                                 int maxRows, BandcampPreviewResolver previews, BooleanSupplier downloadActive) {
        this.downloadActive = Objects.requireNonNull(downloadActive);
        this.collection = Objects.requireNonNull(collection);
        this.options = Objects.requireNonNull(options);
        this.maxRows = maxRows;
        this.previews = Objects.requireNonNull(previews);
    }

    @Override
    public boolean canDownload() {
        return downloadActive.getAsBoolean();
    }

    @Override
    public String id() {
        return "bandcamp";
    }

    @Override
    public String displayName() {
        return "Bandcamp";
    }

    @Override
    public String iconClass() {
        return "fa-brands fa-bandcamp";
    }

    @Override
    public List<CatalogPlaylist> listPlaylists() {
        FanSummary fan = fan();
        // Counts only items with an item URL, matching the rows playlistTracks builds; both calls
        // hit the collection service.
        int count = purchases().size();
        return List.of(new CatalogPlaylist(COLLECTION_ID, COLLECTION_NAME, count, null, null, fan.url()));
    }

    @Override
    public CatalogPlaylistDetail playlistTracks(String playlistId) {
        // Only the single synthetic "collection" id is known; anything else, including null,
        // throws.
        if (!COLLECTION_ID.equals(playlistId)) {
            throw new CatalogException("Unknown Bandcamp playlist: " + playlistId);
        }
        FanSummary fan = fan();
        // read live, so an option change applies to the next build
        boolean split = options.get().splitArtistTitle();
        List<CatalogTrackRow> rows = new ArrayList<>();
        for (CollectionItem item : purchases()) {
            rows.add(row(item, split));
        }
        // Items without a duration (albums, or tracks with none) add 0; a sum of 0 is reported as
        // null rather than as a zero length.
        long totalMs = rows.stream()
                .mapToLong(r -> r.durationMs() == null ? 0L : r.durationMs())
                .sum();
        CatalogPlaylist playlist = new CatalogPlaylist(COLLECTION_ID, COLLECTION_NAME, rows.size(),
                totalMs > 0 ? totalMs : null, null, fan.url());
        return new CatalogPlaylistDetail(playlist, List.copyOf(rows));
    }

    /**
     * Resolves the preview of an item (a row's id is the item URL — see {@code row}), cached for
     * {@link #PREVIEW_TTL_MINUTES}. A non-Bandcamp or non-https id, or an item without a preview,
     * yields {@link Optional#empty()}; a failed resolution throws a {@link CatalogException}.
     * Failures are not cached.
     */
    @Override
    public Optional<String> previewStreamUrl(String rowId) {
        // Only https Bandcamp URLs are resolved; any other id returns empty without calling the
        // resolver.
        if (rowId == null || !BandcampUrlSupport.supportsUrl(rowId) || !rowId.startsWith("https://")) {
            return Optional.empty();
        }
        PreviewEntry cached = previewCache.get(rowId);
        long now = System.nanoTime();
        // nanoTime differences are compared, not absolute values, so the check stays correct
        // across clock wraparound; with a TTL of 20 that is 1,200,000,000,000 ns.
        if (cached != null && now - cached.at() < TimeUnit.MINUTES.toNanos(PREVIEW_TTL_MINUTES)) {
            return Optional.of(cached.url());
        }
        try {
            Optional<String> url = previews.resolve(rowId);
            // Only present URLs are cached, so an item without a preview is asked again on every
            // call.
            url.ifPresent(u -> previewCache.put(rowId, new PreviewEntry(u, now)));
            log.debug("Bandcamp preview for {}: streamable={}", rowId, url.isPresent());
            return url;
        } catch (IOException e) {
            throw new CatalogException(
                    "Could not resolve the Bandcamp preview of " + rowId + ": " + e.getMessage(), e);
        }
    }

    /** A resolved preview URL and the {@code System.nanoTime()} it was resolved at. */
    private record PreviewEntry(String url, long at) {}

    @Override
    public String toDownloadUrl(String kind, String externalId) {
        // the collection maps to the fan page; items already are canonical URLs
        if ("playlist".equals(kind) && COLLECTION_ID.equals(externalId)) {
            FanSummary fan = fan();
            // A blank or missing fan URL falls back to the bandcamp.com page built from the
            // username.
            return fan.url() != null && !fan.url().isBlank()
                    ? fan.url() : "https://bandcamp.com/" + fan.username();
        }
        // Every other kind or id passes through unchanged, since item ids already are item URLs.
        return externalId;
    }

    /** The purchased items (tracks and albums) that have an item URL. */
    private List<CollectionItem> purchases() {
        try {
            return collection.items(maxRows).stream()
                    .filter(i -> i.itemUrl() != null)
                    .toList();
        } catch (BandcampAuthException e) {
            throw sessionProblem(e);
        } catch (IOException e) {
            throw new CatalogException("Could not read the Bandcamp collection: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new CatalogException("Interrupted while reading the Bandcamp collection", e);
        }
    }

    /** The fan identity, used for the playlist link and the download mapping. */
    private FanSummary fan() {
        try {
            return collection.fan();
        } catch (BandcampAuthException e) {
            throw sessionProblem(e);
        } catch (IOException e) {
            throw new CatalogException("Could not reach Bandcamp: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CatalogException("Interrupted while contacting Bandcamp", e);
        }
    }

    private static CatalogException sessionProblem(BandcampAuthException e) {
        return new CatalogException("The Bandcamp session cookie is missing or not valid "
                + "(Settings → Plugins → Bandcamp): " + e.getMessage(), e);
    }

    /**
     * A row for one purchase: albums show band name and title as they are, tracks go through
     * {@link BandcampTitles#normalize}; only tracks carry a duration. The row's id and download
     * target are the item URL, the preview goes through {@link #PREVIEW_PATH}.
     */
    private static CatalogTrackRow row(CollectionItem item, boolean split) {
        // Albums bypass normalization; the split option affects only track titles.
        NormalizedTitle shown = item.isAlbum()
                ? new NormalizedTitle(item.bandName(), item.title())
                : BandcampTitles.normalize(item.bandName(), item.title(), split);
        Long durationMs = null;
        if (item.isTrack() && item.durationSeconds() != null) {
            // Seconds are converted to milliseconds with rounding, e.g. 215.4 s becomes 215400 ms
            // and 0.0006 s becomes 1 ms.
            durationMs = Math.round(item.durationSeconds().doubleValue() * 1000d);
        }
        return new CatalogTrackRow(item.itemUrl(), shown.title(), shown.artist(), item.albumTitle(),
                durationMs, item.artUrl(),
                PREVIEW_PATH + URLEncoder.encode(item.itemUrl(), StandardCharsets.UTF_8), item.itemUrl());
    }
}
