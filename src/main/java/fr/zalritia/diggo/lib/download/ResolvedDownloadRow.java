/*
 * One playlist row linking origin facts, a resolution state, candidate sources and the chosen
 * item.
 */
package fr.zalritia.diggo.lib.download;

import java.util.List;
import java.util.Objects;

public record ResolvedDownloadRow(
        OriginTrack origin,
        SourceResolution sourceResolution,
        List<SourceCandidate> sourceCandidates,
        DownloadItem sourceItem
) {

    public ResolvedDownloadRow {
        Objects.requireNonNull(sourceResolution, "sourceResolution");
        // Null candidates become an empty list, others an immutable copy.
        sourceCandidates = sourceCandidates == null ? List.of() : List.copyOf(sourceCandidates);
        // Only RESOLVED demands a sourceItem; other states may leave it null.
        if (sourceResolution == SourceResolution.RESOLVED && sourceItem == null) {
            throw new IllegalArgumentException("sourceItem must not be null when sourceResolution is RESOLVED");
        }
    }
}
