package fr.zalritia.diggo.lib.library;

import java.nio.file.Path;
import java.util.List;

/**
 * Shared rules for merging a provider's primary location with additional roots.
 */
public final class LibraryRoots {

    private LibraryRoots() {
    }

    /**
     * Drops entries in {@code extras} that equal {@code primary} (after absolute normalization).
     */
    public static List<Path> stripPrimary(Path primary, List<Path> extras) {
        if (extras == null || extras.isEmpty()) {
            return List.of();
        }
        // With no primary nothing is removed, but the result is still a copy of the list.
        if (primary == null) {
            return List.copyOf(extras);
        }
        Path primaryNorm = primary.toAbsolutePath().normalize();
        // Only comparisons are normalized; kept entries come back in their original form and
        // order.
        return extras.stream()
                .filter(p -> !p.toAbsolutePath().normalize().equals(primaryNorm))
                .toList();
    }
}
