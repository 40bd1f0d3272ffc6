/*
 * Presents a set of filesystem roots as a track library. open scans the primary and extra roots,
 * adds tracks that only .m3u playlists reference, and keeps the result in an in-memory list that
 * the package-private replace and remove methods update. Playlist queries, the sidebar tree and
 * browse folders go to one M3uPlaylistStore built over the same roots, with the first root as
 * primary. The playlist port, writer and maintenance objects share that store and this instance.
 * Features this provider has no data for, such as cues, tags, soft deletes and search, answer with
 * empty lists, empty optionals or zero.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.PlaylistTree;

import java.util.Optional;

/**
 * File-only track library: audio files + {@code .m3u} playlists on disk.
 */
public final class FilesystemTrackLibrary implements TrackLibrary {

    /**
     * Absolute, normalized and never empty. The first entry is the primary root, used for the
     * playlist store and as the fallback in owningRootFor.
     */
    private final java.util.List<java.nio.file.Path> roots;
    private final java.nio.file.Path trashDir;
    /**
     * Mutable working copy of the caller's list. tracks() returns snapshots of it, so later
     * replace or remove calls don't change lists already handed out.
     */
    private final java.util.List<fr.zalritia.diggo.lib.model.Track> tracks;
    private final M3uPlaylistStore playlistStore;
    private final FilesystemPlaylistPort playlistPort;
    private final FilesystemLibraryWriter writer;
    private final FilesystemMaintenance maintenance;

    FilesystemTrackLibrary(java.util.List<java.nio.file.Path> roots, java.nio.file.Path trashDir,
                           java.util.List<fr.zalritia.diggo.lib.model.Track> tracks) {
        // Rejecting an empty list keeps every later getFirst() call valid.
        if (roots == null || roots.isEmpty()) {
            throw new IllegalArgumentException("roots must not be empty");
        }
        // Normalizing here lets owningRootFor use startsWith, which compares whole path elements,
        // so a file under /music matches even when the caller passed /music/./ or a relative path.
        this.roots = java.util.List.copyOf(roots.stream()
                .map(p -> p.toAbsolutePath().normalize())
                .toList());
        this.trashDir = trashDir;
        this.tracks = new java.util.ArrayList<>(tracks);
        // The store gets the normalized primary root plus the remaining roots as extras;
        // subList(1, size) is empty when there is a single root.
        this.playlistStore = new M3uPlaylistStore(this.roots.getFirst(),
                this.roots.subList(1, this.roots.size()));
        // These three collaborators receive this, so they are created last, once roots, trashDir,
        // tracks and the store are assigned.
        this.playlistPort = new FilesystemPlaylistPort(playlistStore, this);
        this.writer = new FilesystemLibraryWriter(this, playlistStore);
        this.maintenance = new FilesystemMaintenance(this, playlistStore);
    }

    /**
     * Single-root variant. A null trashDir is accepted here but makes writer() throw later.
     */
    static FilesystemTrackLibrary open(java.nio.file.Path primary, java.nio.file.Path trashDir) {
        return open(primary, java.util.List.of(), trashDir);
    }

    static FilesystemTrackLibrary open(java.nio.file.Path primary,
                                       java.util.List<java.nio.file.Path> extraRoots,
                                       java.nio.file.Path trashDir) {
        // extraRoots may be null. allRoots keeps the primary first, so it stays the primary root
        // inside the constructor.
        var scanned = FilesystemScanner.scan(primary, extraRoots);
        var allRoots = new java.util.ArrayList<java.nio.file.Path>();
        allRoots.add(primary);
        if (extraRoots != null) {
            allRoots.addAll(extraRoots);
        }
        var withMissing = MissingM3uTracks.merge(scanned, allRoots);
        return new FilesystemTrackLibrary(allRoots, trashDir, withMissing);
    }

    java.nio.file.Path root() {
        return roots.getFirst();
    }

    /**
     * Returns the first root in configured order that contains the file. With roots /music and
     * /music/extra, the file /music/extra/x.mp3 maps to /music. A file outside every root falls
     * back to the primary root rather than null.
     */
    java.nio.file.Path owningRootFor(java.nio.file.Path file) {
        var abs = file.toAbsolutePath().normalize();
        for (java.nio.file.Path root : roots) {
            if (abs.startsWith(root)) {
                return root;
            }
        }
        return roots.getFirst();
    }

    java.nio.file.Path trashDir() {
        return trashDir;
    }

    /**
     * Upsert: replaces the first track with the same id in place, keeping its position, or appends
     * when none matches.
     */
    void replaceTrack(fr.zalritia.diggo.lib.model.Track updated) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id().equals(updated.id())) {
                tracks.set(i, updated);
                return;
            }
        }
        tracks.add(updated);
    }

    /**
     * Used when an update changes a track's id. The entry holding oldId is overwritten in place,
     * and an unknown oldId throws instead of appending.
     */
    void replaceTrackId(String oldId, fr.zalritia.diggo.lib.model.Track updated) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).id().equals(oldId)) {
                tracks.set(i, updated);
                return;
            }
        }
        throw new fr.zalritia.diggo.lib.DiggoException("Track not found: " + oldId);
    }

    /**
     * Removes every track with this id and does nothing when none matches.
     */
    void removeTrack(String id) {
        tracks.removeIf(t -> t.id().equals(id));
    }

    /**
     * Ids containing a colon are converted with LibraryIds.opaque for this provider before lookup;
     * other ids are looked up as given. The error message reports the id the caller passed.
     */
    fr.zalritia.diggo.lib.model.Track requireTrack(String id) {
        String lookup = id;
        if (id != null && id.contains(":")) {
            lookup = fr.zalritia.diggo.lib.library.LibraryIds.opaque(providerId(), id);
        }
        return trackById(lookup).orElseThrow(() ->
                new fr.zalritia.diggo.lib.DiggoException("Track not found: " + id));
    }

    @Override
    public String providerId() {
        return "filesystem";
    }

    @Override
    public fr.zalritia.diggo.lib.library.LibraryCapabilities capabilities() {
        return fr.zalritia.diggo.lib.library.LibraryCapabilities.filesystem();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Track> tracks() {
        return java.util.List.copyOf(tracks);
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Track> deletedTracks() {
        return java.util.List.of();
    }

    @Override
    public java.util.Optional<fr.zalritia.diggo.lib.model.Track> trackById(String id) {
        // Linear scan; the first match wins.
        return tracks.stream().filter(t -> t.id().equals(id)).findFirst();
    }

    @Override
    public java.util.Optional<fr.zalritia.diggo.lib.model.Track> deletedTrackById(String id) {
        return java.util.Optional.empty();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Track> search(String query, int limit) {
        return java.util.List.of();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Cue> cuesOf(String trackId) {
        return java.util.List.of();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef> playlistsOf(String trackId) {
        // Bare ids get the provider prefix before reaching the port; ids that already contain a
        // colon pass through.
        return playlistPort.playlistsOf(qualifyTrackId(trackId));
    }

    @Override
    public fr.zalritia.diggo.lib.model.PlaylistTree playlistTree() {
        return sidebarTree(false);
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Track> tracksOf(String playlistId) {
        return playlistPort.tracksOf(qualifyPlaylistId(playlistId));
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Genre> genres() {
        // Keyed by genre name. The Genre object of the first track carrying each name is kept, in
        // track order, and tracks without a non-blank genre name are skipped.
        var byId = new java.util.LinkedHashMap<String, fr.zalritia.diggo.lib.model.Genre>();
        for (fr.zalritia.diggo.lib.model.Track t : tracks) {
            if (t.genre() != null && t.genre().name() != null && !t.genre().name().isBlank()) {
                byId.putIfAbsent(t.genre().name(), t.genre());
            }
        }
        return java.util.List.copyOf(byId.values());
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Genre> activeGenres() {
        return genres();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.metadata.GenreInfo> genresWithTrackCounts(
            java.util.List<fr.zalritia.diggo.lib.model.Track> trackList) {
        return fr.zalritia.diggo.lib.metadata.GenreInfos.withTrackCounts(genres(), trackList);
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Artist> artists() {
        // Same first-wins dedupe as genres, keyed by artist name.
        var byName = new java.util.LinkedHashMap<String, fr.zalritia.diggo.lib.model.Artist>();
        for (fr.zalritia.diggo.lib.model.Track t : tracks) {
            if (t.artist() != null && t.artist().name() != null && !t.artist().name().isBlank()) {
                byName.putIfAbsent(t.artist().name(), t.artist());
            }
        }
        return java.util.List.copyOf(byName.values());
    }

    @Override
    public java.util.Map<String, Integer> artistsWithTrackCount() {
        // Counts tracks per artist name in first-seen order, so tracks by A, B, A give {A=2, B=1}.
        // Missing or blank artist names are not counted.
        var counts = new java.util.LinkedHashMap<String, Integer>();
        for (fr.zalritia.diggo.lib.model.Track t : tracks) {
            if (t.artist() != null && t.artist().name() != null && !t.artist().name().isBlank()) {
                counts.merge(t.artist().name(), 1, Integer::sum);
            }
        }
        return counts;
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.MyTag> myTags() {
        return java.util.List.of();
    }

    @Override
    public java.util.Optional<fr.zalritia.diggo.lib.library.PlaylistPort> playlists() {
        return java.util.Optional.of(playlistPort);
    }

    @Override
    public boolean playlistExists(String playlistId) {
        return playlistPort.exists(qualifyPlaylistId(playlistId));
    }

    @Override
    public fr.zalritia.diggo.lib.model.PlaylistTree playlistsIncludingEmpty() {
        return sidebarTree(true);
    }

    @Override
    public java.util.List<java.util.LinkedHashMap<String, String>> fetchSoftDeletedRows(String tableName)
            throws java.sql.SQLException {
        return java.util.List.of();
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.playlist.EmptyPlaylist> emptyPlaylists() {
        return playlistPort.emptyPlaylists();
    }

    M3uPlaylistStore playlistStore() {
        return playlistStore;
    }

    @Override
    public Optional<java.nio.file.Path> resolveBrowseFolder(String folderId) {
        return playlistStore.resolveFolderPath(folderId);
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Track> tracksUnderBrowseFolder(String folderId) {
        return playlistStore.tracksUnder(folderId, tracks);
    }

    /** Resolve a filesystem browse folder id. */
    public Optional<java.nio.file.Path> resolveFolder(String folderId) {
        return resolveBrowseFolder(folderId);
    }

    /** Tracks on disk under a filesystem browse folder. */
    public java.util.List<fr.zalritia.diggo.lib.model.Track> tracksUnderFolder(String folderId) {
        return tracksUnderBrowseFolder(folderId);
    }

    /**
     * Directory view only, without the synthetic root node that sidebarTree wraps around it.
     */
    public PlaylistTree filesystemDirTree() {
        return playlistStore.buildDirTree(tracks);
    }

    /**
     * Wraps two trees under the synthetic folders "filesystem:playlists" and "filesystem:fs-root".
     * includeEmptyLeaves only affects the playlist half; the directory half is built the same
     * either way.
     */
    private fr.zalritia.diggo.lib.model.PlaylistTree sidebarTree(boolean includeEmptyLeaves) {
        var playlists = playlistStore.buildTree(tracks, includeEmptyLeaves);
        var dirs = playlistStore.buildDirTree(tracks);
        var playlistsRoot = new fr.zalritia.diggo.lib.model.PlaylistTreeNode(
                "filesystem:playlists", "Playlists", true, false, null,
                reparent(playlists.roots(), "filesystem:playlists"), 0);
        var fsRoot = new fr.zalritia.diggo.lib.model.PlaylistTreeNode(
                "filesystem:fs-root", "File system", true, false, null,
                reparent(dirs.roots(), "filesystem:fs-root"), 0);
        return new fr.zalritia.diggo.lib.model.PlaylistTree(java.util.List.of(playlistsRoot, fsRoot));
    }

    /**
     * Rebuilds only the top-level nodes with the new parentId. Their children lists are reused as
     * they are.
     */
    private static java.util.List<fr.zalritia.diggo.lib.model.PlaylistTreeNode> reparent(
            java.util.List<fr.zalritia.diggo.lib.model.PlaylistTreeNode> nodes, String parentId) {
        return nodes.stream()
                .map(n -> new fr.zalritia.diggo.lib.model.PlaylistTreeNode(
                        n.id(), n.name(), n.isFolder(), n.isSmartPlaylist(), parentId,
                        n.children(), n.trackCount(), n.totalDuration()))
                .toList();
    }

    private String qualifyPlaylistId(String playlistId) {
        // Null or blank ids are returned unchanged, leaving the port to handle them. A colon marks
        // an id as already qualified, so "a.m3u" is qualified but "filesystem:a.m3u" is left as
        // is.
        if (playlistId == null || playlistId.isBlank()) {
            return playlistId;
        }
        return playlistId.contains(":")
                ? playlistId
                : fr.zalritia.diggo.lib.library.LibraryIds.qualify(providerId(), playlistId);
    }

    private String qualifyTrackId(String trackId) {
        if (trackId == null || trackId.isBlank()) {
            return trackId;
        }
        return trackId.contains(":")
                ? trackId
                : fr.zalritia.diggo.lib.library.LibraryIds.qualify(providerId(), trackId);
    }

    @Override
    public int countOrphanArtists() {
        return 0;
    }

    @Override
    public java.util.List<fr.zalritia.diggo.lib.model.Artist> listOrphanArtists() {
        return java.util.List.of();
    }

    @Override
    public int countDeletedTracks() {
        return 0;
    }

    @Override
    public int countSoftDeleted(String tableName) {
        return 0;
    }

    @Override
    public java.util.Optional<fr.zalritia.diggo.lib.library.CuePort> cues() {
        return java.util.Optional.empty();
    }

    @Override
    public fr.zalritia.diggo.lib.library.LibraryWriter writer() {
        // A library opened without a trash directory can still be read, but asking for the writer
        // fails here with IllegalStateException.
        if (trashDir == null) {
            throw new IllegalStateException("Filesystem library opened without trash directory");
        }
        return writer;
    }

    @Override
    public java.util.Optional<fr.zalritia.diggo.lib.library.MaintenancePort> maintenance() {
        return java.util.Optional.of(maintenance);
    }

    @Override
    public void close() {
        // no resources
    }
}
