/*
 * Picks the member to keep on disk: the highest positive bit rate, then the larger fileSizeBytes
 * value, then the greatest id. An empty list throws NoSuchElementException.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;

import java.util.Comparator;
import java.util.List;

/**
 * Chooses the surviving member on disk (placement) before a merge plan exists.
 */
public final class DuplicateMergePlacement {

    private DuplicateMergePlacement() {}

    public static String bestKeeperId(List<Track> members) {
        // Non-positive bit rates rank as -1, below every known rate.
        return members.stream()
                .max(Comparator.<Track>comparingInt(t -> t.bitRate() > 0 ? t.bitRate() : -1)
                        .thenComparingLong(SimilarTrackFinder::fileSizeBytes)
                        .thenComparing(Track::id))
                .map(Track::id)
                .orElseThrow();
    }
}
