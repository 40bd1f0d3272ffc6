package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.provider.bandcamp.collection.BandcampAuthException;
import fr.zalritia.diggo.provider.bandcamp.purchase.PurchaseFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Access to the user's already-paid Bandcamp versions of tracks: locating the paid copy, choosing a
 * format, and downloading one ready file.
 */
public interface BandcampPurchases {

    /**
     * One already-paid download.
     *
     * @param redownloadUrl the URL the purchase can be downloaded again from
     * @param format the format of the download, {@code null} when unknown
     * @param fileUrl the direct file URL, {@code null} when not yet resolved
     */
    record Offer(String redownloadUrl, PurchaseFormat format, String fileUrl) {}

    /** Looks up the already-paid download for a track, if any. */
    Optional<Offer> offerFor(String canonicalTrackUrl);

    /**
     * The format {@link #fetch(Offer, Path)} will download. {@code Optional.empty()} means there is
     * no offer or its format is still unknown.
     */
    default Optional<PurchaseFormat> plannedFormat(String canonicalTrackUrl) {
        // An offer whose format is null maps to empty, so empty covers both "no offer" and "format
        // not yet known".
        return offerFor(canonicalTrackUrl).map(Offer::format);
    }

    /** Whether this track is already known to be owned, from cached data only. */
    default boolean isOwnedCached(String canonicalTrackUrl) {
        // Defaults to false so implementations without a cache never claim ownership from stale
        // data.
        return false;
    }

    /**
     * Like {@link #plannedFormat}, but an authentication failure surfaces as
     * {@link BandcampAuthException} instead of an empty result.
     */
    default Optional<PurchaseFormat> plannedFormatStrict(String canonicalTrackUrl) throws BandcampAuthException {
        // Same result as the lenient form unless an implementation overrides it to throw.
        return plannedFormat(canonicalTrackUrl);
    }

    /** Prepares the owned-purchases index ahead of lookups. Does nothing by default. */
    default void warmIndex() throws IOException, InterruptedException {}

    /** Downloads this purchase and returns the single ready audio file. */
    Path fetch(Offer offer, Path targetDirectory) throws IOException;

    /** A provider with no purchases: every lookup is empty. */
    static BandcampPurchases none() {
        // Null-object implementation: lookups find nothing, and fetch always fails because no
        // offer can legitimately reach it.
        return new BandcampPurchases() {
            @Override
            public Optional<Offer> offerFor(String canonicalTrackUrl) {
                return Optional.empty();
            }

            @Override
            public boolean isOwnedCached(String canonicalTrackUrl) {
                return false;
            }

            @Override
            public Path fetch(Offer offer, Path targetDirectory) throws IOException {
                throw new IOException("No Bandcamp purchases are available");
            }
        };
    }
}
