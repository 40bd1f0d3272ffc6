package fr.zalritia.diggo.provider.bandcamp.collection;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One page of {@code collection_items}, newest first: the items, a flag saying
 * whether more pages follow, and a cursor token to ask for the next one.
 *
 * <p>The redownload urls ride alongside the items keyed by sale key.
 *
 * @param items the page's items in collection order (newest first)
 * @param moreAvailable whether another page exists after this one
 * @param lastToken the cursor to ask for the next page, null when the page
 *        carried none (treated as the end)
 * @param redownloadUrls sale key to the redownload url
 */
public record CollectionPage(List<CollectionItem> items, boolean moreAvailable, String lastToken, Map<String, String> redownloadUrls) {

    /**
     * The redownload url of one item, absent when the page carries none for it.
     */
    public Optional<String> redownloadUrl(CollectionItem item) {
        // A null item or key answers empty rather than throwing.
        if (item == null || item.key() == null) {
            return Optional.empty();
        }
        // An item absent from the redownload map is listed but not downloadable.
        return Optional.ofNullable(redownloadUrls.get(item.key()));
    }
}
