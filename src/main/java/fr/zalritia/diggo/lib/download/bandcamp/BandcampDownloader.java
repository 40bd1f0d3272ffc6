/*
 * Implements the Downloader contract for Bandcamp track, album and profile URLs. resolve
 * canonicalizes and classifies the URL, then turns the fetched page snapshots into DownloadItems.
 * download fetches each item from the purchase when an offer exists, or from the track page's
 * stream when previews are allowed. Resolved items may carry an encoded BandcampPlanPayload (album
 * name, duration, art URL) that planMetadata reads without fetching the page, and completeMetadata
 * later fills gaps from the page. Files from either download path are re-tagged with the options
 * current at that moment, and a failed re-tag leaves the file as downloaded.
 */
package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.download.ByteProgress;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadFailureKind;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.ResolveStep;
import fr.zalritia.diggo.lib.download.SizeProbe;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.download.url.UrlDownloader;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads Bandcamp tracks, albums and a profile's collection. A track the user already bought is
 * fetched from the purchase; otherwise the page's stream is downloaded, when previews are allowed.
 * Downloaded files are re-tagged with {@link BandcampTagWriter}.
 */
public final class BandcampDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(BandcampDownloader.class);

    /** Largest number of collection entries a profile URL expands to. */
    private static final int MAX_PROFILE_ITEMS = 1000;

    /**
     * Fetches the track and album snapshots used by resolve, stream downloads, size probes and
     * every metadata call.
     */
    private final BandcampStreamClient client;
    /**
     * Java HttpClient used for stream downloads and for size probes of the stream URL.
     */
    private final HttpClient http;
    /** Read at each download, so a settings change applies without a rebuild. */
    private final Supplier<BandcampTagOptions> tagOptions;
    /**
     * Never null: a null argument is replaced by BandcampPurchases.none(), so download and
     * probeSize can query it without checks.
     */
    private final BandcampPurchases purchases;
    /**
     * Read at each download and size probe; a null argument becomes a supplier that always answers
     * false, so unowned tracks then fail as PAID_ONLY.
     */
    private final BooleanSupplier previewAllowed;
    /**
     * May be null, in which case resolveProfile refuses every profile URL.
     */
    private final BandcampProfiles profiles;
    /**
     * One writer shared by every re-tag this downloader performs.
     */
    private final BandcampTagWriter tagWriter = new BandcampTagWriter();

    /**
     * client and http are required; a null tagOptions turns re-tagging off and a null profiles
     * turns profile resolution off.
     */
    public BandcampDownloader(BandcampStreamClient client, HttpClient http, Supplier<BandcampTagOptions> tagOptions,
                              BandcampPurchases purchases, BooleanSupplier previewAllowed, BandcampProfiles profiles) {
        this.client = Objects.requireNonNull(client);
        this.http = Objects.requireNonNull(http);
        this.tagOptions = tagOptions;
        this.purchases = purchases != null ? purchases : BandcampPurchases.none();
        this.previewAllowed = previewAllowed != null ? previewAllowed : () -> false;
        this.profiles = profiles;
    }

    @Override
    public String name() {
        return "Bandcamp";
    }

    @Override
    public String settingsId() {
        return "bandcamp";
    }

    @Override
    public boolean supports(String url) {
        return BandcampUrlSupport.supportsDownloadUrl(url);
    }

    /** Whether the user owns this track, from cached purchase data only (no network). */
    public boolean isOwnedCached(String url) {
        // Canonicalized first so the lookup uses the same key that download passes to offerFor.
        return purchases.isOwnedCached(BandcampUrlSupport.canonicalize(url));
    }

    /** Builds the owned-purchases index ahead of lookups. */
    public void warmOwnership() throws IOException, InterruptedException {
        purchases.warmIndex();
    }

    @Override
    public DownloadResolveResult resolve(String url) {
        return resolve(url, null);
    }

    /** A track is one item; an album one item per track; a profile its whole collection. */
    @Override
    public DownloadResolveResult resolve(String url, Consumer<ResolveStep> progress) {
        DiggoLog.enter(log, "resolve", "url", url);
        // Every branch works on the canonical form, so variant URLs of one page classify and fetch
        // alike.
        String page = BandcampUrlSupport.canonicalize(url);
        // A no-op consumer lets the branches report steps without null checks.
        Consumer<ResolveStep> steps = progress != null ? progress : s -> { };
        DownloadResolveResult result = switch (BandcampUrlSupport.classify(page)) {
            case TRACK -> {
                BandcampTrackSnapshot track = client.fetchTrack(page);
                // The snapshot's own page URL is preferred over the requested one when present; no
                // payload is attached, so planMetadata will fetch the page for this item.
                yield new DownloadResolveResult(null, List.of(itemOf(track.pageUrl() != null ? track.pageUrl() : page,
                        track.title(), track.bandName(), null)));
            }
            case ALBUM -> {
                BandcampAlbumSnapshot album = client.fetchAlbum(page);
                // The album name becomes both the result's name and the album recorded in each
                // item's payload.
                yield new DownloadResolveResult(album.name(), albumItems(album, album.name(), steps));
            }
            case PROFILE -> resolveProfile(page, steps);
            // Classification NONE throws, so the exit log below is reached only for a resolved
            // result.
            case NONE -> throw new DownloadException("Not a Bandcamp track, album or profile: " + url);
        };
        DiggoLog.exit(log, "resolve", "items=" + result.items().size());
        return result;
    }

    private DownloadResolveResult resolveProfile(String page, Consumer<ResolveStep> steps) {
        // Profile expansion needs the optional profiles reader.
        if (profiles == null) {
            throw new DownloadException("Bandcamp profiles cannot be read here: " + page);
        }
        steps.accept(ResolveStep.of("profile", BandcampUrlSupport.profileName(page)));
        // Expands to at most MAX_PROFILE_ITEMS entries and passes steps on, so the reader can
        // report its own progress.
        BandcampProfiles.Profile profile = profiles.collectionOf(page, MAX_PROFILE_ITEMS, steps);
        List<DownloadItem> items = new ArrayList<>();
        // One-based counter for progress, giving steps such as entry 3 of 40.
        int i = 0;
        for (BandcampProfiles.Item entry : profile.items()) {
            i++;
            if (entry.album()) {
                steps.accept(new ResolveStep("album", entry.title(), i, profile.items().size()));
                try {
                    // An album entry expands into all its tracks, so one profile entry can become
                    // many items; the album's per-track steps go to a no-op consumer because the
                    // profile step already reports the album.
                    BandcampAlbumSnapshot album = client.fetchAlbum(entry.url());
                    items.addAll(albumItems(album, album.name() != null ? album.name() : entry.title(), s -> { }));
                } catch (DownloadException e) {
                    // one unreadable album does not lose the rest of the collection
                    log.warn("Bandcamp album {} skipped: {}", entry.url(), e.getMessage());
                }
            } else {
                steps.accept(new ResolveStep("track", entry.title(), i, profile.items().size()));
                // A track entry gets a payload only when the collection gave its duration, rounded
                // to whole seconds: 215.6 becomes 216.
                String payload = entry.durationSeconds() == null ? null
                        : new BandcampPlanPayload(entry.albumTitle(), (int) Math.round(entry.durationSeconds()),
                                entry.artUrl()).encode();
                items.add(itemOf(BandcampUrlSupport.canonicalize(entry.url()), entry.title(), entry.bandName(), payload));
            }
        }
        // A null or blank display name falls back to the username.
        String name = profile.displayName() != null && !profile.displayName().isBlank()
                ? profile.displayName() : profile.username();
        return new DownloadResolveResult(name, items);
    }

    /**
     * Produces one item per album entry in entry order, reporting each as track i of n.
     */
    private List<DownloadItem> albumItems(BandcampAlbumSnapshot album, String albumName, Consumer<ResolveStep> steps) {
        List<DownloadItem> items = new ArrayList<>();
        int i = 0;
        for (BandcampAlbumSnapshot.Entry entry : album.entries()) {
            i++;
            steps.accept(new ResolveStep("track", entry.title(), i, album.entries().size()));
            // An entry without its own band name inherits the album's.
            String band = entry.bandName() != null ? entry.bandName() : album.bandName();
            // The payload records only the album name, with -1 as duration so planMetadata leaves
            // duration empty, and no art URL; a null album name gives no payload at all.
            items.add(itemOf(BandcampUrlSupport.canonicalize(entry.trackUrl()), entry.title(), band,
                    albumName == null ? null : new BandcampPlanPayload(albumName, -1, null).encode()));
        }
        return items;
    }

    @Override
    public Path download(DownloadItem item, Path targetDir) {
        return download(item, targetDir, null);
    }

    @Override
    public Path download(DownloadItem item, Path targetDir, Consumer<ByteProgress> progress) {
        // Canonicalized so the purchase lookup and the page fetch use the same key as
        // isOwnedCached.
        String page = BandcampUrlSupport.canonicalize(item.sourceUrl());
        Optional<BandcampPurchases.Offer> offer = purchases.offerFor(page);
        Path file;
        // An owned track is fetched from the purchase whatever the preview setting.
        if (offer.isPresent()) {
            try {
                // An IOException from the purchase fetch is reported as a NETWORK failure.
                file = purchases.fetch(offer.get(), targetDir);
            } catch (IOException e) {
                throw new DownloadException("Bandcamp purchase download failed for " + page + ": " + e.getMessage(),
                        e, DownloadFailureKind.NETWORK);
            }
        } else {
            // Without an offer, previews must be allowed; otherwise the download fails as
            // PAID_ONLY before any page fetch.
            if (!previewAllowed.getAsBoolean()) {
                throw new DownloadException("Not owned on Bandcamp: " + page, null, DownloadFailureKind.PAID_ONLY);
            }
            BandcampTrackSnapshot track = client.fetchTrack(page);
            // A page that offers no stream URL is treated as paid-only too.
            if (track.streamUrl() == null) {
                throw new DownloadException("Bandcamp offers no stream for " + page, null, DownloadFailureKind.PAID_ONLY);
            }
            // A non-blank suggested name is sanitized and used; otherwise the name is built from
            // artist and title, as fileNameOf does.
            String name = item.suggestedFileName() != null && !item.suggestedFileName().isBlank()
                    ? PathSanitizer.sanitize(item.suggestedFileName()) : fileNameOf(item.artist(), item.title());
            // The stream goes into targetDir under that name, with byte progress reported to the
            // optional consumer.
            file = UrlDownloader.fetchToFile(http, track.streamUrl(), targetDir.resolve(name), progress);
        }
        // Purchase and stream files both pass through retag before being returned.
        retag(file);
        return file;
    }

    @Override
    public OptionalLong probeSize(DownloadItem item) {
        String page = BandcampUrlSupport.canonicalize(item.sourceUrl());
        // Owned tracks and disabled previews get no probe, so their size stays unknown to callers.
        if (purchases.offerFor(page).isPresent() || !previewAllowed.getAsBoolean()) {
            return OptionalLong.empty();
        }
        BandcampTrackSnapshot track = client.fetchTrack(page);
        // A page without a stream URL also leaves the size unknown; otherwise SizeProbe reads it
        // from the stream URL.
        return track.streamUrl() == null ? OptionalLong.empty()
                : SizeProbe.headContentLength(http, URI.create(track.streamUrl()), null);
    }

    /** Plan-time metadata without a page fetch: title, and album/duration from the item's payload. */
    @Override
    public TrackEnrichment planMetadata(DownloadItem item) {
        // Items without a payload (single tracks, or profile tracks lacking a duration) fall back
        // to a full page fetch.
        Optional<BandcampPlanPayload> payload = BandcampPlanPayload.decode(item.payload());
        if (payload.isEmpty()) {
            return enrichMetadata(item);
        }
        BandcampPlanPayload p = payload.get();
        // Year, BPM, cover and the remaining fields stay null at plan time; a duration of -1 or 0
        // becomes null.
        return new TrackEnrichment(item.title(), p.album(), null, null,
                p.durationSeconds() > 0 ? p.durationSeconds() : null, null, null);
    }

    /** Completes the planned metadata from the track page: year, duration and cover. */
    @Override
    public TrackEnrichment completeMetadata(DownloadItem item, TrackEnrichment planned) {
        // Without a plan, the page result is returned as is.
        if (planned == null) {
            return enrichMetadata(item);
        }
        // Planned values win and the page fills only the fields left null; BPM, bit rate, key and
        // comment come from the plan alone.
        TrackEnrichment page = enrichMetadata(item);
        return new TrackEnrichment(
                planned.title() != null ? planned.title() : page.title(),
                planned.album() != null ? planned.album() : page.album(),
                planned.year() != null ? planned.year() : page.year(),
                planned.bpm(),
                planned.durationSeconds() != null ? planned.durationSeconds() : page.durationSeconds(),
                planned.coverArt() != null ? planned.coverArt() : page.coverArt(),
                planned.bitRateKbps(), planned.key(), planned.comment());
    }

    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        // Always one page fetch; Bandcamp pages supply no BPM, so that field is left null.
        BandcampTrackSnapshot track = client.fetchTrack(BandcampUrlSupport.canonicalize(item.sourceUrl()));
        return new TrackEnrichment(track.title(), track.albumName(), track.year(), null,
                track.durationSeconds() == null ? null : track.durationSeconds().intValue(),
                track.coverArtBytes(), null);
    }

    private void retag(Path file) {
        // The options are read at each re-tag, so a settings change applies without a rebuild.
        BandcampTagOptions options = tagOptions == null ? null : tagOptions.get();
        // Null options mean re-tagging is off; a null or missing file is left untouched.
        if (options == null || file == null || !Files.isRegularFile(file)) {
            return;
        }
        try {
            tagWriter.retag(file, options);
        } catch (IOException e) {
            // the audio is usable with its original tags
            log.warn("Bandcamp re-tag failed for {}: {}", file.getFileName(), e.getMessage());
        }
    }

    /**
     * The canonical page URL fills two of the item's fields, and the file name is derived from
     * band and title.
     */
    private static DownloadItem itemOf(String pageUrl, String title, String band, String payload) {
        return new DownloadItem(pageUrl, title, band, pageUrl, fileNameOf(band, title), payload);
    }

    private static String fileNameOf(String band, String title) {
        // Band "Foo" and title "Bar" give "Foo - Bar.mp3" before sanitizing; a null or blank band
        // gives "Bar.mp3", and with no band and a null title the name becomes "bandcamp.mp3".
        String base = band != null && !band.isBlank() ? band + " - " + title : title;
        return PathSanitizer.sanitize((base == null ? "bandcamp" : base) + ".mp3");
    }
}
