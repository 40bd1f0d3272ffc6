package fr.zalritia.diggo.core;

/**
 * Read-only view of dismissed duplicate pairs.
 */
public interface DuplicateDismissalView {

    /**
     * This should hold for the pair in either order, because the store keys pairs through
     * DuplicatePairKey.of.
     */
    boolean isDismissed(String trackId1, String trackId2);
}
