package fr.zalritia.diggo.provider.bandcamp.collection;

/**
 * The index value: the collection item and the redownload url that makes it
 * downloadable.
 */
public record OwnedItem(CollectionItem item, String redownloadUrl) {
}
