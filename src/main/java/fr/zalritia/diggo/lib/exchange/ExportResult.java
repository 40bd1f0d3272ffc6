package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.List;

/**
 * Résultat d'une construction de bundle.
 *
 * @param zipPath       chemin du bundle produit
 * @param missingTracks titres du périmètre sans fichier audio lisible
 */
public record ExportResult(Path zipPath, List<Track> missingTracks) {
}
