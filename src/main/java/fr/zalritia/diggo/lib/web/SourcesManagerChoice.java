package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.onboarding.ShopCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Pure derivation of a source order after an add or a removal.
 *
 * <p>A source may be <b>added</b> only when its canonical id has a catalogue; {@link #added} returns no
 * order otherwise. The id is canonicalised first, so an alias never dodges that check. Removal needs no
 * check since it can only shrink the order. Both operations return the whole, canonicalised and
 * deduplicated list.
 */
final class SourcesManagerChoice {

    private SourcesManagerChoice() {
    }

    /**
     * The new order with {@code sourceId} (canonicalised) appended, or empty when that id has no
     * catalogue.
     */
    static Optional<List<String>> added(ShopCatalog shops, List<String> currentOrder, String sourceId) {
        String canonical = ShopCatalog.canonicalId(sourceId);
        // The check runs on the canonical id, so an alias of a catalogued store is accepted under
        // its canonical form.
        if (!shops.hasCatalog(canonical)) {
            return Optional.empty();
        }
        List<String> order = canonicalised(currentOrder);
        // An id already present keeps its position; adding never reorders.
        if (!order.contains(canonical)) {
            order.add(canonical);
        }
        return Optional.of(List.copyOf(order));
    }

    /** The new order with {@code sourceId} (canonicalised) dropped; absent id — a no-op. */
    static List<String> removed(List<String> currentOrder, String sourceId) {
        String canonical = ShopCatalog.canonicalId(sourceId);
        List<String> order = canonicalised(currentOrder);
        // The list holds no duplicates, so removing the first match drops the id entirely.
        order.remove(canonical);
        return List.copyOf(order);
    }

    /** The current order, canonicalised and deduplicated. */
    private static List<String> canonicalised(List<String> currentOrder) {
        List<String> order = new ArrayList<>();
        if (currentOrder == null) {
            return order;
        }
        for (String id : currentOrder) {
            String canonical = ShopCatalog.canonicalId(id);
            // Aliases that canonicalise to the same id collapse to the first position.
            if (!order.contains(canonical)) {
                order.add(canonical);
            }
        }
        return order;
    }
}
