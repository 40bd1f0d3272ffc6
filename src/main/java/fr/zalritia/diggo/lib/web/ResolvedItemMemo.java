package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.download.DownloadItem;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memo of resolved items per URL, keeping the full {@link Optional} result (including "resolved to nothing").
 */
final class ResolvedItemMemo {
    /**
     * Values are Optional so an empty result can be stored; ConcurrentHashMap rejects null values,
     * and an empty Optional marks "resolved to nothing" as distinct from "never looked up".
     */
    private final Map<String, Optional<DownloadItem>> itemsByUrl = new ConcurrentHashMap<>();

    void remember(String url, DownloadItem item) {
        itemsByUrl.put(url, Optional.ofNullable(item));
    }

    /** Cached resolution, if that URL was remembered. */
    java.util.Optional<java.util.Optional<DownloadItem>> lookup(String url) {
        // Outer empty means the URL was never remembered; inner empty means it was remembered as
        // resolving to no item.
        return java.util.Optional.ofNullable(itemsByUrl.get(url));
    }
}
