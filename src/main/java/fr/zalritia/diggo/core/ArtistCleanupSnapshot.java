/*
 * Bundles the artist duplicate clusters with up to three sample track titles per variant id, in an
 * immutable record. analyze() runs SimilarArtistGrouper on the collection and then samples titles;
 * fromClusters() samples clusters that were already computed. withoutCluster() returns a copy
 * without one cluster and reuses the same sample map. findCluster() and withoutCluster() both
 * locate a cluster by its suggested canonical id or any variant id.
 */
package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * The artist duplicate clusters the cleanup view works from, bundled with a few sample
 * track titles per variant so the ambiguous ones can be told apart.
 */
public record ArtistCleanupSnapshot(
        List<ArtistCluster> clusters,
        Map<String, List<ArtistCleanupSnapshot.SampleTrack>> samplesByVariantId) {

    /**
     * Keeps the track id with its title so a sample can point back to the track.
     */
    public record SampleTrack(String id, String title) {}

    /** How many sample titles are kept per variant. */
    private static final int SAMPLE_LIMIT = 3;

    /**
     * Defensive copies make both collections unmodifiable; List.copyOf and Map.copyOf also reject
     * null elements, keys and values.
     */
    public ArtistCleanupSnapshot {
        clusters = List.copyOf(clusters);
        samplesByVariantId = Map.copyOf(samplesByVariantId);
    }

    public Optional<ArtistCluster> findCluster(String artistId) {
        if (artistId == null || artistId.isBlank()) {
            return Optional.empty();
        }
        // When an id appears in several clusters, the first one in list order is returned.
        return clusters.stream().filter(c -> clusterContains(c, artistId)).findFirst();
    }

    /** A copy without the cluster containing {@code artistId}. */
    public ArtistCleanupSnapshot withoutCluster(String artistId) {
        // Samples for the removed cluster's variants stay in the map. A null id matches no
        // cluster, so every cluster is kept.
        List<ArtistCluster> remaining =
                clusters.stream().filter(c -> !clusterContains(c, artistId)).toList();
        return new ArtistCleanupSnapshot(remaining, samplesByVariantId);
    }

    /** Builds the snapshot from the collection: clusters plus a few titles per variant. */
    public static ArtistCleanupSnapshot analyze(List<Artist> artists,
            Map<String, Integer> trackCounts, List<Track> tracks,
            SimilarArtistGrouper.ProgressListener listener) {
        // A null listener is replaced by NONE, so the progress calls below never need a null
        // check.
        SimilarArtistGrouper.ProgressListener progress =
                listener != null ? listener : SimilarArtistGrouper.ProgressListener.NONE;
        List<ArtistCluster> clusters =
                SimilarArtistGrouper.findGroups(artists, trackCounts, progress);
        // The total is at least 1, so the listener never gets a zero total when there are no
        // clusters.
        progress.onProgress("sampling", 0, Math.max(clusters.size(), 1));
        Map<String, List<SampleTrack>> samples = sampleTitles(tracks, clusters);
        // Reports completion as 1 of 1 whatever the cluster count, since sampling is a single
        // pass.
        progress.onProgress("sampling", 1, 1);
        return new ArtistCleanupSnapshot(clusters, samples);
    }

    /** Samples precomputed clusters against the collection. */
    public static ArtistCleanupSnapshot fromClusters(
            List<ArtistCluster> clusters, List<Track> tracks) {
        return new ArtistCleanupSnapshot(clusters, sampleTitles(tracks, clusters));
    }

    static Map<String, List<SampleTrack>> sampleTitles(
            List<Track> tracks, List<ArtistCluster> clusters) {
        Set<String> wanted = new LinkedHashSet<>();
        for (ArtistCluster cluster : clusters) {
            for (ArtistCluster.Variant variant : cluster.variants()) {
                wanted.add(variant.artist().id());
            }
        }
        Map<String, List<SampleTrack>> samples = new LinkedHashMap<>();
        if (wanted.isEmpty() || tracks == null) {
            return samples;
        }
        for (Track track : tracks) {
            // Tracks with no artist or no usable id are skipped.
            if (track.artist() == null || track.id() == null || track.id().isBlank()) {
                continue;
            }
            String id = track.artist().id();
            if (!wanted.contains(id)) {
                continue;
            }
            // The list is created on the first matching track, even if that track has no usable
            // title; a variant whose tracks all lack titles maps to an empty list.
            List<SampleTrack> titles = samples.computeIfAbsent(id, k -> new ArrayList<>());
            // The first three titled tracks in list order are kept, and later ones are ignored.
            if (titles.size() < SAMPLE_LIMIT && track.title() != null && !track.title().isBlank()) {
                titles.add(new SampleTrack(track.id(), track.title()));
            }
        }
        return samples;
    }

    private static boolean clusterContains(ArtistCluster cluster, String artistId) {
        // suggestedCanonical() throws when a cluster has no variants, so any empty cluster makes
        // this lookup fail.
        return cluster.suggestedCanonical().id().equals(artistId)
                || cluster.variants().stream().anyMatch(v -> v.artist().id().equals(artistId));
    }
}
