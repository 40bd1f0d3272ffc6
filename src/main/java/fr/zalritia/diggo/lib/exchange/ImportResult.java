package fr.zalritia.diggo.lib.exchange;

import java.util.List;

/**
 * Compte rendu d'une importation de bundle.
 *
 * @param addedToPlaylist musiques livrées à la playlist locale
 * @param playlistId      la playlist locale alimentée
 * @param playlistName    la playlist alimentée
 * @param warnings        avertissements non bloquants
 */
public record ImportResult(int added, int merged, int repaired, int removed,
                           int unchanged, int addedToPlaylist,
                           String playlistId, String playlistName,
                           List<String> warnings) {
}
