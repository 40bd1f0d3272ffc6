package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Un titre de l'instantané local d'une playlist exportée : les champs
 * nécessaires au diff de la passe suivante (suppressions) et à leur
 * affichage.
 */
public record BundleSnapshotEntry(
        @JsonProperty("sha256") String sha256,
        @JsonProperty("title") String title,
        @JsonProperty("artist") String artist) {
}
