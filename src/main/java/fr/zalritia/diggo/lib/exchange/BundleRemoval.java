package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Une musique retirée entre deux exports d'une même playlist, identifiée
 * par son sha256, avec son titre et son artiste.
 */
public record BundleRemoval(
        @JsonProperty("sha256") String sha256,
        @JsonProperty("title") String title,
        @JsonProperty("artist") String artist) {
}
