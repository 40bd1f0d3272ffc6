package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Artist;

import java.util.Comparator;
import java.util.List;

/** One group of spellings of the same artist, as found by the similarity grouping. */
public record ArtistCluster(List<ArtistCluster.Variant> variants, ArtistCluster.Confidence confidence) {

  /** One spelling of the artist, with the number of local tracks carrying it. */
  public record Variant(Artist artist, int trackCount) {}

  public enum Confidence {
    HIGH,
    MEDIUM,
    LOW
  }

  /** The proposed canonical: the spelling most tracks carry (ties broken by name). */
  public Artist suggestedCanonical() {
    // Throws NoSuchElementException on a cluster with no variants. On equal track counts the name
    // that sorts last alphabetically wins.
    return variants.stream()
        .max(
            Comparator.comparingInt(Variant::trackCount)
                .thenComparing(v -> v.artist().name()))
        .map(Variant::artist)
        .orElseThrow();
  }

  public int totalTracks() {
    return variants.stream().mapToInt(Variant::trackCount).sum();
  }
}
