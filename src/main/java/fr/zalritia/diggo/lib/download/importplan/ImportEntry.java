package fr.zalritia.diggo.lib.download.importplan;

import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.OriginTrack;
import fr.zalritia.diggo.lib.download.SourceCandidate;
import fr.zalritia.diggo.lib.download.SourceResolution;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.List;

/**
 * One planned track of an {@link ImportPlan}.
 *
 * @param externalId        the source's id for the track
 * @param title             display title
 * @param artist            display artist
 * @param action            the planned decision
 * @param reuseTrackId      the library track reused, for {@link ImportAction#REUSE}
 * @param targetPath        where the audio lands (null when nothing is written)
 * @param suggestedFileName the file name the path was planned from
 * @param warnings          planning warnings shown in the preview
 * @param error             why this entry cannot be applied, or null
 * @param sourceItem        the item to download, null while the source is pending
 * @param enrichment        plan-time metadata, or null
 * @param candidates        library tracks that may be the same recording
 * @param origin            the origin track (e.g. the Spotify row), or null
 * @param sourceResolution  how the source was found
 * @param sourceCandidates  candidate sources awaiting the operator's choice
 */
public record ImportEntry(
        String externalId,
        String title,
        String artist,
        ImportAction action,
        String reuseTrackId,
        Path targetPath,
        String suggestedFileName,
        List<String> warnings,
        String error,
        DownloadItem sourceItem,
        TrackEnrichment enrichment,
        List<Track> candidates,
        OriginTrack origin,
        SourceResolution sourceResolution,
        List<SourceCandidate> sourceCandidates
) {
    /**
     * Only the three list fields are normalized. action, targetPath, sourceItem and the other
     * fields stay exactly as passed, null included. A null element in any list throws here.
     */
    public ImportEntry {
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
        sourceCandidates = sourceCandidates == null ? List.of() : List.copyOf(sourceCandidates);
    }
}
