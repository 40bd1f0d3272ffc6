package fr.zalritia.diggo.lib.exchange;

import java.util.List;

/** Result of analyzing a bundle against the library. */
public record BundleAnalysis(
    BundleManifest manifest,
    List<AnalyzedTrack> tracks
) {
    /**
     * Keeps the original order of tracks; returns an empty list when no track has that status.
     */
    public List<AnalyzedTrack> byStatus(BundleTrackStatus status) {
        return tracks.stream().filter(t -> t.status() == status).toList();
    }
}
