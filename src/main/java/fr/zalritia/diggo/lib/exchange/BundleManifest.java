package fr.zalritia.diggo.lib.exchange;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Instant;
import java.util.List;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.cfg.DateTimeFeature;
import tools.jackson.databind.json.JsonMapper;

/**
 * The JSON manifest of a DIGGO exchange bundle.
 *
 * @param version   the bundle format version ({@link #PLAYLIST_VERSION} or
 *                  {@link #SOIREE_VERSION})
 * @param bundleId  the bundle identifier
 * @param createdAt export timestamp
 * @param playlist  the single playlist, or the first playlist of a soirée
 *                  bundle (null when there is none)
 * @param removals  personal titles deleted since the previous export of the
 *                  same playlist (never null in the compact constructor)
 * @param soiree    non-null when the bundle carries a whole DIGGO soirée
 * @param playlists all the playlists of a soirée bundle
 *                  (may be empty — never null in the compact constructor)
 */
public record BundleManifest(
        @JsonProperty("version") int version,
        @JsonProperty("bundleId") String bundleId,
        @JsonProperty("createdAt") Instant createdAt,
        @JsonProperty("playlist") PlaylistData playlist,
        @JsonProperty("removals") List<BundleRemoval> removals,
        @JsonProperty("soiree") SoireeData soiree,
        @JsonProperty("playlists") List<PlaylistData> playlists) {

    /** The bundle format version of a single playlist. */
    public static final int PLAYLIST_VERSION = 1;

    /** The bundle format version of a bundle carrying a DIGGO soirée. */
    public static final int SOIREE_VERSION = 2;

    /**
     * Dates are written as ISO-8601 text rather than numbers, and unknown JSON properties are
     * ignored, so a manifest carrying fields this record lacks still reads.
     */
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DateTimeFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    /**
     * Null lists from JSON or callers become empty lists here, so every accessor can iterate
     * removals and playlists without a null check; non-null lists are kept as given, not copied.
     */
    public BundleManifest {
        removals = removals == null ? List.of() : removals;
        playlists = playlists == null ? List.of() : playlists;
    }

    /**
     * The bundle of a single playlist (no {@code soiree} block).
     *
     * @param removals titles removed since the previous export of this
     *                 playlist (see {@link BundleSnapshot#computeRemovals})
     */
    public BundleManifest(int version, String bundleId, Instant createdAt,
                          PlaylistData playlist, List<BundleRemoval> removals) {
        // no soirée: the canonical constructor turns the null playlists into an empty list
        this(version, bundleId, createdAt, playlist, removals, null, null);
    }

    /** Convenience constructor from flat fields. */
    public BundleManifest(int version, String bundleId, Instant createdAt,
                          String playlistName, List<BundleTrack> tracks,
                          List<BundleRemoval> removals) {
        // The flat fields are wrapped into one PlaylistData, whose own constructor turns null
        // tracks into an empty list.
        this(version, bundleId, createdAt, new PlaylistData(playlistName, tracks), removals);
    }

    /**
     * A bundle carrying a whole DIGGO soirée — see {@link SoireeData}.
     * {@link #playlist} is the first playlist, null if there are none.
     */
    public static BundleManifest soiree(String bundleId, Instant createdAt,
                                        String soireeName, List<PlaylistData> playlists) {
        // The list is copied once and reused as both playlists and the source of the first
        // playlist, so later changes to the caller's list cannot make the two disagree.
        List<PlaylistData> all = playlists == null ? List.of() : List.copyOf(playlists);
        // A soirée bundle always carries no removals and always uses SOIREE_VERSION; playlist is
        // null only when the soirée has no playlists.
        return new BundleManifest(SOIREE_VERSION, bundleId, createdAt,
                all.isEmpty() ? null : all.getFirst(), List.of(),
                new SoireeData(soireeName), all);
    }

    /** Is this bundle carried as a DIGGO soirée? */
    public boolean hasSoiree() {
        return soiree != null;
    }

    /** The soirée name, null for a single-playlist bundle. */
    public String soireeName() {
        return soiree == null ? null : soiree.name();
    }

    /**
     * Every playlist of the bundle — the {@code playlists} of a soirée
     * bundle, the single {@code playlist} otherwise.
     */
    public List<PlaylistData> allPlaylists() {
        // A single-playlist bundle is recognised by having no soirée block and no playlists list;
        // a soirée bundle with zero playlists returns the empty list instead of falling back to
        // playlist.
        if (playlists.isEmpty() && soiree == null) {
            return playlist == null ? List.of() : List.of(playlist);
        }
        return playlists;
    }

    /** The first playlist's name (single-playlist bundles). */
    public String playlistName() {
        return playlist == null ? null : playlist.name();
    }

    /** The first playlist's titles. */
    public List<BundleTrack> tracks() {
        // An empty list rather than null when there is no first playlist.
        return playlist == null ? List.of() : playlist.tracks();
    }

    /** @throws Exception if serialization fails */
    public String toJson() throws Exception {
        return MAPPER.writeValueAsString(this);
    }

    /** @throws Exception if the JSON is malformed */
    public static BundleManifest fromJson(String json) throws Exception {
        return MAPPER.readValue(json, BundleManifest.class);
    }

    /**
     * A playlist of a bundle: its name and its titles.
     * @param name   the playlist name
     * @param tracks the playlist titles (never null in the compact constructor)
     */
    public record PlaylistData(
            @JsonProperty("name") String name,
            @JsonProperty("tracks") List<BundleTrack> tracks) {
        public PlaylistData {
            tracks = tracks == null ? List.of() : tracks;
        }
    }

    /**
     * The DIGGO soirée carried by a {@value #SOIREE_VERSION} bundle: its name.
     */
    public record SoireeData(@JsonProperty("name") String name) {
    }
}
