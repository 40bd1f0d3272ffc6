package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeBundleInbox;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Shared wiring for soirée bundles: where the inbox state and the received
 * folder live, how often the inbox is polled, and how one arrival becomes a
 * background toast.
 */
final class SoireeBundles {

    /** System property overriding the file remembering the processed bundles. */
    static final String STATE_PROPERTY = "diggo.soireeBundles.stateFile";

    /** System property overriding the received folder. */
    static final String RECEIVED_PROPERTY = "diggo.soireeBundles.receivedDir";

    /** System property overriding the interval between two scans, in milliseconds. */
    static final String POLL_PROPERTY = "diggo.soireeBundles.pollMillis";

    /** Default interval between two scans of the inbox. */
    static final long DEFAULT_POLL_MILLIS = 20_000L;

    /**
     * Holds only static configuration helpers, so it is never instantiated.
     */
    private SoireeBundles() {}

    /** Where the processed-bundle state is persisted. */
    static Path stateFile() {
        String override = System.getProperty(STATE_PROPERTY);
        // A blank or whitespace-only property counts as unset; a set value is stripped of
        // surrounding spaces before becoming a path.
        if (override != null && !override.isBlank()) {
            return Path.of(override.strip());
        }
        return DiggoPaths.configDir().resolve("soiree-bundles.json");
    }

    /** The received folder, falling back to the default under the documents folder. */
    static Path receivedDir() {
        String override = System.getProperty(RECEIVED_PROPERTY);
        if (override != null && !override.isBlank()) {
            return Path.of(override.strip());
        }
        return DiggoPaths.documentsDiggoDir().resolve("Received");
    }

    /** The configured poll interval, read from the system property on every call. */
    static long pollMillis() {
        // A missing or non-numeric property yields the default of 20000 ms, so a typo silently
        // falls back rather than failing.
        return Long.getLong(POLL_PROPERTY, DEFAULT_POLL_MILLIS);
    }

    /** Queues one background toast per freshly arrived bundle. */
    static void announce(List<SoireeBundleInbox.Entry> arrivals, PlaylistTree tree) {
        for (SoireeBundleInbox.Entry arrival : arrivals) {
            BackgroundToastQueue.offer(toast(arrival, tree));
        }
    }

    /**
     * Builds the toast payload as an ordered map, so the keys keep their insertion order when
     * serialized.
     */
    static Map<String, Object> toast(SoireeBundleInbox.Entry arrival, PlaylistTree tree) {
        // Links to the soirée of the same name when one exists, otherwise to the list.
        Optional<Soiree> ours = SoireeCatalog.findByName(tree, arrival.label());
        // The lookup is by the bundle's label against the current tree, so a soirée renamed after
        // the bundle was made no longer matches and the toast points to the list.
        String context = ours.map(raw -> SoireesView.soireeHref(raw.id())).orElse("/soirees");
        Map<String, Object> toast = new LinkedHashMap<>();
        toast.put("type", "soiree_bundle");
        toast.put("message", Messages.t("soirees.receive.arrived", arrival.label()));
        toast.put("tone", "info");
        // Sticky, so the arrival stays visible until the user acts on it.
        toast.put("sticky", true);
        // Opens the receive preview for this bundle.
        toast.put("href", context + "?receive=" + SoireeSharingView.encode(arrival.fileName()));
        toast.put("actionLabel", Messages.t("soirees.receive.see"));
        return toast;
    }
}
