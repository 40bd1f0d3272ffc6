/*
 * Looks up and downloads a bought Bandcamp track using the session cookie. strictOffer checks the
 * cookie, asks the collection service for an owned single track, reads its redownload page through
 * the page cache and picks a format. offerFor turns auth, I/O and interrupt failures into an empty
 * result, while plannedFormatStrict lets the auth failure through. fetch reads the page through
 * the same cache, so a plan followed by a fetch within the cache's time-to-live reads it once. The
 * cookie and format suppliers are read at each call, so changed settings apply without building a
 * new instance.
 */
package fr.zalritia.diggo.provider.bandcamp.purchase;

import fr.zalritia.diggo.lib.download.bandcamp.BandcampPurchases;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampAuthException;
import fr.zalritia.diggo.provider.bandcamp.collection.BandcampCollectionService;
import fr.zalritia.diggo.provider.bandcamp.collection.OwnedItem;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link BandcampPurchases} over the session cookie: ownership comes from the collection index,
 * the file from the item's redownload page, in the format the settings choose (or, when the page
 * does not offer it, the first importable format it does offer).
 */
public final class CookieBandcampPurchases implements BandcampPurchases {

    private static final Logger log = LoggerFactory.getLogger(CookieBandcampPurchases.class);

    private final BandcampCollectionService collection;
    private final JdkBandcampPurchaseClient client;
    private final Supplier<String> cookie;
    private final Supplier<PurchaseFormat> format;
    private final DownloadPageCache pages;

    public CookieBandcampPurchases(BandcampCollectionService collection, JdkBandcampPurchaseClient client,
                                   Supplier<String> cookie, Supplier<PurchaseFormat> format,
                                   DownloadPageCache pages) {
        this.collection = Objects.requireNonNull(collection);
        this.client = Objects.requireNonNull(client);
        this.cookie = Objects.requireNonNull(cookie);
        this.format = Objects.requireNonNull(format);
        this.pages = Objects.requireNonNull(pages);
    }

    @Override
    public Optional<Offer> offerFor(String canonicalTrackUrl) {
        try {
            return strictOffer(canonicalTrackUrl);
        } catch (BandcampAuthException e) {
            // A missing or refused session means no offer, not an error; the failure is only
            // logged at debug level.
            log.debug("Bandcamp purchases unavailable: {}", e.getMessage());
            return Optional.empty();
        } catch (IOException e) {
            log.debug("Bandcamp purchase lookup failed for {}: {}", canonicalTrackUrl, e.toString());
            return Optional.empty();
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up still sees the interrupt after
            // the empty answer.
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    @Override
    public Optional<PurchaseFormat> plannedFormatStrict(String canonicalTrackUrl) throws BandcampAuthException {
        try {
            return strictOffer(canonicalTrackUrl).map(Offer::format);
        } catch (BandcampAuthException e) {
            // Rethrown so callers can tell a missing or refused session apart from a track that
            // has no offer.
            throw e;
        } catch (IOException e) {
            log.debug("Bandcamp purchase lookup failed for {}: {}", canonicalTrackUrl, e.toString());
            return Optional.empty();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return Optional.empty();
        }
    }

    @Override
    public boolean isOwnedCached(String canonicalTrackUrl) {
        String value = cookie.get();
        // A blank cookie means no purchases, whatever the collection service has stored.
        if (value == null || value.isBlank()) {
            return false;
        }
        // An empty answer, meaning ownership is not known yet, counts as not owned.
        return collection.isOwnedKnown(canonicalTrackUrl).orElse(false);
    }

    @Override
    public void warmIndex() throws IOException, InterruptedException {
        collection.warmIndex();
    }

    @Override
    public Path fetch(Offer offer, Path targetDirectory) throws IOException {
        Objects.requireNonNull(offer, "offer");
        try {
            String fileUrl = offer.fileUrl();
            PurchaseFormat chosen = offer.format();
            JdkBandcampPurchaseClient.DownloadPage page = page(offer.redownloadUrl());
            // An offer with no file URL is planned again from the page: its own format first, else
            // the current setting, else the first importable format offered. For example, a
            // setting of VORBIS on a page offering vorbis and flac yields FLAC.
            if (fileUrl == null) {
                chosen = pick(page, chosen != null ? chosen : format.get())
                        .orElseThrow(() -> new IOException("The Bandcamp purchase offers no importable format"));
                fileUrl = page.files().get(chosen);
            }
            // The stem is used only when the server sends no file name: "Artist - Title" when both
            // are known, else the title alone, else "bandcamp".
            String stem = page.artist() != null && page.title() != null
                    ? page.artist() + " - " + page.title()
                    : page.title() != null ? page.title() : "bandcamp";
            // An offer that carries a URL but no format is named as mp3.
            String extension = chosen != null ? chosen.extension() : "mp3";
            return client.download(fileUrl, cookie.get(), targetDirectory, stem + "." + extension);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading the Bandcamp purchase", e);
        }
    }

    /**
     * The offer for an owned track: the index says whether it is owned, the redownload page which
     * formats it comes in.
     */
    private Optional<Offer> strictOffer(String canonicalTrackUrl) throws IOException, InterruptedException {
        String value = cookie.get();
        // A null URL or blank cookie ends the lookup before any network request.
        if (canonicalTrackUrl == null || value == null || value.isBlank()) {
            return Optional.empty();
        }
        Optional<OwnedItem> owned = collection.findOwned(canonicalTrackUrl);
        // Only a track bought as such downloads as a single file; a whole album comes as an
        // archive.
        if (owned.isEmpty() || !owned.get().item().isTrack()) {
            return Optional.empty();
        }
        String redownloadUrl = owned.get().redownloadUrl();
        JdkBandcampPurchaseClient.DownloadPage page = page(redownloadUrl);
        // The format setting is read now, so the offer keeps the URL of the format chosen at
        // planning time.
        Optional<PurchaseFormat> chosen = pick(page, format.get());
        return chosen.map(f -> new Offer(redownloadUrl, f, page.files().get(f)));
    }

    private JdkBandcampPurchaseClient.DownloadPage page(String redownloadUrl) throws IOException, InterruptedException {
        // A cached page avoids a second request when fetch follows planning; a miss reads the page
        // and stores it.
        Optional<JdkBandcampPurchaseClient.DownloadPage> cached = pages.get(redownloadUrl);
        if (cached.isPresent()) {
            return cached.get();
        }
        JdkBandcampPurchaseClient.DownloadPage page = client.downloadPage(redownloadUrl, cookie.get());
        pages.put(redownloadUrl, page);
        return page;
    }

    /** The wanted format when offered and importable, else the first importable one offered. */
    private static Optional<PurchaseFormat> pick(JdkBandcampPurchaseClient.DownloadPage page, PurchaseFormat wanted) {
        // An unimportable wanted format such as VORBIS is skipped even when offered. The fallback
        // then takes the first importable format in enum order, from MP3_320 to AAC_HI.
        if (wanted != null && wanted.importable() && page.files().containsKey(wanted)) {
            return Optional.of(wanted);
        }
        for (PurchaseFormat candidate : PurchaseFormat.values()) {
            if (candidate.importable() && page.files().containsKey(candidate)) {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }
}
