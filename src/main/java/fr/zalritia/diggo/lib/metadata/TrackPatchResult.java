package fr.zalritia.diggo.lib.metadata;

import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

/// Outcome of a track patch.
///
/// @param updated number of tracks whose audio file was successfully written
/// @param fileOnlyIds tracks whose edit was applied to the file only
/// @param tagFailures tracks whose file could not be written (read-only file, I/O error, ...)
/// @param conflicts field conflicts that refused the batch (empty on success)
/// @param purged how the post-write purge ran, or [AutoPurgeReport#empty] when none was reported
/// @param artworkConflicts tracks skipped because their artwork no longer matches what the request
///                         expected
/// @param ratingSkippedIds tracks whose rating was left untouched
/// @param playlistsAdded playlist entries added across the edited tracks
/// @param playlistsRemoved playlist entries removed across the edited tracks
public record TrackPatchResult(
        int updated,
        List<String> fileOnlyIds,
        List<TrackPatchResult.TagFailure> tagFailures,
        List<TrackPatchResult.Conflict> conflicts,
        AutoPurgeReport purged,
        List<TrackPatchResult.ArtworkConflict> artworkConflicts,
        List<String> ratingSkippedIds,
        int playlistsAdded,
        int playlistsRemoved) {

    /// Convenience constructor with both playlist counters at 0.
    public TrackPatchResult(
            int updated,
            List<String> fileOnlyIds,
            List<TagFailure> tagFailures,
            List<Conflict> conflicts,
            AutoPurgeReport purged,
            List<ArtworkConflict> artworkConflicts,
            List<String> ratingSkippedIds) {
        // Both playlist counters default to 0, which the compact constructor accepts.
        this(updated, fileOnlyIds, tagFailures, conflicts, purged, artworkConflicts, ratingSkippedIds, 0, 0);
    }

    /// Convenience constructor without artwork conflicts or rating skips.
    public TrackPatchResult(
            int updated,
            List<String> fileOnlyIds,
            List<TagFailure> tagFailures,
            List<Conflict> conflicts,
            AutoPurgeReport purged) {
        // Empty lists, not null, so the compact constructor copies nothing here.
        this(updated, fileOnlyIds, tagFailures, conflicts, purged, List.of(), List.of());
    }

    /// Rejects negative counters and defensively copies the lists, turning null ones into empty
    /// lists and a null purge report into [AutoPurgeReport#empty].
    public TrackPatchResult {
        // Counters are checked before the lists are normalised, so a negative count throws even
        // when every list is null.
        if (updated < 0) {
            throw new IllegalArgumentException("updated must not be negative");
        }
        if (playlistsAdded < 0) {
            throw new IllegalArgumentException("playlistsAdded must not be negative");
        }
        if (playlistsRemoved < 0) {
            throw new IllegalArgumentException("playlistsRemoved must not be negative");
        }
        // After this block every list component is non-null and unmodifiable, so callers can call
        // isEmpty() without a null check; List.copyOf also rejects null elements.
        fileOnlyIds = fileOnlyIds == null ? List.of() : List.copyOf(fileOnlyIds);
        tagFailures = tagFailures == null ? List.of() : List.copyOf(tagFailures);
        conflicts = conflicts == null ? List.of() : List.copyOf(conflicts);
        // A null report becomes AutoPurgeReport.empty(), so purged is never null after
        // construction.
        purged = purged == null ? AutoPurgeReport.empty() : purged;
        artworkConflicts = artworkConflicts == null ? List.of() : List.copyOf(artworkConflicts);
        ratingSkippedIds = ratingSkippedIds == null ? List.of() : List.copyOf(ratingSkippedIds);
    }

    /// A track whose edit could not be written, identified by id and on-disk path.
    ///
    /// @param trackId the track the write belonged to
    /// @param path the file that could not be modified
    /// @param message the I/O or tagging error message
    public record TagFailure(String trackId, Path path, String message) {
        public TagFailure {
            Objects.requireNonNull(trackId, "trackId");
        }
    }

    /// A field whose value on a track does not match what was expected.
    ///
    /// @param field the conflicting field
    /// @param trackId the track concerned
    /// @param expected the expected value
    /// @param actual the value actually found
    public record Conflict(MetadataField field, String trackId, String expected, String actual) {
        public Conflict {
            Objects.requireNonNull(field, "field");
            Objects.requireNonNull(trackId, "trackId");
        }
    }

    /// A track whose artwork does not match what the request expected.
    ///
    /// @param trackId the track concerned
    /// @param expected the value the request expected
    /// @param actual the value actually found
    public record ArtworkConflict(String trackId, String expected, String actual) {
        public ArtworkConflict {
            Objects.requireNonNull(trackId, "trackId");
        }
    }

    /// Whether the result carries any conflict: field conflicts ([conflicts]) or artwork
    /// conflicts ([artworkConflicts]).
    public boolean hasConflicts() {
        // Both conflict lists are non-null after construction, so this cannot throw.
        return !conflicts.isEmpty() || !artworkConflicts.isEmpty();
    }

    /// Shorthand for a result carrying only field conflicts.
    public static TrackPatchResult conflicts(List<Conflict> conflicts) {
        // With updated at 0 and no purge report, a batch refused for conflicts never reports
        // partial writes.
        return new TrackPatchResult(0, List.of(), List.of(), conflicts, null);
    }

    /// Shorthand for a completed write without conflicts or purge report.
    public static TrackPatchResult ok(int updated, List<String> fileOnlyIds, List<TagFailure> tagFailures) {
        // The purge report is null here and becomes AutoPurgeReport.empty() in the compact
        // constructor.
        return new TrackPatchResult(updated, fileOnlyIds, tagFailures, List.of(), null);
    }

    /// Shorthand for a completed write with a purge report.
    public static TrackPatchResult ok(
            int updated,
            List<String> fileOnlyIds,
            List<TagFailure> tagFailures,
            AutoPurgeReport purged) {
        return new TrackPatchResult(updated, fileOnlyIds, tagFailures, List.of(), purged);
    }

    /// Shorthand for a result carrying only field and artwork conflicts.
    public static TrackPatchResult conflicts(List<Conflict> conflicts, List<ArtworkConflict> artworkConflicts) {
        return new TrackPatchResult(0, List.of(), List.of(), conflicts, null, artworkConflicts, List.of());
    }

    /// Copy with the given rating-skipped track ids.
    public TrackPatchResult withRatingSkipped(List<String> ids) {
        // Every other component is carried over unchanged; a null ids list becomes an empty list.
        return new TrackPatchResult(
                updated,
                fileOnlyIds,
                tagFailures,
                conflicts,
                purged,
                artworkConflicts,
                ids,
                playlistsAdded,
                playlistsRemoved);
    }

    /// Copy with the given playlist counts.
    public TrackPatchResult withPlaylistCounts(int added, int removed) {
        // Negative counts are rejected by the compact constructor, just as for any new result.
        return new TrackPatchResult(
                updated, fileOnlyIds, tagFailures, conflicts, purged, artworkConflicts, ratingSkippedIds, added, removed);
    }
}
