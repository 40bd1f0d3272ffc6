/*
 * Reads a bundle ZIP's manifest.json and sorts each bundle track against the library as NEW,
 * EXACT, REPAIR or FUZZY. It also adds a REMOVAL entry for each bundle removal that matches a
 * track in the target playlist. applyImport then takes that analysis plus the user's resolutions
 * and writes through a WriteSession's connection: it copies audio out of the ZIP into the exchange
 * directory, inserts or updates djmdContent and djmdCue rows, and adds or removes playlist
 * entries. analyze must run first. applyImport reopens the ZIP by path and trusts the analysis to
 * describe that same file.
 */
package fr.zalritia.diggo.library.rekordbox.exchange;

import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleAnalysis;
import fr.zalritia.diggo.lib.exchange.BundleCue;
import fr.zalritia.diggo.lib.exchange.BundleManifest;
import fr.zalritia.diggo.lib.exchange.BundleRemoval;
import fr.zalritia.diggo.lib.exchange.BundleResolution;
import fr.zalritia.diggo.lib.exchange.BundleTrack;
import fr.zalritia.diggo.lib.exchange.BundleTrackMetadata;
import fr.zalritia.diggo.lib.exchange.BundleTrackStatus;
import fr.zalritia.diggo.lib.exchange.CueResolution;
import fr.zalritia.diggo.lib.exchange.ImportResult;
import fr.zalritia.diggo.lib.exchange.MetadataSide;
import fr.zalritia.diggo.lib.exchange.TitleMatcher;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter;
import fr.zalritia.diggo.library.rekordbox.write.RbLocalUsn;
import fr.zalritia.diggo.library.rekordbox.write.RekordboxContentInserter;
import fr.zalritia.diggo.library.rekordbox.write.SoftDeleteSql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Analyzes a diggo bundle ZIP and applies import operations into Rekordbox.
 * Analysis is read-only; application requires a {@link WriteSession}.
 */
public final class RekordboxBundleImporter {

    /**
     * Holds only static methods, so it is never instantiated.
     */
    private RekordboxBundleImporter() {}

    /**
     * Analyzes the bundle ZIP against the current library state.
     *
     * @param bundleZip         path to the .zip exchange bundle
     * @param libraryTracks     current library tracks
     * @param targetPlaylistId  target playlist ID, or null
     * @param playlistTracks    tracks already in the target playlist (for removal matching)
     * @return BundleAnalysis with each track classified
     */
    public static BundleAnalysis analyze(
            Path bundleZip,
            List<Track> libraryTracks,
            String targetPlaylistId,
            List<Track> playlistTracks) throws Exception {

        // Only manifest.json is read during analysis; audio entries stay in the ZIP until
        // applyImport opens it again.
        BundleManifest manifest;
        try (ZipFile zip = new ZipFile(bundleZip.toFile())) {
            ZipEntry entry = zip.getEntry("manifest.json");
            String json = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            manifest = BundleManifest.fromJson(json);
        }

        // Keeps manifest order, with one AnalyzedTrack per bundle track, ahead of any removal
        // entries.
        List<AnalyzedTrack> analyzed = new ArrayList<>();
        for (BundleTrack bt : manifest.tracks()) {
            AnalyzedTrack at = classifyTrack(bt, libraryTracks);
            analyzed.add(at);
        }

        // A removal yields an entry only when some track in playlistTracks matches its title and
        // artist; removals with no match are dropped without a warning. The synthetic BundleTrack
        // has id "removal-" plus the hash, no audio, no cues and zeroed numbers, so it fits the
        // same AnalyzedTrack shape as real tracks.
        for (BundleRemoval removal : manifest.removals()) {
            Track match = findByTitleArtist(playlistTracks, removal.title(), removal.artist());
            if (match != null) {
                BundleTrackMetadata meta = new BundleTrackMetadata(
                    removal.title(), removal.artist(), null, 0, null, 0, null, 0);
                BundleTrack synth = new BundleTrack(
                    "removal-" + removal.sha256(), removal.sha256(), null, meta, List.of());
                analyzed.add(new AnalyzedTrack(synth, BundleTrackStatus.REMOVAL, match));
            }
        }

        return new BundleAnalysis(manifest, analyzed);
    }

    /**
     * Candidates must match on title through TitleMatcher, on artist, and on length within 2
     * seconds of the bundle duration. For a 215 s bundle track, 213 s and 217 s pass but 212 s
     * fails. The status is then chosen in priority order. EXACT applies if any candidate's
     * existing file hashes to the bundle sha256. Otherwise REPAIR applies if any candidate has no
     * file on disk. Otherwise FUZZY applies, against the first candidate in library order.
     */
    private static AnalyzedTrack classifyTrack(BundleTrack bt, List<Track> libraryTracks) throws IOException {
        BundleTrackMetadata meta = bt.metadata();

        int bundleDurationSecs = meta.durationSeconds();
        List<Track> candidates = libraryTracks.stream()
            .filter(t -> TitleMatcher.matches(t.title(), meta.title()))
            .filter(t -> artistsMatch(t, meta.artist()))
            .filter(t -> Math.abs(t.length().toSeconds() - bundleDurationSecs) <= 2)
            .toList();

        if (candidates.isEmpty()) {
            return new AnalyzedTrack(bt, BundleTrackStatus.NEW, null);
        }

        // Candidates are hashed one by one until the first match, so every existing candidate file
        // may be read in full before REPAIR or FUZZY is reached.
        for (Track candidate : candidates) {
            if (candidate.filePath() != null && Files.exists(candidate.filePath())) {
                String fileSha256 = sha256(candidate.filePath());
                if (fileSha256.equals(bt.sha256())) {
                    return new AnalyzedTrack(bt, BundleTrackStatus.EXACT, candidate);
                }
            }
        }

        // REPAIR is reached only when no file hashed to the bundle value; it takes the first
        // candidate whose path is null or no longer exists.
        Track missingFile = candidates.stream()
            .filter(t -> t.filePath() == null || !Files.exists(t.filePath()))
            .findFirst()
            .orElse(null);

        if (missingFile != null) {
            return new AnalyzedTrack(bt, BundleTrackStatus.REPAIR, missingFile);
        }

        return new AnalyzedTrack(bt, BundleTrackStatus.FUZZY, candidates.get(0));
    }

    /**
     * A null bundle artist matches only library tracks with no artist. Otherwise names are
     * compared trimmed and case-insensitively, so " Daft Punk" matches "daft punk".
     */
    private static boolean artistsMatch(Track t, String bundleArtist) {
        if (bundleArtist == null) {
            return t.artist() == null;
        }
        if (t.artist() == null) {
            return false;
        }
        return t.artist().name().trim().equalsIgnoreCase(bundleArtist.trim());
    }

    /**
     * Unlike classifyTrack, this match checks neither duration nor hash, and returns the first hit
     * in list order.
     */
    private static Track findByTitleArtist(List<Track> tracks, String title, String artist) {
        return tracks.stream()
            .filter(t -> TitleMatcher.matches(t.title(), title) && artistsMatch(t, artist))
            .findFirst()
            .orElse(null);
    }

    /**
     * Loads the whole file into memory, then writes each byte as two lowercase hex digits
     * (negative bytes print unsigned, e.g. -1 gives "ff"), for 64 characters. classifyTrack
     * compares this with equals, so only a manifest hash in the same lowercase form can give
     * EXACT.
     */
    static String sha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(Files.readAllBytes(file));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this branch only wraps the
            // checked exception.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    /**
     * Applies import operations in the provided write session.
     * The session is neither committed nor rolled back here.
     */
    public static ImportResult applyImport(
            BundleAnalysis analysis,
            List<BundleResolution> resolutions,
            String targetPlaylistId,
            String targetPlaylistName,
            WriteSession session,
            Path bundleZip,
            Path exchangeDir) throws Exception {

        // Every write in this import uses the session's connection; committing or rolling back is
        // left to the caller.
        Connection conn = session.connection();

        // Keyed by bundle track id. Collectors.toMap throws IllegalStateException if two
        // resolutions share an id.
        Map<String, BundleResolution> resolutionMap = resolutions.stream()
            .collect(Collectors.toMap(BundleResolution::bundleTrackId, r -> r));

        // With no target id, a playlist is created before any track is handled. It takes the
        // explicit name if given, otherwise the manifest's playlist name.
        String playlistId = targetPlaylistId;
        if (playlistId == null) {
            playlistId = PlaylistWriter.createPlaylist(conn, targetPlaylistName != null
                ? targetPlaylistName : analysis.manifest().playlistName());
        }
        final String finalPlaylistId = playlistId;

        int added = 0, merged = 0, repaired = 0, removed = 0, unchanged = 0, addedToPlaylist = 0;
        List<String> warnings = new ArrayList<>();
        // One local timestamp in "yyyy-MM-dd HH:mm:ss" form is shared by every row this import
        // writes.
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));

        // Phases run in a fixed order: EXACT, NEW, REPAIR, FUZZY, then REMOVAL. Each phase reads
        // audio from the ZIP it opened again here.
        try (ZipFile zip = new ZipFile(bundleZip.toFile())) {
            for (AnalyzedTrack at : analysis.byStatus(BundleTrackStatus.EXACT)) {
                // EXACT tracks only gain playlist membership. A false result from
                // addTrackToPlaylist is counted as unchanged, not as added.
                if (PlaylistWriter.addTrackToPlaylist(conn, at.libraryMatch().id(), finalPlaylistId)) {
                    addedToPlaylist++;
                } else {
                    unchanged++;
                }
            }

            // The target path is computed before the audio is checked. An IllegalArgumentException
            // from requireInside therefore aborts the whole import, even for a track that has no
            // audio.
            for (AnalyzedTrack at : analysis.byStatus(BundleTrackStatus.NEW)) {
                BundleTrack bt = at.bundleTrack();
                BundleTrackMetadata meta = bt.metadata();
                Path importPath = resolveImportPath(exchangeDir, bt, meta);

                if (bt.audioFile() != null) {
                    ZipEntry zipEntry = zip.getEntry(bt.audioFile());
                    if (zipEntry != null) {
                        // Parent folders are nested per track id, genre and artist, so they are
                        // created first. REPLACE_EXISTING overwrites a file left by an earlier
                        // import of the same bundle.
                        Files.createDirectories(importPath.getParent());
                        try (InputStream in = zip.getInputStream(zipEntry)) {
                            Files.copy(in, importPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else {
                        warnings.add("Missing audio entry in ZIP: " + bt.audioFile());
                        importPath = null;
                    }
                } else {
                    importPath = null;
                    warnings.add("No audio for track: " + meta.title());
                }

                // The content row is inserted even when no audio was copied; in that case
                // importPath is null and a warning has already been recorded.
                String newId = insertTrack(conn, bt, meta, importPath, now);
                insertCues(conn, newId, bt.cues(), now);
                // The result is ignored here, so added counts every NEW track whether or not the
                // playlist insert happened.
                PlaylistWriter.addTrackToPlaylist(conn, newId, finalPlaylistId);
                added++;
            }

            // REPAIR keeps the existing content row and its cues and only points it at a freshly
            // copied file. Unlike NEW, a track with no audio file adds no warning. It is still
            // counted as repaired and added to the playlist.
            for (AnalyzedTrack at : analysis.byStatus(BundleTrackStatus.REPAIR)) {
                BundleTrack bt = at.bundleTrack();
                Path importPath = resolveImportPath(exchangeDir, bt, bt.metadata());

                if (bt.audioFile() != null) {
                    ZipEntry zipEntry = zip.getEntry(bt.audioFile());
                    if (zipEntry != null) {
                        Files.createDirectories(importPath.getParent());
                        try (InputStream in = zip.getInputStream(zipEntry)) {
                            Files.copy(in, importPath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else {
                        warnings.add("Missing audio entry in ZIP: " + bt.audioFile());
                        importPath = null;
                    }
                } else {
                    importPath = null;
                }

                // The stored path changes only when audio was actually copied; otherwise the old
                // path stays as it was.
                if (importPath != null) {
                    updateFolderPath(conn, at.libraryMatch().id(), importPath, now);
                }
                PlaylistWriter.addTrackToPlaylist(conn, at.libraryMatch().id(), finalPlaylistId);
                repaired++;
            }

            // Without a resolution for its id, a FUZZY track only gains playlist membership; its
            // metadata and cues stay unchanged.
            for (AnalyzedTrack at : analysis.byStatus(BundleTrackStatus.FUZZY)) {
                BundleTrack bt = at.bundleTrack();
                BundleResolution res = resolutionMap.get(bt.bundleTrackId());
                if (res != null) {
                    applyFieldChoices(conn, at.libraryMatch().id(), bt.metadata(), res.fieldChoices(), now);
                    applyCueStrategy(conn, at.libraryMatch().id(), bt.cues(), res.cueResolution(), now);
                }
                PlaylistWriter.addTrackToPlaylist(conn, at.libraryMatch().id(), finalPlaylistId);
                merged++;
            }

            // Each removal entry targets the playlist track found during analysis; removed counts
            // every entry processed.
            for (AnalyzedTrack at : analysis.byStatus(BundleTrackStatus.REMOVAL)) {
                PlaylistWriter.removeTrackFromPlaylist(conn, at.libraryMatch().id(), finalPlaylistId);
                removed++;
            }
        }

        // Uses the same name rule as playlist creation: the explicit name, else the manifest name.
        String resolvedName = targetPlaylistName != null ? targetPlaylistName
            : analysis.manifest().playlistName();
        return new ImportResult(added, merged, repaired, removed, unchanged,
            addedToPlaylist, finalPlaylistId, resolvedName, warnings);
    }

    /**
     * When genre, artist and title are set and bpm is above zero, the path is
     * exchangeDir/id/genre/artist/"artist - title - bpm" plus the audio extension. Each name part
     * goes through PathSanitizer, and bpm is truncated, so 124.9 becomes 124. The extension runs
     * from the last dot in audioFile, or is ".mp3" when there is no dot. Otherwise the path falls
     * back to exchangeDir/id/ plus the audio file's last name component, or id plus ".mp3".
     */
    static Path resolveImportPath(Path exchangeDir, BundleTrack bt, BundleTrackMetadata meta) {
        boolean hasAllMeta = meta.genre() != null && meta.artist() != null
            && meta.title() != null && meta.bpm() > 0;

        if (hasAllMeta && bt.audioFile() != null) {
            String ext = bt.audioFile().contains(".")
                ? bt.audioFile().substring(bt.audioFile().lastIndexOf('.'))
                : ".mp3";
            int bpmInt = (int) meta.bpm();
            String filename = PathSanitizer.sanitize(meta.artist())
                + " - " + PathSanitizer.sanitize(meta.title())
                + " - " + bpmInt
                + ext;
            // The track id is resolved without sanitizing, so requireInside is the check that
            // rejects ids such as "../x".
            return requireInside(exchangeDir, exchangeDir
                .resolve(bt.bundleTrackId())
                .resolve(PathSanitizer.sanitize(meta.genre()))
                .resolve(PathSanitizer.sanitize(meta.artist()))
                .resolve(filename));
        }

        String fallbackName = bt.audioFile() != null
            ? Path.of(bt.audioFile()).getFileName().toString()
            : bt.bundleTrackId() + ".mp3";
        return requireInside(exchangeDir, exchangeDir
            .resolve(bt.bundleTrackId())
            .resolve(fallbackName));
    }

    /**
     * Both paths are made absolute and normalized lexically, without resolving symlinks. A
     * candidate that ends up outside the base, or on the base itself, throws. For example,
     * /ex/../other/a.mp3 normalizes to /other/a.mp3 and is rejected. startsWith compares whole
     * name elements, so /ex2/a is not inside /ex. The candidate is returned as given, not in
     * normalized form.
     */
    private static Path requireInside(Path baseDir, Path candidate) {
        Path base = baseDir.toAbsolutePath().normalize();
        Path target = candidate.toAbsolutePath().normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IllegalArgumentException("Bundle track path outside exchange directory: " + candidate);
        }
        return candidate;
    }

    /**
     * Passes the bundle metadata and the copied file path (null when no audio was copied) to
     * RekordboxContentInserter. The returned content id then keys the cue rows and the playlist
     * entry.
     */
    static String insertTrack(
            Connection conn,
            BundleTrack bt,
            BundleTrackMetadata meta,
            Path filePath,
            String now) throws SQLException {
        var request = new RekordboxContentInserter.InsertRequest(
            meta.title(),
            meta.artist(),
            meta.genre(),
            meta.bpm(),
            meta.durationSeconds(),
            filePath,
            meta.comment(),
            meta.key(),
            meta.rating());
        return RekordboxContentInserter.insert(conn, request);
    }

    /**
     * Null or empty lists write nothing. The usn starts at the table's current maximum and is
     * pre-incremented per cue, so with a maximum of 40, three cues get 41, 42 and 43. Each row
     * gets a random UUID, is live (rb_local_deleted 0) and has usn 0. A null out point or color is
     * stored as SQL NULL.
     */
    static void insertCues(Connection conn, String contentId, List<BundleCue> cues, String now) throws SQLException {
        if (cues == null || cues.isEmpty()) return;
        int usn = RbLocalUsn.max(conn, "djmdCue");
        String sql = """
            INSERT INTO djmdCue
              (ID, ContentID, Kind, InMsec, OutMsec, Color,
               rb_local_deleted, rb_local_usn, usn, created_at, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, 0, ?, 0, ?, ?)
            """;
        for (BundleCue cue : cues) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                ps.setString(1, UUID.randomUUID().toString());
                ps.setString(2, contentId);
                ps.setInt(3, cue.kind());
                ps.setInt(4, cue.inMsec());
                if (cue.outMsec() != null) ps.setInt(5, cue.outMsec());
                else ps.setNull(5, java.sql.Types.INTEGER);
                if (cue.color() != null) ps.setInt(6, cue.color());
                else ps.setNull(6, java.sql.Types.INTEGER);
                ps.setInt(7, ++usn);
                ps.setString(8, now);
                ps.setString(9, now);
                ps.execute();
            }
        }
    }

    /**
     * FolderPath receives the full path including the file name, while both FileNameL and
     * FileNameS receive only the bare name. The row's rb_local_usn comes from RbLocalUsn.next for
     * djmdContent.
     */
    static void updateFolderPath(Connection conn, String trackId, Path importPath, String now) throws SQLException {
        int usn = RbLocalUsn.next(conn, "djmdContent");
        String folderPath = importPath.toString();
        String fileName = importPath.getFileName().toString();
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE djmdContent SET FolderPath=?, FileNameL=?, FileNameS=?, rb_local_usn=?, updated_at=? WHERE ID=?")) {
            ps.setString(1, folderPath);
            ps.setString(2, fileName);
            ps.setString(3, fileName);
            ps.setInt(4, usn);
            ps.setString(5, now);
            ps.setString(6, trackId);
            ps.executeUpdate();
        }
    }

    /**
     * Only entries set to BUNDLE write anything, and only the keys "title", "artist", "genre",
     * "comment" and "rating" are handled. Matching is exact and case-sensitive. The usn is fetched
     * before the switch, even for a key the switch ignores. Each field is written by its own
     * UPDATE with its own usn.
     */
    static void applyFieldChoices(
            Connection conn,
            String trackId,
            BundleTrackMetadata meta,
            Map<String, MetadataSide> choices,
            String now) throws SQLException {

        for (Map.Entry<String, MetadataSide> e : choices.entrySet()) {
            if (e.getValue() != MetadataSide.BUNDLE) continue;

            int usn = RbLocalUsn.next(conn, "djmdContent");

            switch (e.getKey()) {
                case "title" -> execStringUpdate(conn,
                    "UPDATE djmdContent SET Title=?, rb_local_usn=?, updated_at=? WHERE ID=?",
                    meta.title(), usn, now, trackId);

                // The artist is stored as an ArtistID found or created by name. A null bundle
                // artist sets ArtistID to null.
                case "artist" -> {
                    String aid = meta.artist() != null
                        ? findOrCreateEntity(conn, "djmdArtist", meta.artist(), now) : null;
                    execStringUpdate(conn,
                        "UPDATE djmdContent SET ArtistID=?, rb_local_usn=?, updated_at=? WHERE ID=?",
                        aid, usn, now, trackId);
                }

                // Follows the same rule as artist, but against djmdGenre and GenreID.
                case "genre" -> {
                    String gid = meta.genre() != null
                        ? findOrCreateEntity(conn, "djmdGenre", meta.genre(), now) : null;
                    execStringUpdate(conn,
                        "UPDATE djmdContent SET GenreID=?, rb_local_usn=?, updated_at=? WHERE ID=?",
                        gid, usn, now, trackId);
                }

                case "comment" -> execStringUpdate(conn,
                    "UPDATE djmdContent SET Commnt=?, rb_local_usn=?, updated_at=? WHERE ID=?",
                    meta.comment(), usn, now, trackId);

                case "rating" -> {
                    try (PreparedStatement ps = conn.prepareStatement(
                            "UPDATE djmdContent SET Rating=?, rb_local_usn=?, updated_at=? WHERE ID=?")) {
                        // meta.rating() is stored through setInt; there is no null branch as there
                        // is for the string fields.
                        ps.setInt(1, meta.rating());
                        ps.setInt(2, usn);
                        ps.setString(3, now);
                        ps.setString(4, trackId);
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * KEEP_MINE leaves cues untouched. TAKE_BUNDLE replaces the live cues with the bundle's. MERGE
     * adds only the bundle cues that are not near an existing one. A null strategy matches no
     * branch, so it also changes nothing.
     */
    private static void applyCueStrategy(
            Connection conn,
            String trackId,
            List<BundleCue> bundleCues,
            CueResolution strategy,
            String now) throws SQLException {

        if (strategy == CueResolution.KEEP_MINE) {
            return;
        }

        if (strategy == CueResolution.TAKE_BUNDLE) {
            // Existing cues are soft-deleted before the insert, so insertCues reads its starting
            // maximum after that change.
            int usn = RbLocalUsn.next(conn, "djmdCue");
            SoftDeleteSql.cuesForContent(conn, trackId, usn);
            insertCues(conn, trackId, bundleCues, now);
            return;
        }

        if (strategy == CueResolution.MERGE) {
            // Only live cues (rb_local_deleted=0) are collected, and only their start positions;
            // cue kind plays no part in the merge.
            List<Integer> existingPositions = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(
                    "SELECT InMsec FROM djmdCue WHERE ContentID=? AND rb_local_deleted=0")) {
                ps.setString(1, trackId);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) existingPositions.add(rs.getInt(1));
                }
            }

            // Skip bundle cues lying within 10 ms of an existing cue
            List<BundleCue> toInsert = bundleCues.stream()
                .filter(bc -> existingPositions.stream()
                    .noneMatch(ep -> Math.abs(ep - bc.inMsec()) <= 10))
                .toList();

            // With an existing cue at 1000 ms, a bundle cue at 1008 ms is skipped and one at 1011
            // ms is inserted. Bundle cues are not checked against each other, so two close bundle
            // cues can both go in.
            insertCues(conn, trackId, toInsert, now);
        }
    }

    /**
     * The SQL must have exactly four placeholders, in this order: the value, rb_local_usn,
     * updated_at, then the row ID.
     */
    private static void execStringUpdate(
            Connection conn, String sql, String value, int usn, String now, String id) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, value);
            ps.setInt(2, usn);
            ps.setString(3, now);
            ps.setString(4, id);
            ps.executeUpdate();
        }
    }

    /**
     * Returns the ID of the first row whose Name equals the given name. If none matches, it
     * inserts a row whose ID comes from MetadataField.generateId(name). The table name is
     * concatenated into the SQL; the callers shown pass only the fixed names djmdArtist and
     * djmdGenre.
     */
    private static String findOrCreateEntity(Connection conn, String table, String name, String now) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT ID FROM " + table + " WHERE Name = ?")) {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString(1);
            }
        }

        String id = MetadataField.generateId(name);
        // The schema is read on every creation, so timestamps are filled only when the table has a
        // created_at column.
        boolean hasTimestamps = tableHasColumn(conn, table, "created_at");

        if (hasTimestamps) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name, created_at, updated_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.setString(3, now);
                ps.setString(4, now);
                ps.executeUpdate();
            }
        } else {
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO " + table + "(ID, Name) VALUES (?, ?)")) {
                ps.setString(1, id);
                ps.setString(2, name);
                ps.executeUpdate();
            }
        }
        return id;
    }

    private static boolean tableHasColumn(Connection conn, String table, String col) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("PRAGMA table_info(" + table + ")");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (col.equalsIgnoreCase(rs.getString("name"))) return true;
            }
        }
        return false;
    }
}
