package fr.zalritia.diggo.library.rekordbox.artwork;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;
import fr.zalritia.diggo.lib.artwork.CoverImage;
import fr.zalritia.diggo.lib.artwork.FfmpegCoverEmbedder;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Injection transactionnelle d'une pochette (redimensionnée en carré) dans :
 *
 * <ol>
 *   <li>les tags audio embarqués pour les conteneurs supportés — l'échec n'annule pas 2-3 ;</li>
 *   <li>le cache Pioneer {@code share/PIONEER/Artwork/…/artwork.jpg} ;</li>
 *   <li>{@code djmdContent.ImagePath} (chemin absolu) → mise à jour de l'interface Rekordbox.</li>
 * </ol>
 *
 * <p><strong>Pas de fichier {@code .jpg} inline</strong> à côté du média.
 *
 * <p>{@link #clear}/{@link #clearTracked} suppriment {@code ImagePath}, les tags embarqués,
 * les fichiers image à côté du média et les fichiers du cache Pioneer de la pochette.</p>
 */
public final class ArtworkWriter {

    private static final Logger LOG = LoggerFactory.getLogger(ArtworkWriter.class);

    /**
     * Copie des fichiers de sauvegarde temporaire, injectable pour les tests.
     * Signature : {@code (source, target) → void} — même contrat que
     * {@link Files#copy(Path, Path, java.nio.file.CopyOption...)}. Permet d'injecter
     * des échecs ciblés pour vérifier les chemins de compensation.
     */
    @FunctionalInterface
    public interface BackupCopier {
        void copy(Path source, Path target) throws IOException;
    }

    private final Id3Writer id3Writer;
    private final BackupCopier backupCopier;

    /**
     * The default copier is Files.copy with no options, so it fails if the target already exists.
     * Each undo uses a new temporary directory, so the target is always new.
     */
    public ArtworkWriter() {
        this(new Id3Writer());
    }

    /** Seam de test. */
    public ArtworkWriter(Id3Writer id3Writer) {
        this(id3Writer, Files::copy);
    }

    /** Seam de test — seul {@link #assignTracked} consomme le {@link BackupCopier}. */
    public ArtworkWriter(Id3Writer id3Writer, BackupCopier backupCopier) {
        this.id3Writer = id3Writer;
        this.backupCopier = backupCopier;
    }

    public void assign(Connection conn, Path dbPath, Track track, byte[] bytes)
            throws IOException, SQLException {
        // Empty input is a silent no-op here, whereas assignTracked throws for the same input.
        if (bytes == null || bytes.length == 0) {
            return;
        }
        // Le JPEG carré est écrit dans le cache share/PIONEER/Artwork + ImagePath (Rekordbox)
        // via assignTracked ; les tags du fichier audio sont écrits pour les conteneurs supportés.
        // L'échec de l'embed n'annule pas le cache ni ImagePath.
        assignTracked(conn, dbPath, track, bytes).commit();
        Path audio = track.filePath();
        if (audio != null && !ArtworkLoader.supportsEmbeddedArtwork(audio)) {
            LOG.debug("Format has no tag embed for {}; Pioneer ImagePath only", track.logLabel());
        }
    }

    /**
     * Variante de {@link #assign} qui retourne un {@link ArtworkUndo} pour rollback
     * des fichiers. La sauvegarde des fichiers image avant écriture protège le cache
     * Pioneer existant. En cas d'échec, les fichiers sont restaurés avant de propager l'exception.
     */
    public ArtworkUndo assignTracked(Connection conn, Path dbPath, Track track, byte[] bytes)
            throws IOException, SQLException {
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Artwork bytes must not be empty");
        }
        Path audio = requireAudio(track);
        // The image is converted before any check or write. A bad image fails here, while every
        // file is still untouched.
        byte[] square = CoverImage.toSquareJpeg(bytes);
        if (dbPath == null) {
            throw new IOException("dbPath is required to write Pioneer Artwork cache");
        }
        String uuid = track.uuid();
        if (uuid == null || uuid.isBlank()) {
            throw new IOException("Track UUID is required to write Pioneer Artwork cache");
        }

        // From here on, any failure goes through undo.restore before the exception reaches the
        // caller.
        ArtworkUndo undo = new ArtworkUndo(id3Writer);
        try {
            undo.coverDir = PioneerArtworkCache.directoryFor(dbPath, uuid);

            // --- Sauvegarde des 3 fichiers AVANT toute modification ---
            for (String name : ArtworkUndo.PIONEER_NAMES) {
                Path existing = undo.coverDir.resolve(name);
                // Names are recorded before the copy. If the copy fails, restore sees the file as
                // pre-existing without a backup and leaves it alone instead of deleting it.
                if (Files.exists(existing)) {
                    // Signale l'existant AVANT la copie, que la sauvegarde réussisse ou non.
                    undo.existedBefore.add(name);
                    Path target = undo.tempBackupDir().resolve(name);
                    try {
                        backupCopier.copy(existing, target);
                    } catch (IOException | RuntimeException copyEx) {
                        // Fichier partiellement écrit à nettoyer avant de remonter l'exception.
                        Files.deleteIfExists(target);
                        // The rethrow reaches the outer catch. pioneerWriteStarted is still false,
                        // so restore does not touch the cover files.
                        throw copyEx;
                    }
                    undo.backedUp.add(name);
                }
            }

            // Sauvegarde des tags avant toute écriture, pour pouvoir les restaurer en cas d'échec.
            boolean supportsEmbed = ArtworkLoader.supportsEmbeddedArtwork(audio);
            if (supportsEmbed) {
                takeBackup(undo, audio);
            }

            // Cliché embarqué d'abord ; son échec n'empêche pas l'écriture du cache ni d'ImagePath.
            boolean embedded = embedIntoFile(track, audio, square);
            if (embedded) {
                undo.embedded = true;
                undo.embeddedAudio = audio;
            } else if (supportsEmbed) {
                // Tags non modifiés : rien à restaurer ; l'échec est signalé.
                undo.backup = null;
                undo.markEmbedFailed("Embedded cover not written");
            }

            // --- Cache Pioneer + ImagePath. ---
            // 'pioneerWriteStarted' passe à true juste avant l'écriture : même si elle échoue
            // en cours de route, 'restore' remet les fichiers image dans leur état initial.
            undo.pioneerWriteStarted = true;

            // The database update is not undone by ArtworkUndo. Only files are restored, so the
            // caller's transaction must roll back ImagePath itself.
            writePioneerCacheAndSetImagePath(conn, dbPath, track, square);

            return undo;
        } catch (IOException | SQLException | RuntimeException e) {
            // Restaure fichiers et tags audio si une étape échoue.
            undo.restore();
            throw e;
        }
    }

    /**
     * Vrai si {@code normalizedCover} est sous le dossier {@code share/PIONEER/Artwork}
     * situé à côté de la base.
     */
    private static boolean isInPioneerCache(Path dbPath, Path normalizedCover) {
        if (dbPath == null) {
            return false;
        }
        // The cache root is resolved beside the database file, in share/PIONEER/Artwork. The cover
        // is already normalized by the caller, so the comparison is between clean paths.
        Path parent = dbPath.toAbsolutePath().getParent();
        if (parent == null) {
            return false;
        }
        Path root = parent.resolve("share").resolve("PIONEER").resolve("Artwork").normalize();
        return normalizedCover.startsWith(root);
    }

    /** Vrai si un autre titre (non soft-deleté) utilise déjà cette pochette. */
    private static boolean referencedByAnotherTitle(Connection conn, String trackId, Path cover)
            throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT 1 FROM djmdContent WHERE ImagePath=? AND ID<>? AND rb_local_deleted=0 LIMIT 1")) {
            // Normalized the same way setById stores ImagePath. Without that, the text comparison
            // could miss a shared cover.
            ps.setString(1, PathSanitizer.nfc(cover.toString()));
            ps.setString(2, trackId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        }
    }

    /** Sauvegarde best-effort des tags du fichier audio. */
    private void takeBackup(ArtworkUndo undo, Path audio) {
        // A failed backup does not stop the write. Only the ability to roll back the tags is lost.
        try {
            undo.backup = id3Writer.backup(audio);
        } catch (IOException | RuntimeException e) {
            // Pas de sauvegarde : restore ne fera pas de rollback des tags.
            LOG.debug("No tag backup for {}: {}", audio, e.toString());
            undo.backup = null;
        }
    }

    /**
     * Ré-encode + redimensionne en carré et écrit uniquement les tags du fichier
     * (sans toucher le cache Pioneer ni {@code ImagePath}). Aucun dossier
     * {@code share/PIONEER/Artwork} n'est créé.
     *
     * @return {@code true} si la pochette a été embarquée, {@code false} sinon (octets vides,
     *         format sans pochette embarquée ou échec de l'écriture).
     */
    public boolean embedOnly(Track track, byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            return false;
        }
        Path audio = requireAudio(track);
        byte[] square = CoverImage.toSquareJpeg(bytes);
        return embedIntoFile(track, audio, square);
    }

    /**
     * Embarque le cliché de référence via les tags ; le cache Pioneer ne s'écrit qu'ensuite
     * (cf. {@link #assignTracked}). Jamais de sidecar à côté du média.
     *
     * @return {@code true} si la pochette a été embarquée, {@code false} si le format n'embarque pas
     *         de pochette ou si l'écriture a échoué — l'échec d'un embed n'est jamais une exception ici.
     */
    private boolean embedIntoFile(Track track, Path audio, byte[] squareJpeg) {
        boolean embedded = false;
        if (ArtworkLoader.supportsEmbeddedArtwork(audio)) {
            try {
                // The empty map means no text tags are changed; only the picture is replaced.
                id3Writer.write(audio, Map.of(), squareJpeg);
                embedded = true;
            } catch (IOException | RuntimeException e) {
                LOG.warn("Embedded artwork via tags failed for {}: {}", track.logLabel(), e.toString());
                // Échec des tags sur un conteneur MP4 : repli sur un remux ffmpeg
                // pour injecter la nouvelle pochette.
                if (isMp4Family(audio)) {
                    try {
                        embedded = FfmpegCoverEmbedder.embed(audio, squareJpeg);
                        if (embedded) {
                            LOG.info("Embedded cover into {} via ffmpeg remux", track.logLabel());
                        } else {
                            LOG.warn("ffmpeg cover remux unavailable or failed for {} — Rekordbox Analyse may replace Diggo’s cover with the file’s old art",
                                    track.logLabel());
                        }
                    } catch (IOException | RuntimeException ffmpegEx) {
                        LOG.warn("ffmpeg cover remux failed for {}: {}",
                                track.logLabel(), ffmpegEx.toString());
                    }
                }
            }
        }
        return embedded;
    }

    /**
     * Écrit {@code share/PIONEER/Artwork/…/artwork.jpg} puis
     * positionne {@code djmdContent.ImagePath} pour que l'interface Rekordbox
     * affiche la pochette.
     */
    private static void writePioneerCacheAndSetImagePath(Connection conn, Path dbPath, Track track,
                                                        byte[] squareJpeg) throws IOException, SQLException {
        if (dbPath == null) {
            // Checked again here even though assignTracked already checked it, because this method
            // could be called on its own.
            throw new IOException("dbPath is required to write Pioneer Artwork cache");
        }
        String uuid = track.uuid();
        if (uuid == null || uuid.isBlank()) {
            throw new IOException("Track UUID is required to write Pioneer Artwork cache");
        }
        // Only after this write is ImagePath pointed at the returned file, so the database never
        // references a file that was not written.
        Path artworkJpg = PioneerArtworkCache.write(dbPath, uuid, squareJpeg);
        ImagePathWriter.setById(conn, track.id(), artworkJpg);
    }

    /**
     * Supprime la pochette d'un titre : tags embarqués effacés sur les conteneurs supportés,
     * fichiers image supprimés (y compris ceux du cache Pioneer), puis {@code ImagePath} NULL.
     */
    public void clear(Connection conn, Track track) throws IOException, SQLException {
        // Best-effort : un échec (tag verrouillé) n'empêche pas la suite.
        Path audio = track.filePath();
        // Tags are cleared only when the file exists. A missing file is silently skipped and never
        // raises an error.
        if (audio != null && ArtworkLoader.supportsEmbeddedArtwork(audio) && Files.exists(audio)) {
            try {
                id3Writer.write(audio, Map.of(), null);
            } catch (IOException | RuntimeException e) {
                LOG.warn("Could not clear embedded artwork for {}: {}", track.logLabel(), e.toString());
            }
        }
        // Nettoyage du fichier pointé par ImagePath et des éventuels fichiers résiduels à côté du média.
        Path sidecar = track.artworkPath();
        if (sidecar != null && !(PioneerArtworkCache.isCachePath(sidecar)
                && referencedByAnotherTitle(conn, track.id(), sidecar))) {
            Files.deleteIfExists(sidecar);
            // Cache Pioneer : supprime aussi les tailles dérivées artwork_m.jpg / artwork_s.jpg.
            if (PioneerArtworkCache.isCachePath(sidecar)) {
                // The derived sizes are removed only for cache paths. A plain file next to the
                // media has no siblings with these names.
                Files.deleteIfExists(sidecar.resolveSibling("artwork_m.jpg"));
                Files.deleteIfExists(sidecar.resolveSibling("artwork_s.jpg"));
            }
        }
        boolean deletedSibling = false;
        if (audio != null) {
            deletedSibling = Files.deleteIfExists(ArtworkSidecar.pathBeside(audio));
            Optional<Path> extra = ArtworkSidecar.existingBeside(audio);
            if (extra.isPresent()) {
                Files.deleteIfExists(extra.get());
                deletedSibling = true;
            }
        }
        // ImagePath is cleared when something was removed, or when the format cannot hold an
        // embedded cover. Otherwise it is left as it was.
        if (sidecar != null || deletedSibling || (audio != null && !ArtworkLoader.supportsEmbeddedArtwork(audio))) {
            ImagePathWriter.clearById(conn, track.id());
        }
    }

    /**
     * Variante tracée de {@link #clear} pour usage transactionnel : sauvegarde les
     * tags embarqués avant effacement et retourne un {@link ArtworkUndo} qui restaure
     * les tags en cas de rollback. Les fichiers image ne sont supprimés qu'au commit.
     */
    public ArtworkUndo clearTracked(Connection conn, Path dbPath, Track track) throws SQLException {
        ArtworkUndo undo = new ArtworkUndo(id3Writer);
        try {
            Path audio = track.filePath();
            // Same conditions as clear. For a missing or unsupported file, no backup is taken and
            // restore has no tags to put back.
            if (audio != null && ArtworkLoader.supportsEmbeddedArtwork(audio) && Files.exists(audio)) {
                // Snapshot tags avant effacement → restore du cliché embarqué si rollback.
                takeBackup(undo, audio);
                try {
                    id3Writer.write(audio, Map.of(), null);
                } catch (IOException | RuntimeException e) {
                    LOG.warn("Could not clear embedded artwork for {}: {}", track.logLabel(), e.toString());
                    // The tags are untouched after the failed write, so a backup would restore
                    // nothing.
                    undo.backup = null;
                    undo.markEmbedFailed("Embedded cover not removed");
                }
            }
            Path cover = track.artworkPath();
            if (cover != null) {
                // Les suppressions cache / sidecar ne s'exécutent qu'au commit (jamais en rollback).
                Path normalized = cover.toAbsolutePath().normalize();
                if (isInPioneerCache(dbPath, normalized)) {
                    // Des titres distincts peuvent partager le cache de pochettes Pioneer : un
                    // effacement ne doit pas supprimer le jeu artwork_*.jpg utilisé par un autre titre.
                    if (!referencedByAnotherTitle(conn, track.id(), cover)) {
                        undo.deleteAfterCommit.add(normalized);
                        undo.deleteAfterCommit.add(normalized.resolveSibling("artwork_m.jpg"));
                        undo.deleteAfterCommit.add(normalized.resolveSibling("artwork_s.jpg"));
                    } else {
                        LOG.debug("Cover {} still used by another title: kept", normalized);
                    }
                } else if (audio != null && ArtworkSidecar.isSiblingOf(cover, audio)) {
                    undo.deleteAfterCommit.add(normalized);
                }
            }
            if (audio != null) {
                // Added even if the file does not exist; at commit, deleteIfExists makes that
                // harmless.
                undo.deleteAfterCommit.add(ArtworkSidecar.pathBeside(audio));
                ArtworkSidecar.existingBeside(audio).ifPresent(undo.deleteAfterCommit::add);
            }
            if (cover != null) {
                // Cleared only when the track had a cover path. ArtworkUndo does not undo this, so
                // the caller's transaction must roll it back.
                ImagePathWriter.clearById(conn, track.id());
            }
            return undo;
        } catch (SQLException | RuntimeException e) {
            undo.restore();
            throw e;
        }
    }

    /**
     * Efface uniquement le cliché embarqué (ne réécrit pas ImagePath).
     *
     * @return {@code true} si l'effacement a réussi ou n'était pas nécessaire, {@code false} s'il a échoué
     */
    public boolean clearEmbeddedOnly(Track track) {
        Path audio = track.filePath();
        if (audio != null && ArtworkLoader.supportsEmbeddedArtwork(audio) && Files.exists(audio)) {
            try {
                id3Writer.write(audio, Map.of(), null);
                return true;
            } catch (IOException | RuntimeException e) {
                LOG.warn("Could not clear embedded artwork for {}: {}", track.logLabel(), e.toString());
                return false;
            }
        }
        // True also when there was nothing to clear: a missing file, a null path, or an
        // unsupported format.
        return true;
    }

    /** Détecte les conteneurs MP4 (M4A/M4B/MP4), éligibles au repli ffmpeg. */
    private static boolean isMp4Family(Path audio) {
        // The check uses the file extension only and ignores case, so ".M4A" also qualifies.
        String name = audio.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".m4a") || name.endsWith(".mp4") || name.endsWith(".m4b");
    }

    private static Path requireAudio(Track track) throws IOException {
        Path audio = track.filePath();
        // A path that is set but points to no file is rejected just like a null path.
        if (audio == null || !Files.exists(audio)) {
            throw new IOException("No audio file for artwork assignment");
        }
        return audio;
    }
}
