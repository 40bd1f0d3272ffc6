/*
 * Replaces a track's audio in place. It validates inputs, derives the install path from the staged
 * file's extension, moves any existing files out of the way into the trash, then moves the staged
 * file in. After that it measures and probes the installed file, derives length and bit rate, and
 * rewrites the content row under a fresh USN. Any exception triggers compensate, which moves files
 * back using the trashedOld and installedNew flags recorded along the way, before the failure is
 * rethrown.
 */
package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.lib.write.TrashNaming;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Replaces a library track's audio file from an already-staged download, keeping the {@code djmdContent} row
 * and its ID so Rekordbox cues, playlists and My-Tags stay attached.
 *
 * <p>The old file is moved to {@code trashDir}; the staged file is then installed at the original path.
 * If the staged extension differs from the original one (for example original {@code .flac}, but staged
 * {@code .mp3}), the installed file uses the staged extension and the row's paths/metadata follow it.
 *
 * <p>DB update: {@code FileSize} is measured after install, {@code BitRate} / duration prefer download
 * enrichment; sample rate and bit depth come from the audio header.
 *
 * <p>Requires an open {@link WriteSession}; on success the caller owns {@code session.commit()}.
 * On failure the installed file is moved back to the stage and trash entries are rolled back.
 */
public final class TrackAudioReplacer {

    private static final Logger log = LoggerFactory.getLogger(TrackAudioReplacer.class);

    /**
     * Static-only utility; not instantiable.
     */
    private TrackAudioReplacer() {}

    /**
     * @param stagedFile already-downloaded file to install
     * @param enrichment metadata for the download; may be {@code null}
     * @param trashDir   quarantine folder for the previous audio file
     */
    public static void apply(
        Track track,
        Path stagedFile,
        TrackEnrichment enrichment,
        Path trashDir,
        WriteSession session)
        throws IOException, SQLException {

        // All three checks run before any directory is created or any file moves.
        if (trashDir == null) {
            throw new DiggoException("trashDir is required for audio replace");
        }
        if (track.filePath() == null) {
            throw new DiggoException("Track " + track.id() + " has no file path");
        }
        if (stagedFile == null || !Files.isRegularFile(stagedFile)) {
            throw new DiggoException("Downloaded audio file is missing: " + stagedFile);
        }

        // Absolute, normalized forms make the equals checks below compare like with like.
        Path originalPath = track.filePath().toAbsolutePath().normalize();
        Path staged = stagedFile.toAbsolutePath().normalize();
        // Example: original /music/Song.flac with staged /tmp/x.mp3 gives /music/Song.mp3.
        Path installPath = resolveInstallPath(originalPath, staged);

        Files.createDirectories(installPath.getParent());

        // These two flags are the only record compensate has of which file moves took place.
        Path trashedOld = null;
        boolean installedNew = false;
        try {
            // When the staged file already sits at the install path, no file is moved and only the
            // row is refreshed.
            if (!staged.equals(installPath)) {
                if (Files.exists(originalPath)) {
                    trashedOld = moveToTrash(originalPath, trashDir);
                }
                // Extension change: a file already at the new name is trashed too, so the move
                // below does not silently overwrite it.
                if (!originalPath.equals(installPath) && Files.exists(installPath)) {
                    moveToTrash(installPath, trashDir);
                }
                Files.move(staged, installPath, StandardCopyOption.REPLACE_EXISTING);
                installedNew = true;
            }

            // Size is read from the installed file, not taken from the download metadata.
            long fileSize = Files.size(installPath);
            AudioProbe.Props audioProps = AudioProbe.probe(installPath);
            Integer lengthSeconds = resolveLengthSeconds(track, enrichment);
            Integer bitRateKbps = resolveBitRateKbps(track, enrichment, fileSize, lengthSeconds);
            Integer fileType = RekordboxFileType.fromPath(installPath);
            // The USN is taken on the session connection, so it belongs to the same uncommitted
            // transaction as the update.
            int usn = RbLocalUsn.next(session.connection(), "djmdContent");

            updateContent(
                session.connection(),
                track.id(),
                installPath.toString(),
                installPath.getFileName().toString(),
                bitRateKbps,
                lengthSeconds,
                fileSize,
                audioProps.sampleRateHz(),
                audioProps.bitDepth(),
                fileType,
                usn);
        } catch (Exception e) {
            // Runs before rethrowing; if compensate itself throws, that IOException reaches the
            // caller instead of e.
            compensate(originalPath, installPath, staged, trashedOld, installedNew);
            // IOException, SQLException and runtime exceptions are rethrown unchanged; only other
            // checked exceptions are wrapped.
            if (e instanceof IOException io) {
                throw io;
            }
            if (e instanceof SQLException sql) {
                throw sql;
            }
            if (e instanceof RuntimeException re) {
                throw re;
            }
            throw new DiggoException("Audio replace failed", e);
        }
    }

    private static void compensate(
        Path originalPath, Path installPath, Path staged, Path trashedOld, boolean installedNew)
        throws IOException {
        // Nothing was moved, so there is nothing to undo.
        if (!installedNew && trashedOld == null) {
            return;
        }
        try {
            // The new file goes back to the stage, so the download can be retried without fetching
            // it again.
            if (installedNew && !staged.equals(installPath) && Files.exists(installPath)) {
                Files.move(installPath, staged, StandardCopyOption.REPLACE_EXISTING);
            }
            // The trashed original returns to its old path, recreating the parent folder if it has
            // since vanished.
            if (trashedOld != null && Files.exists(trashedOld)) {
                Files.createDirectories(originalPath.getParent());
                Files.move(trashedOld, originalPath, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException rollbackEx) {
            log.warn("Audio replace rollback incomplete for {}: {}", installPath, rollbackEx.toString());
            // Logged and rethrown; the remaining restore step is skipped once a move fails.
            throw rollbackEx;
        }
    }

    /** Install path follows the staged file when its extension differs (for example flac to mp3). */
    static Path resolveInstallPath(Path originalPath, Path staged) {
        String stagedExt = fileExtension(staged);
        if (stagedExt == null) {
            return originalPath;
        }
        String originalExt = fileExtension(originalPath);
        // Extensions are compared case-insensitively, so .FLAC and .flac keep the original path.
        if (originalExt != null && originalExt.equalsIgnoreCase(stagedExt)) {
            return originalPath;
        }
        Path parent = originalPath.getParent();
        Path fileName = originalPath.getFileName();
        // A root-like path has no parent or file name to rebuild from, so the original path is
        // kept.
        if (parent == null || fileName == null) {
            return originalPath;
        }
        String base = stripExtension(fileName.toString());
        return parent.resolve(base + stagedExt).normalize();
    }

    private static String fileExtension(Path path) {
        Path name = path.getFileName();
        if (name == null) {
            return null;
        }
        String s = name.toString();
        int dot = s.lastIndexOf('.');
        // A leading dot (.hidden) or trailing dot (song.) yields null, meaning no extension.
        if (dot <= 0 || dot == s.length() - 1) {
            return null;
        }
        // Returned with its dot and lower-cased: A.FLAC gives .flac, ready to append to a base
        // name.
        return s.substring(dot).toLowerCase(Locale.ROOT);
    }

    private static String stripExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Mirrors fileExtension's leading-dot rule: .hidden is kept whole.
        if (dot <= 0) {
            return fileName;
        }
        return fileName.substring(0, dot);
    }

    private static Path moveToTrash(Path source, Path trashDir) throws IOException {
        Files.createDirectories(trashDir);
        // TrashNaming picks a non-clashing name inside trashDir.
        Path target = TrashNaming.resolveUniqueTarget(trashDir, source.getFileName().toString());
        // ATOMIC_MOVE fails with an exception rather than copying when the trash is on another
        // file store.
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        return target;
    }

    private static Integer resolveBitRateKbps(
        Track track, TrackEnrichment enrichment, long fileSizeBytes, Integer durationSeconds) {
        // Values of zero or less in the enrichment are ignored and the next source is tried.
        if (enrichment != null && enrichment.bitRateKbps() != null && enrichment.bitRateKbps() > 0) {
            return enrichment.bitRateKbps();
        }
        if (durationSeconds != null && durationSeconds > 0 && fileSizeBytes > 0) {
            // Estimate from size: 8,000,000 bytes over 200 s is 64,000,000 bits / 200 / 1000 = 320
            // kbps.
            return (int) Math.round((fileSizeBytes * 8.0) / durationSeconds / 1000.0);
        }
        // Last resort is the row's old bit rate; null writes SQL NULL.
        return track.bitRate() > 0 ? track.bitRate() : null;
    }

    private static Integer resolveLengthSeconds(Track track, TrackEnrichment enrichment) {
        if (enrichment != null && enrichment.durationSeconds() != null && enrichment.durationSeconds() > 0) {
            return enrichment.durationSeconds();
        }
        if (track.length() != null && !track.length().isZero()) {
            // toSeconds truncates, so 215.9 s is stored as 215.
            return (int) track.length().toSeconds();
        }
        return null;
    }

    private static void updateContent(
        Connection conn,
        String trackId,
        String folderPath,
        String fileName,
        Integer bitRateKbps,
        Integer lengthSeconds,
        long fileSize,
        Integer sampleRateHz,
        Integer bitDepth,
        Integer fileType,
        int usn)
        throws SQLException {
        // FolderPath holds the full file path; both file-name columns get the same bare name.
        try (PreparedStatement ps = conn.prepareStatement(
            """
            UPDATE djmdContent
               SET FolderPath = ?, FileNameL = ?, FileNameS = ?,
                   BitRate = ?, Length = ?, FileSize = ?,
                   SampleRate = ?, BitDepth = ?, FileType = ?,
                   rb_local_usn = ?
             WHERE ID = ?
            """)) {
            // Only the folder path is NFC-normalized; the file-name columns are written as given.
            ps.setString(1, PathSanitizer.nfc(folderPath));
            ps.setString(2, fileName);
            ps.setString(3, fileName);
            if (bitRateKbps != null) {
                ps.setInt(4, bitRateKbps);
            } else {
                ps.setNull(4, Types.INTEGER);
            }
            if (lengthSeconds != null) {
                ps.setInt(5, lengthSeconds);
            } else {
                ps.setNull(5, Types.INTEGER);
            }
            ps.setLong(6, fileSize);
            if (sampleRateHz != null) {
                ps.setInt(7, sampleRateHz);
            } else {
                ps.setNull(7, Types.INTEGER);
            }
            if (bitDepth != null) {
                ps.setInt(8, bitDepth);
            } else {
                ps.setNull(8, Types.INTEGER);
            }
            if (fileType != null) {
                ps.setInt(9, fileType);
            } else {
                ps.setNull(9, Types.INTEGER);
            }
            ps.setInt(10, usn);
            ps.setString(11, trackId);
            int updated = ps.executeUpdate();
            // Zero rows means no row has this ID; the exception reaches apply's catch, which
            // restores the files.
            if (updated != 1) {
                throw new DiggoException("Track row missing for id " + trackId);
            }
        }
    }
}
