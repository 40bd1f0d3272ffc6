package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.core.ArtistCluster;
import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.GenreDismissalStore;
import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.SimilarArtistGrouper;
import fr.zalritia.diggo.core.SimilarDuplicateGrouper;
import fr.zalritia.diggo.core.tagsync.PendingSync;
import fr.zalritia.diggo.core.tagsync.TagFileIo;
import fr.zalritia.diggo.core.tagsync.TagSyncSnapshot;
import fr.zalritia.diggo.core.tagsync.TagSyncStore;
import fr.zalritia.diggo.lib.genre.GenreMappingResolver;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.metadata.GenreStats;
import fr.zalritia.diggo.lib.metadata.GenreStatsComputer;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.stats.StatsQueryBuilder;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Builds the Cleanup dashboard ({@link CleaningDashboard}) from {@link LibraryStats}, the track
 * list, on-disk facts (root directory + naming template, gathered by
 * {@link CleanupParallelGatherer}) and DB-hygiene counts.
 */
public final class CleaningDashboardService {

    // Pairs of (dashboard key, database table name) for the soft-deleted entity rows.
    private static final List<String[]> SOFT_DELETE_TABLES = List.of(
            new String[] { "artists", "djmdArtist" },
            new String[] { "genres", "djmdGenre" },
            new String[] { "albums", "djmdAlbum" },
            new String[] { "labels", "djmdLabel" },
            new String[] { "keys", "djmdKey" },
            new String[] { "playlists", "djmdPlaylist" },
            new String[] { "mytags", "djmdMyTag" }
    );

    /**
     * Convenience overload with no similarity snapshot and no precomputed facts, so everything is
     * computed on the fly.
     */
    public CleaningDashboard compute(List<Track> tracks,
                                     LibraryStats stats,
                                     Path renameRootDir,
                                     NamingTemplate namingTemplate,
                                     TrackLibrary library,
                                     List<Path> cachedOrphanFilesOrNull) {
        // No pre-built similarity index available.
        return compute(tracks, stats, renameRootDir, namingTemplate, library, cachedOrphanFilesOrNull, null);
    }

    /**
     * Overload without precomputed facts; file facts are gathered inside the main compute call.
     */
    public CleaningDashboard compute(List<Track> tracks,
                                     LibraryStats stats,
                                     Path renameRootDir,
                                     NamingTemplate namingTemplate,
                                     TrackLibrary library,
                                     List<Path> cachedOrphanFilesOrNull,
                                     CleanupSimilarityIndex.Snapshot similarity) {
        return compute(tracks, stats, renameRootDir, namingTemplate, library, cachedOrphanFilesOrNull, similarity, null);
    }

    /**
     * @param similarity pre-built similarity snapshot for this library state; when ready its cached
     * artist clusters, duplicate groups and genre stats are used instead of recomputing.
     * {@code null} = compute on the fly.
     * @param precomputedFacts facts already gathered; {@code null} = gather them now.
     */
    public CleaningDashboard compute(List<Track> tracks,
                                     LibraryStats stats,
                                     Path renameRootDir,
                                     NamingTemplate namingTemplate,
                                     TrackLibrary library,
                                     List<Path> cachedOrphanFilesOrNull,
                                     CleanupSimilarityIndex.Snapshot similarity,
                                     CleanupParallelGatherer.Facts precomputedFacts) {
        // Every percent row uses this track count as its denominator, so an empty list gives rows
        // with total 0.
        int total = tracks.size();
        // File facts come precomputed when available; the DB counts are always read fresh.
        CleanupParallelGatherer.Facts fs = precomputedFacts != null ? precomputedFacts
                : CleanupParallelGatherer.gather(tracks, renameRootDir, namingTemplate,
                cachedOrphanFilesOrNull, CleanupParallelGatherer.Facts.empty()::db);
        // The DB part is replaced even when facts were passed in, so hygiene counts never come
        // from a stale bundle.
        CleanupParallelGatherer.Facts facts = fs.withDb(dbBundle(library));

        // --- METADATA -------------------------------------------------------
        List<CleaningIssue> metadata = new ArrayList<>();
        // A null argument to the query builder asks for tracks where that field is empty.
        metadata.add(CleaningIssue.metadata("No title", stats.tracksNoTitle(), total,
                StatsQueryBuilder.forTitle(null), CleaningActionKind.ENRICH_NO_TITLE));
        metadata.add(CleaningIssue.metadata("No artist", stats.tracksNoArtist(), total,
                StatsQueryBuilder.forArtist(null), CleaningActionKind.ENRICH_NO_ARTIST));
        metadata.add(CleaningIssue.metadata("No genre", stats.tracksNoGenre(), total,
                StatsQueryBuilder.forGenre(null), CleaningActionKind.ENRICH_NO_GENRE));
        // The literal query differs from the stats count, which does not apply the duration
        // filter, so the click-through can list fewer tracks than the row count.
        metadata.add(CleaningIssue.metadata("No BPM", stats.tracksNoBpm(), total,
                // No BPM, excluding tracks with a duration of 0 to 9.
                "bpm:0 -duration:[0 TO 9]", CleaningActionKind.ENRICH_NO_BPM));
        metadata.add(CleaningIssue.metadata("No key", stats.tracksNoKey(), total,
                StatsQueryBuilder.forKey(null), CleaningActionKind.ANALYZE_NO_KEY));
        metadata.add(CleaningIssue.metadata("No rating", stats.tracksNoRating(), total,
                StatsQueryBuilder.forRating(0), CleaningActionKind.NO_RATING));
        metadata.add(CleaningIssue.metadata("No year", stats.tracksNoYear(), total,
                StatsQueryBuilder.forYear(null), CleaningActionKind.ENRICH_NO_YEAR));
        // The artwork count is only known once a scan ran; until then offer the scan.
        if (stats.tracksNoArtwork().isPresent()) {
            // artworkIssue reads the count again; it is present here because of the check above.
            metadata.add(artworkIssue(tracks, stats));
        } else {
            metadata.add(CleaningIssue.pendingScan("No artwork", total, StatsQueryBuilder.forNoArtwork(),
                    CleaningActionKind.SCAN_ARTWORK, "/cleanup/scan/artwork", "Scan library for missing artwork"));
        }

        // --- INCONSISTENCIES ------------------------------------------------
        List<CleaningIssue> inconsistencies = new ArrayList<>();
        inconsistencies.add(CleaningIssue.metadata("Non-Camelot keys", stats.tracksNonCamelotKey(), total,
                StatsQueryBuilder.forNonCamelotKey(), CleaningActionKind.NORMALIZE_KEYS));
        // Calls library.genresWithTrackCounts when the snapshot is not ready, so a null library is
        // only tolerated when a ready snapshot is given.
        inconsistencies.add(inconsistentGenresIssue(similarity, library, tracks));
        // Genre normalize — genre names the mapping resolver would fix.
        inconsistencies.add(genreNormalizationIssue(tracks));
        // Use the cached similarity snapshot when ready; otherwise recompute on the fly.
        if (similarity != null && similarity.ready()) {
            inconsistencies.add(artistsIssue(similarity.artistClusters(), total));
            // Uses the snapshot's own track count as the denominator, which can differ from the
            // current list size.
            inconsistencies.add(duplicatesIssue(similarity.trackCount(), similarity.duplicateGroups()));
        } else {
            inconsistencies.add(artistsIssueFromTracks(tracks, total));
            inconsistencies.add(duplicatesIssue(tracks));
        }
        // Tag-sync rows appear only for libraries that declare TAG_SYNC; a null library skips
        // them.
        if (library != null && library.capabilities().has(LibraryCapability.TAG_SYNC)) {
            inconsistencies.add(tagsOutOfSyncIssue(total));
            // Edits written to files that are still pending in the journal.
            waitingForRekordboxIssue(library::trackById, TagFileIo.id3(), PendingFileEdits.current(), total)
                    .ifPresent(inconsistencies::add);
        }

        // --- FILES & FOLDERS ------------------------------------------------
        List<CleaningIssue> files = new ArrayList<>();
        files.add(CleaningIssue.softDeletedEntity("Missing files", facts.missingFiles(),
                "/cleanup/missing-files", CleaningActionKind.MISSING_FILES_PAGE, null));
        // Low bitrate is counted per track here; the action argument carries the number of
        // low-bitrate tracks not dismissed for Deezer.
        int lowBitrate = 0;
        // Tracks dismissed for Deezer still count toward lowBitrate; only this second count
        // excludes them.
        int lowBitrateEligibleDeezer = 0;
        LowBitrateDeezerDismissalStore deezerDismissals = LowBitrateDeezerDismissalStore.get();
        for (Track t : tracks) {
            if (AudioQuality.of(t).isLow()) {
                lowBitrate++;
                if (!deezerDismissals.isDismissed(t.id())) lowBitrateEligibleDeezer++;
            }
        }
        // Built directly because no factory takes both a linked page and an action argument.
        files.add(new CleaningIssue("Low bitrate", lowBitrate, total, null, false, false, true,
                "/cleanup/low-bitrate", CleaningActionKind.LOW_BITRATE_PAGE,
                Integer.toString(lowBitrateEligibleDeezer), null, null));
        // No rename rows at all when the gatherer produced no counts, rather than zero rows.
        if (facts.renameCounts() != null) {
            RenameCleanupAnalyzer.Counts renameCounts = facts.renameCounts();
            files.add(CleaningIssue.metadataLinked("Rename blocked", renameCounts.renameBlocked(), total, null,
                    "/cleanup/rename-blocked", CleaningActionKind.ENRICH_RENAME_BLOCKED));
            files.add(CleaningIssue.metadataLinked("Needs rename", renameCounts.needsRename(), total, null,
                    "/cleanup/needs-rename", CleaningActionKind.RENAME));
            // Tracks whose path is not under the configured rename root.
            files.add(CleaningIssue.metadataLinked("Outside root", renameCounts.outsideRoot(), total, null,
                    "/cleanup/outside-root", CleaningActionKind.RENAME));
        }
        // Folder scans only make sense when the rename root is a real directory, so both rows are
        // dropped otherwise.
        if (facts.rootIsDirectory()) {
            files.add(CleaningIssue.noPercentLinked("Empty folders", facts.emptyFolders(),
                    "/cleanup/empty-folders", CleaningActionKind.DELETE_EMPTY_FOLDERS));
            files.add(CleaningIssue.noPercentLinked("Orphan files", facts.orphanFiles().size(),
                    "/cleanup/orphan-files", CleaningActionKind.ORPHAN_FILES_PAGE));
        }

        // --- DATABASE HYGIENE -----------------------------------------------
        List<CleaningIssue> hygiene = new ArrayList<>();
        hygiene.add(CleaningIssue.noPercentLinked("Empty playlists", facts.db().emptyPlaylists(),
                "/cleanup/empty-playlists", CleaningActionKind.DELETE_EMPTY_PLAYLISTS));
        hygiene.add(CleaningIssue.noPercentLinked("Orphan artists", facts.db().orphanArtists(),
                "/cleanup/orphan-artists", CleaningActionKind.DELETE_ORPHAN_ARTISTS));
        hygiene.add(CleaningIssue.softDeletedEntity("Soft-deleted tracks", facts.db().deletedTracks(),
                "/cleanup/deleted-tracks", CleaningActionKind.DELETED_TRACKS_PAGE, null));
        // Indexes line up with SOFT_DELETE_TABLES because dbBundle fills the list in that order; a
        // shorter list reads the missing entries as 0.
        List<Integer> softCounts = facts.db().softDeletedCounts();
        for (int i = 0; i < SOFT_DELETE_TABLES.size(); i++) {
            String key = SOFT_DELETE_TABLES.get(i)[0];
            int count = i < softCounts.size() ? softCounts.get(i) : 0;
            hygiene.add(CleaningIssue.softDeletedEntity(
                    "Soft-deleted " + key,
                    count,
                    "/cleanup/soft-deleted/" + key, CleaningActionKind.SOFT_DELETED_ENTITY, key));
        }

        // Section order is the display order, and CleanupAdvice scans issues in this order when
        // breaking ties.
        return new CleaningDashboard(List.of(
                new CleaningDashboard.Section("Metadata", metadata),
                new CleaningDashboard.Section("Inconsistencies", inconsistencies),
                new CleaningDashboard.Section("Files & folders", files),
                new CleaningDashboard.Section("Database hygiene", hygiene)));
    }

    /**
     * Percent is taken against the given track list; an absent stat reads as 0.
     */
    public CleaningIssue artworkIssue(List<Track> tracks, LibraryStats stats) {
        int noArtwork = stats.tracksNoArtwork().orElse(0);
        return CleaningIssue.metadata("No artwork", noArtwork, tracks.size(),
                StatsQueryBuilder.forNoArtwork(), CleaningActionKind.ENRICH_NO_ARTWORK);
    }

    /**
     * "Tags out of sync" row from the last tag-sync snapshot, ignoring fields that still have a
     * pending file edit. Without a snapshot the row is pending and offers a tag scan.
     */
    public CleaningIssue tagsOutOfSyncIssue(int total) {
        // Fields with a pending edit are expected to differ until the edit is picked up.
        PendingFileEdits waiting = PendingFileEdits.current();
        // Removes every (track, field) pair that has a pending edit on the same field, so those
        // fields do not count as out of sync.
        Optional<TagSyncSnapshot> snapshot = TagSyncStore.get().snapshot()
                .map(snap -> snap.without(
                        (id, field) -> waiting.of(id).stream().anyMatch(e -> e.field() == field)));
        // No snapshot means no tag scan has run yet: the row is marked count-pending, no percent,
        // and offers SCAN_TAGS.
        if (snapshot.isEmpty()) {
            return new CleaningIssue("Tags out of sync", 0, total, null, true, true,
                    false, null, CleaningActionKind.SCAN_TAGS, null, null, null);
        }
        return CleaningIssue.metadataLinked("Tags out of sync", snapshot.get().outOfSyncCount(), total, null,
                "/cleanup/tags-out-of-sync", CleaningActionKind.TAGS_OUT_OF_SYNC);
    }

    /**
     * Read-only reconciliation of the pending file-edit journal: counts tracks whose edits are still
     * pending. Empty when nothing is pending.
     */
    public Optional<CleaningIssue> waitingForRekordboxIssue(
            Function<String, Optional<Track>> tracks, TagFileIo io, PendingFileEdits journal, int total) {
        // Skips building the reconciler when the journal holds no tracks.
        if (journal.trackCount() == 0) return Optional.empty();
        // Reconcile only reads here; the apply callback throws so any attempt to write decisions
        // fails loudly.
        PendingSync.Summary summary = new PendingSync(journal, tracks, io,
                (id, decisions) -> { throw new UnsupportedOperationException("read only"); }).reconcile();
        if (summary.tracks() == 0) return Optional.empty();
        return Optional.of(CleaningIssue.metadataLinked("Waiting for Rekordbox", summary.tracks(), total, null,
                "/cleanup/tags-out-of-sync", CleaningActionKind.PENDING_FILE_EDITS));
    }

    /**
     * Duplicates row: count = tracks in duplicate groups, label = "(N groups)". Groups come from
     * {@link SimilarDuplicateGrouper}.
     */
    public CleaningIssue duplicatesIssue(List<Track> tracks) {
        // Denominator is the full track list, not only the grouped tracks.
        return duplicatesIssue(tracks.size(), SimilarDuplicateGrouper.findGroups(tracks));
    }

    /** Same row from pre-computed groups. */
    public CleaningIssue duplicatesIssue(int totalTracks, List<List<Track>> groups) {
        // Counts every track in every group, e.g. groups of 3 and 2 give 5 with the label
        // "Duplicates (2 groups)".
        int duplicatedTracks = groups.stream().mapToInt(List::size).sum();
        String label = duplicatedTracks > 0 ? "Duplicates (" + groups.size() + " groups)" : "Duplicates";
        return CleaningIssue.metadata(label, duplicatedTracks, totalTracks,
                null, CleaningActionKind.MERGE_DUPLICATES);
    }

    /**
     * "Genres to normalize": tracks whose genre name {@link GenreMappingResolver} says needs a fix.
     * Tracks without a genre name are not counted here. Linked to /cleanup/genre-normalize.
     */
    public CleaningIssue genreNormalizationIssue(List<Track> tracks) {
        GenreMappingResolver resolver = GenreMappingStore.get().resolver();
        int needFix = 0;
        for (Track track : tracks) {
            // Tracks with no genre or an unnamed genre are skipped rather than passed to the
            // resolver.
            if (track.genre() != null && track.genre().name() != null
                    && resolver.needsFix(track.genre().name())) {
                needFix++;
            }
        }
        return CleaningIssue.metadataLinked("Genres to normalize", needFix, tracks.size(),
                null, "/cleanup/genre-normalize", CleaningActionKind.NORMALIZE_GENRES);
    }

    /** "Inconsistent artists": sum of the tracks in the given artist clusters. */
    static CleaningIssue artistsIssue(List<ArtistCluster> clusters, int totalTracks) {
        // Sums tracks across clusters, so a track listed in two clusters is counted twice.
        int affected = clusters.stream().mapToInt(ArtistCluster::totalTracks).sum();
        return CleaningIssue.metadataLinked("Inconsistent artists", affected, totalTracks,
                null,
                "/cleanup/artists", CleaningActionKind.FIX_ARTISTS);
    }

    /** Fallback: cluster the distinct artists (with their track counts) on the fly. */
    private static CleaningIssue artistsIssueFromTracks(List<Track> tracks, int totalTracks) {
        // Insertion-ordered maps keep the grouper's input in first-seen track order.
        Map<String, Artist> artists = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        if (tracks != null) {
            for (Track track : tracks) {
                // Tracks without an artist id cannot be grouped and are left out of the count.
                if (track.artist() == null || track.artist().id() == null) continue;
                // The first Artist object seen for an id is the one kept.
                artists.putIfAbsent(track.artist().id(), track.artist());
                counts.merge(track.artist().id(), 1, Integer::sum);
            }
        }
        return artistsIssue(SimilarArtistGrouper.findGroups(List.copyOf(artists.values()), counts), totalTracks);
    }

    /**
     * "Inconsistent genres": prefer the cached snapshot's genre stats; compute them from the
     * library when the snapshot is missing or not ready.
     */
    static CleaningIssue inconsistentGenresIssue(CleanupSimilarityIndex.Snapshot similarity,
                                                 TrackLibrary library, List<Track> tracks) {
        GenreStats stats;
        if (similarity != null && similarity.ready()) {
            stats = similarity.genreStats();
        } else {
            stats = new GenreStatsComputer().compute(library.genresWithTrackCounts(tracks),
                    GenreDismissalStore.get());
        }
        // Plain number (no percent).
        return CleaningIssue.noPercent("Inconsistent genres", stats.cleanupIssueCount(),
                CleaningActionKind.MANAGE_GENRES);
    }

    /**
     * DB-hygiene counts read from the library: orphan artists, empty playlists, soft-deleted tracks
     * and one soft-deleted count per {@link #SOFT_DELETE_TABLES} entry. A failing count reads as 0.
     */
    public CleanupParallelGatherer.DbBundle dbBundle(TrackLibrary library) {
        int orphanArtists = countOrphanArtists(library);
        int emptyPlaylists = countEmptyPlaylists(library);
        int deletedTracks = countDeletedTracks(library);
        List<Integer> softDeleted = new ArrayList<>(SOFT_DELETE_TABLES.size());
        for (String[] pair : SOFT_DELETE_TABLES) {
            softDeleted.add(countSoftDeletedEntity(library, pair[1]));
        }
        // The first field is always 0 here; only the counts after it come from the library.
        return new CleanupParallelGatherer.DbBundle(0, orphanArtists, emptyPlaylists,
                deletedTracks, List.copyOf(softDeleted));
    }

    private static int countOrphanArtists(TrackLibrary library) {
        try {
            // Any exception is turned into 0 so one failing query does not break the whole
            // dashboard.
            return library.countOrphanArtists();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int countEmptyPlaylists(TrackLibrary library) {
        try {
            return library.emptyPlaylists().size();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int countDeletedTracks(TrackLibrary library) {
        try {
            return library.countDeletedTracks();
        } catch (Exception e) {
            return 0;
        }
    }

    private static int countSoftDeletedEntity(TrackLibrary library, String tableName) {
        try {
            return library.countSoftDeleted(tableName);
        } catch (Exception e) {
            return 0;
        }
    }
}
