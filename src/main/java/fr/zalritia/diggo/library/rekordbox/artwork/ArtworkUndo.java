package fr.zalritia.diggo.library.rekordbox.artwork;

import fr.zalritia.diggo.lib.enrich.id3.Id3Backup;
import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Snapshot de l'état d'une pochette avant modification, pour permettre un
 * rollback des fichiers (tags audio + fichiers image du cache Pioneer).
 * Ce snapshot ne gère que les fichiers, pas la base.
 *
 * <p>{@code restore()} remet les fichiers dans leur état initial ;
 * {@code commit()} confirme les modifications, supprime les fichiers programmés
 * et jette la sauvegarde temporaire. Seul le premier des deux appels a un effet.</p>
 */
public final class ArtworkUndo {

    private static final Logger LOG = LoggerFactory.getLogger(ArtworkUndo.class);

    /**
     * Les 3 noms de fichiers image gérés par le cache Pioneer.
     * Les snapshots et restaurations portent sur l'ensemble de ces fichiers.
     */
    static final List<String> PIONEER_NAMES =
            List.of("artwork.jpg", "artwork_m.jpg", "artwork_s.jpg");

    private final Id3Writer id3Writer;

    // ----- état audio (tags embarqués) -----
    Id3Backup backup;

    // ----- état fichiers Pioneer cache -----

    /** Dossier du cache Pioneer ciblé lors de l'écriture. */
    Path coverDir;
    /** Dossier temporaire de sauvegarde des fichiers d'image existants. */
    Path tempBackupDir;
    /** Noms ({@code PIONEER_NAMES}) qui existaient avant l'écriture. */
    final Set<String> existedBefore = new HashSet<>();
    /** Noms dont une copie a été sauvegardée avec succès (garantit la validité de {@code restore}). */
    final Set<String> backedUp = new HashSet<>();
    /**
     * Positionné juste avant l'écriture du cache Pioneer dans {@code assignTracked}.
     * Sert de condition d'entrée pour {@code restore} : à partir de là, les fichiers
     * ont (potentiellement) été modifiés et doivent être restaurés.
     */
    boolean pioneerWriteStarted;

    // ----- état cliché (fichier audio de référence) -----
    boolean embedded;
    Path embeddedAudio;

    /** Fichiers à supprimer au {@link #commit} (ex. éviction d'un cache Pioneer obsolète). */
    final List<Path> deleteAfterCommit = new ArrayList<>();
    /** Cliché embarqué non écrit ou non effacé. N'est pas une erreur de rollback. */
    boolean embedFailed;
    String embedFailureMessage;

    private boolean finished;

    /**
     * Package-private: instances come only from ArtworkWriter, which fills the fields directly.
     */
    ArtworkUndo(Id3Writer id3Writer) {
        this.id3Writer = id3Writer;
    }

    /**
     * Crée (paresseusement) le dossier temporaire de sauvegarde avant la première
     * copie de fichier image.
     */
    Path tempBackupDir() throws IOException {
        // The directory is created only when a file actually needs saving. When no cover file
        // existed, discardTempBackup has nothing to remove.
        if (tempBackupDir == null) {
            tempBackupDir = Files.createTempDirectory("diggo-artwork-undo");
        }
        return tempBackupDir;
    }

    void markEmbedFailed(String message) {
        this.embedFailed = true;
        this.embedFailureMessage = message;
    }

    /** Indique que le cliché embarqué n'a pas pu être écrit ou effacé dans le fichier audio. */
    public boolean embedFailed() {
        return embedFailed;
    }

    public String embedFailureMessage() {
        return embedFailureMessage;
    }

    /**
     * Restaure audio et fichiers image à l'état initial du morceau.
     * Idempotent : les appels suivants sont ignorés après le premier.
     * Ne lève pas d'exception : les erreurs de restauration sont loguées ERROR.
     */
    public void restore() {
        if (finished) {
            return;
        }
        // The flag is set before any work. Even if restoring partly fails, a later commit (or a
        // second restore) does nothing.
        finished = true;

        // Tags were written but no backup was taken, so the old embedded cover is lost. This case
        // is only logged.
        if (backup == null && embedded) {
            LOG.error("Embedded cover of {} cannot be restored", embeddedAudio);
        }

        if (backup != null) {
            try {
                // A failure is logged and not rethrown, so the image files below are still
                // restored.
                id3Writer.restore(backup);
            } catch (IOException | RuntimeException e) {
                LOG.error("Could not restore the embedded cover of {}", backup.filePath(), e);
            }
        }

        // Restaure les fichiers d'image Pioneer si la modification avait réellement commencé.
        if (coverDir != null && pioneerWriteStarted) {
            for (String name : PIONEER_NAMES) {
                Path target = coverDir.resolve(name);
                try {
                    // This is checked first: a saved copy always wins. A name that existed but was
                    // not saved is skipped by both branches.
                    if (backedUp.contains(name)) {
                        // Fichier existant avant l'écriture → le restaurer.
                        Files.copy(tempBackupDir.resolve(name), target,
                                StandardCopyOption.REPLACE_EXISTING);
                    } else if (!existedBefore.contains(name)) {
                        // Fichier créé par l'écriture → le supprimer.
                        Files.deleteIfExists(target);
                    }
                    // Si l'existant n'a pas pu être sauvé (backedUp absent), ne pas y toucher.
                } catch (IOException | RuntimeException e) {
                    LOG.error("Could not restore the cover file {}", target, e);
                }
            }
            // Supprime le dossier du cache uniquement s'il est devenu vide.
            deleteDirIfEmpty(coverDir);
        }

        // Runs in every case, so the temporary copies never outlive the undo.
        discardTempBackup();
    }

    /**
     * Confirme l'écriture : les nouveaux fichiers sont acceptés, les fichiers
     * programmés sont supprimés et le snapshot est jeté. Idempotent.
     */
    public void commit() {
        if (finished) {
            return;
        }
        finished = true;
        // Each deletion is attempted on its own. One failure does not stop the others, and commit
        // never throws.
        for (Path path : deleteAfterCommit) {
            try {
                Files.deleteIfExists(path);
            } catch (IOException | RuntimeException e) {
                LOG.warn("Could not delete cover file {}: {}", path, e.toString());
            }
        }
        discardTempBackup();
    }

    // ----- helpers privés -----

    /** Supprime {@code dir} uniquement s'il est vide. */
    private static void deleteDirIfEmpty(Path dir) {
        try (Stream<Path> children = Files.list(dir)) {
            // findAny on the listing stops at the first entry, so a non-empty directory is never
            // read in full.
            if (children.findAny().isEmpty()) {
                Files.deleteIfExists(dir);
            }
        } catch (IOException | RuntimeException e) {
            LOG.debug("Cover directory {} not removed: {}", dir, e.toString());
        }
    }

    /** Supprime le dossier temporaire de sauvegarde et tous ses fichiers. */
    private void discardTempBackup() {
        if (tempBackupDir == null) {
            return;
        }
        // Only the top level is deleted. The backup holds plain files named from PIONEER_NAMES,
        // with no subfolders.
        try (Stream<Path> files = Files.list(tempBackupDir)) {
            for (Path f : files.toList()) {
                Files.deleteIfExists(f);
            }
            Files.deleteIfExists(tempBackupDir);
        } catch (IOException | RuntimeException e) {
            LOG.debug("Temporary cover backup {} not removed: {}", tempBackupDir, e.toString());
        }
    }
}
