/*
 * Reads, edits and reorganises M3U playlist files found by walking every scan root, and turns them
 * into a PlaylistTree whose folder nodes follow the directories that hold the files. No playlist
 * data is cached: each call rescans the disk through listM3uFiles and matches ids by recomputing
 * each file's id relative to its owning root. File contents pass through readM3u into mutable
 * M3uEntry objects, are changed in memory, and are written back whole by writeM3u, with paths
 * stored relative to the playlist's own directory. Moves resolve every entry to an absolute path
 * first, move on disk, then rewrite entries relative to the new location so they still point at
 * the same audio. FilesystemDirTreeBuilder handles folder browsing over the same root list.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.fs.FsJunk;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.LibraryIds;
import fr.zalritia.diggo.lib.model.PlaylistRef;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.EmptyPlaylist;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Storage and tree building for {@code .m3u} / {@code .m3u8} playlist files under the
 * primary root and any extra scan roots.
 * <p>
 * The playlist tree mirrors the folder structure the playlist files live in.
 * </p>
 * <p>Playlist ids are paths relative to the owning scan root.</p>
 */
final class M3uPlaylistStore {

    /**
     * Prefix given to LibraryIds to convert between qualified ids and the opaque relative-path ids
     * compared against files on disk.
     */
    private static final String PROVIDER_ID = "filesystem";

    private final Path primaryRoot;
    /**
     * Primary root first, then the extra roots, all absolute and normalized; order matters because
     * owningRoot returns the first root that contains a path.
     */
    private final List<Path> roots;
    private final FilesystemDirTreeBuilder dirTreeBuilder;

    M3uPlaylistStore(Path primaryRoot) {
        this(primaryRoot, List.of());
    }

    M3uPlaylistStore(Path primaryRoot, List<Path> extraRoots) {
        // Normalizing here lets the later startsWith and equals checks compare against paths that
        // are normalized the same way.
        this.primaryRoot = primaryRoot.toAbsolutePath().normalize();
        List<Path> all = new ArrayList<>();
        all.add(this.primaryRoot);
        // A null list or null elements are skipped; repeated roots are kept, and listM3uFiles
        // drops files seen twice by absolute path.
        if (extraRoots != null) {
            for (Path extra : extraRoots) {
                if (extra != null) {
                    all.add(extra.toAbsolutePath().normalize());
                }
            }
        }
        // Immutable, and the same list is handed to the directory tree builder so both see
        // identical roots.
        this.roots = List.copyOf(all);
        this.dirTreeBuilder = new FilesystemDirTreeBuilder(this.roots);
    }

    PlaylistTree buildDirTree(List<Track> catalog) {
        return dirTreeBuilder.buildDirTree(catalog);
    }

    Optional<Path> resolveFolderPath(String qualifiedFolderId) {
        return dirTreeBuilder.resolveFolderPath(qualifiedFolderId);
    }

    List<Track> tracksUnder(String qualifiedFolderId, List<Track> catalog) {
        return dirTreeBuilder.tracksUnder(qualifiedFolderId, catalog);
    }

    /**
     * Builds folder nodes from the directories containing playlists, attaches each playlist as a
     * leaf, and returns the top-level nodes sorted by name; includeEmptyLeaves only filters
     * playlists at a root's top level.
     */
    PlaylistTree buildTree(List<Track> catalog, boolean includeEmptyLeaves) {
        List<Path> m3uFiles = listM3uFiles();
        Map<String, FolderBuilder> folders = new LinkedHashMap<>();
        List<LeafEntry> leaves = new ArrayList<>();

        for (Path m3u : m3uFiles) {
            Path owningRoot = owningRoot(m3u);
            Path parent = m3u.getParent();
            // An empty key means the file sits directly in its root; otherwise it is the NFC,
            // slash-separated relative directory, e.g. root /music and file /music/Rock/80s/a.m3u
            // give "Rock/80s".
            String parentKey = parent == null || parent.equals(owningRoot)
                    ? ""
                    : relativeNfc(parent, owningRoot);
            // Registers "Rock" and "Rock/80s" separately, so an intermediate folder with no
            // playlist of its own still becomes a node.
            ensureFolderChain(folders, parentKey, owningRoot);

            // Count and duration cover only entries that match a catalog track; entries pointing
            // at unknown files add nothing.
            List<Track> members = resolveTracks(m3u, catalog);
            int count = members.size();
            // Tracks with no known length add zero, so the total is a lower bound.
            Duration duration = members.stream()
                    .map(t -> t.length() != null ? t.length() : Duration.ZERO)
                    .reduce(Duration.ZERO, Duration::plus);
            String leafId = qualifyPlaylistId(m3u);
            // A null folder id marks a leaf that belongs at the tree's top level.
            String folderId = parentKey.isEmpty() ? null : folderIdForKey(parentKey, owningRoot);
            leaves.add(new LeafEntry(leafId, playlistDisplayName(m3u), folderId, count, duration));
        }

        Map<String, List<LeafEntry>> leavesByFolder = new HashMap<>();
        for (LeafEntry leaf : leaves) {
            // Keys are opaque ids because buildFolderNode looks its leaves up by the opaque form
            // of the folder's qualified id.
            String key = leaf.folderId == null ? "" : opaqueFolderId(leaf.folderId);
            leavesByFolder.computeIfAbsent(key, k -> new ArrayList<>()).add(leaf);
        }

        List<PlaylistTreeNode> roots = new ArrayList<>();
        for (Map.Entry<String, FolderBuilder> e : folders.entrySet()) {
            // Only single-segment keys start a subtree; deeper folders are reached through
            // buildFolderNode's recursion.
            if (e.getKey().isEmpty() || !isTopLevelFolderKey(e.getKey())) {
                continue;
            }
            roots.add(buildFolderNode(e.getKey(), folders, leavesByFolder));
        }
        for (LeafEntry leaf : leavesByFolder.getOrDefault("", List.of())) {
            if (!includeEmptyLeaves && leaf.trackCount == 0) {
                continue;
            }
            roots.add(toLeafNode(leaf, null));
        }
        // Folders and playlists are sorted together by plain String order of their names, so
        // comparison is case-sensitive.
        roots.sort(Comparator.comparing(PlaylistTreeNode::name));
        return new PlaylistTree(roots);
    }

    /**
     * Returns catalog tracks in file order, keeping repeats and dropping entries with no catalog
     * match; an unknown id throws DiggoException.
     */
    List<Track> tracksOf(String qualifiedPlaylistId, List<Track> catalog) {
        Path m3u = requireM3uPath(qualifiedPlaylistId);
        return resolveTracks(m3u, catalog);
    }

    boolean exists(String qualifiedPlaylistId) {
        // Costs a full scan of every root, since ids are recomputed from files each time.
        return findM3uPath(LibraryIds.opaque(PROVIDER_ID, qualifiedPlaylistId)).isPresent();
    }

    /**
     * Returns one reference per occurrence, so a track listed twice in one playlist yields two
     * refs; an unknown id or a track without a file gives an empty list.
     */
    List<PlaylistRef> playlistsOf(String qualifiedTrackId, List<Track> catalog) {
        String opaqueTrackId = LibraryIds.opaque(PROVIDER_ID, qualifiedTrackId);
        Track track = catalog.stream().filter(t -> t.id().equals(opaqueTrackId)).findFirst().orElse(null);
        if (track == null || track.filePath() == null) {
            return List.of();
        }
        Path audio = track.filePath().toAbsolutePath().normalize();
        // Empty leaves are included so top-level playlists with no catalog matches are still
        // searched.
        PlaylistTree tree = buildTree(catalog, true);
        List<PlaylistRef> refs = new ArrayList<>();
        for (PlaylistTreeNode leaf : tree.allPlaylists()) {
            Path m3u = requireM3uPath(leaf.id());
            List<Path> entries = rawResolvedPaths(m3u);
            // Positions are 1-based over all resolvable entries, including ones for files missing
            // from the catalog, while trackCount counts only catalog matches.
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).equals(audio)) {
                    refs.add(new PlaylistRef(
                            leaf.id(), leaf.name(), i + 1, leaf.trackCount(), tree.folderPath(leaf.id())));
                }
            }
        }
        return refs;
    }

    /**
     * A playlist counts as empty when none of its entries match the catalog, even if the file
     * lists paths that no longer exist.
     */
    List<EmptyPlaylist> emptyPlaylists(List<Track> catalog) {
        List<EmptyPlaylist> empty = new ArrayList<>();
        PlaylistTree tree = buildTree(catalog, true);
        for (PlaylistTreeNode leaf : tree.allPlaylists()) {
            if (leaf.trackCount() == 0) {
                empty.add(new EmptyPlaylist(leaf.id(), leaf.name(), leaf.parentId()));
            }
        }
        return empty;
    }

    /**
     * A null or blank name becomes "playlist"; the file is always .m3u8 holding only the header,
     * and the parent directory is created when missing.
     */
    String createPlaylist(String name, String parentQualifiedId) throws IOException {
        String sanitized = PathSanitizer.sanitize(name != null && !name.isBlank() ? name : "playlist");
        Path parentDir = resolveParentDirectory(parentQualifiedId);
        Path target = parentDir.resolve(sanitized + ".m3u8");
        // An existing file stops the call before anything is written.
        if (Files.exists(target)) {
            throw new DiggoException("Playlist already exists: " + target);
        }
        Files.createDirectories(parentDir);
        Files.writeString(target, "#EXTM3U\n", StandardCharsets.UTF_8);
        return qualifyPlaylistId(target);
    }

    /**
     * Unlike the playlist methods, the returned id comes from FilesystemSidebarIds.dirId rather
     * than a provider-qualified relative id.
     */
    String createFolder(String name, String parentQualifiedId) throws IOException {
        String sanitized = PathSanitizer.sanitize(name != null && !name.isBlank() ? name : "folder");
        Path parentDir = resolveParentDirectory(parentQualifiedId);
        Path target = parentDir.resolve(sanitized);
        if (Files.exists(target)) {
            throw new DiggoException("Folder already exists: " + target);
        }
        Files.createDirectories(target);
        return FilesystemSidebarIds.dirId(target);
    }

    /**
     * The id is tried as a playlist first and only then as a folder; a name that sanitizes to
     * blank or "_" is refused before any lookup.
     */
    String rename(String qualifiedId, String newName) throws IOException {
        String sanitized = PathSanitizer.sanitize(newName);
        if (sanitized == null || sanitized.isBlank() || "_".equals(sanitized)) {
            throw new IllegalArgumentException("name must not be blank");
        }
        Optional<Path> m3u = findM3uPath(LibraryIds.opaque(PROVIDER_ID, qualifiedId));
        if (m3u.isPresent()) {
            Path source = m3u.get();
            String ext = m3uExtension(source);
            // The original extension keeps its case: "Mix.M3U" renamed to "Chill" becomes
            // "Chill.M3U".
            Path target = source.getParent().resolve(sanitized + ext);
            // Renaming to the current name passes this check and the move helper then returns
            // without touching the file.
            if (Files.exists(target) && !target.equals(source)) {
                throw new DiggoException("Playlist already exists: " + target);
            }
            moveM3uPreservingEntries(source, target);
            return qualifyPlaylistId(target);
        }
        // Throws DiggoException when the id names neither a playlist nor a folder.
        Path folder = requireDirectory(qualifiedId);
        Path target = folder.getParent().resolve(sanitized);
        if (Files.exists(target) && !target.equals(folder)) {
            throw new DiggoException("Folder already exists: " + target);
        }
        // Every playlist inside the folder has its entries rewritten so paths into and out of the
        // folder still resolve after the move.
        moveDirectoryPreservingPlaylistEntries(folder, target);
        Path owningRoot = owningRoot(target);
        // The id is recomputed against whichever root contains the new location.
        return LibraryIds.qualify(PROVIDER_ID, RelativePathIds.id(owningRoot, target));
    }

    String move(String qualifiedId, String newParentQualifiedId) throws IOException {
        // A null, blank or section-root parent means the primary root, the same rule as for
        // creation.
        Path destinationParent = resolveParentDirectory(newParentQualifiedId);
        Optional<Path> m3u = findM3uPath(LibraryIds.opaque(PROVIDER_ID, qualifiedId));
        if (m3u.isPresent()) {
            Path source = m3u.get();
            Path target = destinationParent.resolve(source.getFileName().toString());
            if (Files.exists(target) && !target.equals(source)) {
                throw new DiggoException("Playlist already exists: " + target);
            }
            Files.createDirectories(destinationParent);
            moveM3uPreservingEntries(source, target);
            return qualifyPlaylistId(target);
        }
        Path folder = requireDirectory(qualifiedId);
        Path target = destinationParent.resolve(folder.getFileName().toString());
        Path destNorm = destinationParent.toAbsolutePath().normalize();
        Path folderNorm = folder.toAbsolutePath().normalize();
        // Path.startsWith compares name elements, so moving /r/A into /r/A/B is refused while
        // /r/AB is not treated as inside /r/A.
        if (destNorm.equals(folderNorm) || destNorm.startsWith(folderNorm)) {
            throw new IllegalArgumentException("Cannot move a folder into itself or a descendant");
        }
        if (Files.exists(target) && !target.equals(folder)) {
            throw new DiggoException("Folder already exists: " + target);
        }
        Files.createDirectories(destinationParent);
        moveDirectoryPreservingPlaylistEntries(folder, target);
        Path owningRoot = owningRoot(target);
        return LibraryIds.qualify(PROVIDER_ID, RelativePathIds.id(owningRoot, target));
    }

    void deletePlaylist(String qualifiedPlaylistId) throws IOException {
        Path m3u = requireM3uPath(qualifiedPlaylistId);
        // The lookup already throws when the playlist is unknown; deleteIfExists only tolerates
        // the file vanishing in between.
        Files.deleteIfExists(m3u);
    }

    /**
     * Appends even when the track is already listed, writing an EXTINF line and a path relative to
     * the playlist; the track must have a file path, since relativeEntryLine dereferences it.
     */
    void addTrack(String qualifiedPlaylistId, Track track) throws IOException {
        Path m3u = requireM3uPath(qualifiedPlaylistId);
        ParsedM3u parsed = readM3u(m3u);
        String rel = relativeEntryLine(m3u, track.filePath());
        parsed.entries.add(new M3uEntry(extInfLine(track), rel));
        writeM3u(m3u, parsed);
    }

    /**
     * Removes every entry resolving to the track's file, so duplicates all go; the file is
     * rewritten even when nothing matched.
     */
    void removeTrack(String qualifiedPlaylistId, Track track) throws IOException {
        Path m3u = requireM3uPath(qualifiedPlaylistId);
        Path audio = track.filePath().toAbsolutePath().normalize();
        ParsedM3u parsed = readM3u(m3u);
        parsed.entries.removeIf(e -> {
            Path resolved = resolveEntryPath(m3u, e.pathLine);
            return resolved != null && resolved.equals(audio);
        });
        writeM3u(m3u, parsed);
    }

    /**
     * Listed tracks come first in the given order, then remaining resolvable entries in file
     * order, then unresolvable lines; e.g. entries a,b,c with order [c,a] become c,a,b.
     */
    void reorderTracks(String qualifiedPlaylistId, List<Track> orderedTracks) throws IOException {
        Path m3u = requireM3uPath(qualifiedPlaylistId);
        ParsedM3u parsed = readM3u(m3u);
        Map<Path, M3uEntry> byPath = new LinkedHashMap<>();
        List<M3uEntry> unresolved = new ArrayList<>();
        for (M3uEntry entry : parsed.entries) {
            Path resolved = resolveEntryPath(m3u, entry.pathLine);
            // Only the first entry per resolved path is kept; later entries for the same path
            // match neither branch and are dropped from the rewritten file.
            if (resolved != null && !byPath.containsKey(resolved)) {
                byPath.put(resolved, entry);
            } else if (resolved == null) {
                unresolved.add(entry);
            }
        }
        List<M3uEntry> reordered = new ArrayList<>();
        for (Track track : orderedTracks) {
            M3uEntry entry = byPath.remove(track.filePath().toAbsolutePath().normalize());
            if (entry != null) {
                reordered.add(entry);
            }
        }
        reordered.addAll(byPath.values());
        reordered.addAll(unresolved);
        parsed.entries = reordered;
        writeM3u(m3u, parsed);
    }

    /**
     * Repoints every entry, in every playlist, from one audio file to another; EXTINF lines are
     * left as they were and only changed files are rewritten.
     */
    void rewriteAudioPath(Path removedAudio, Path keptAudio) throws IOException {
        Path removed = removedAudio.toAbsolutePath().normalize();
        Path kept = keptAudio.toAbsolutePath().normalize();
        for (Path m3u : listM3uFiles()) {
            ParsedM3u parsed = readM3u(m3u);
            boolean changed = false;
            for (M3uEntry entry : parsed.entries) {
                Path resolved = resolveEntryPath(m3u, entry.pathLine);
                if (resolved != null && resolved.equals(removed)) {
                    entry.pathLine = relativeEntryLine(m3u, kept);
                    changed = true;
                }
            }
            if (changed) {
                writeM3u(m3u, parsed);
            }
        }
    }

    /**
     * Strips entries for the given file from every playlist, rewriting only files that lost an
     * entry.
     */
    void removeAudioPath(Path audio) throws IOException {
        Path removed = audio.toAbsolutePath().normalize();
        for (Path m3u : listM3uFiles()) {
            ParsedM3u parsed = readM3u(m3u);
            boolean changed = parsed.entries.removeIf(entry -> {
                Path resolved = resolveEntryPath(m3u, entry.pathLine);
                return resolved != null && resolved.equals(removed);
            });
            if (changed) {
                writeM3u(m3u, parsed);
            }
        }
    }

    /**
     * Moves each playlist into the folder holding all of its members, when they all share one
     * folder that lies inside a scan root.
     */
    void relocatePlaylistsNearMembers() throws IOException {
        // The file list is taken once before any move, so a playlist moved during the loop is not
        // visited again.
        for (Path m3u : List.copyOf(listM3uFiles())) {
            // Members are resolved paths from the file, whether or not the audio exists or is in
            // the catalog.
            List<Path> members = rawResolvedPaths(m3u);
            if (members.isEmpty()) {
                continue;
            }
            Path commonParent = members.getFirst().getParent();
            if (commonParent == null) {
                continue;
            }
            Path common = commonParent.toAbsolutePath().normalize();
            // E.g. entries /r/A/x.mp3 and /r/A/y.mp3 give common folder /r/A and the playlist
            // moves there.
            boolean allSame = members.stream()
                    .map(Path::getParent)
                    .filter(Objects::nonNull)
                    .map(p -> p.toAbsolutePath().normalize())
                    .allMatch(common::equals);
            if (!allSame) {
                continue;
            }
            Path currentDir = m3u.getParent() == null ? m3u.getFileSystem().getPath(".") : m3u.getParent().toAbsolutePath().normalize();
            // Playlists already in place are skipped, and a shared folder outside every scan root
            // never receives a playlist.
            if (currentDir.equals(common) || owningRootOrNull(common) == null) {
                continue;
            }
            Path target = common.resolve(m3u.getFileName().toString());
            // A different file with the same name at the destination leaves the playlist where it
            // is.
            if (Files.exists(target) && !target.equals(m3u.toAbsolutePath().normalize())) {
                continue;
            }
            moveM3uPreservingEntries(m3u, target);
        }
    }

    /**
     * Same first-match rule as owningRoot, but returns null instead of falling back to the primary
     * root.
     */
    private Path owningRootOrNull(Path file) {
        Path normalized = file.toAbsolutePath().normalize();
        for (Path scanRoot : roots) {
            if (normalized.startsWith(scanRoot)) {
                return scanRoot;
            }
        }
        return null;
    }

    /**
     * Entries are resolved against the old location before the move and relativized against the
     * new one after it; e.g. "../A/x.mp3" in /r/P/l.m3u8 becomes "x.mp3" when moved to /r/A.
     * Unresolvable lines stay verbatim.
     */
    private void moveM3uPreservingEntries(Path source, Path target) throws IOException {
        Path src = source.toAbsolutePath().normalize();
        Path dst = target.toAbsolutePath().normalize();
        if (src.equals(dst)) {
            return;
        }
        ParsedM3u parsed = readM3u(src);
        List<Path> absoluteEntries = new ArrayList<>();
        for (M3uEntry entry : parsed.entries) {
            absoluteEntries.add(resolveEntryPath(src, entry.pathLine));
        }
        if (dst.getParent() != null) {
            Files.createDirectories(dst.getParent());
        }
        // Files.move without options fails when the destination already exists.
        Files.move(src, dst);
        for (int i = 0; i < parsed.entries.size(); i++) {
            Path abs = absoluteEntries.get(i);
            if (abs != null) {
                parsed.entries.get(i).pathLine = relativeEntryLine(dst, abs);
            }
        }
        writeM3u(dst, parsed);
    }

    /**
     * Captures every playlist's absolute entries keyed by its path inside the folder, moves the
     * folder, then rewrites each playlist at its new path.
     */
    private void moveDirectoryPreservingPlaylistEntries(Path sourceDir, Path targetDir) throws IOException {
        Path src = sourceDir.toAbsolutePath().normalize();
        Path dst = targetDir.toAbsolutePath().normalize();
        if (src.equals(dst)) {
            return;
        }
        Map<Path, List<Path>> entriesByRelativeM3u = new LinkedHashMap<>();
        try (Stream<Path> walk = Files.walk(src)) {
            // This walk has no junk filter, so every playlist file inside the folder is rewritten.
            walk.filter(Files::isRegularFile)
                    .filter(M3uPlaylistStore::isM3u)
                    .sorted()
                    .forEach(m3uFile -> {
                        Path rel = src.relativize(m3uFile.toAbsolutePath().normalize());
                        ParsedM3u parsedFile = readM3u(m3uFile);
                        List<Path> absolutes = new ArrayList<>();
                        for (M3uEntry entry : parsedFile.entries) {
                            absolutes.add(resolveEntryPath(m3uFile, entry.pathLine));
                        }
                        entriesByRelativeM3u.put(rel, absolutes);
                    });
        }
        Files.move(src, dst);
        for (Map.Entry<Path, List<Path>> e : entriesByRelativeM3u.entrySet()) {
            Path m3u = dst.resolve(e.getKey());
            ParsedM3u parsed = readM3u(m3u);
            List<Path> absolutes = e.getValue();
            // Indexes line up with the captured list because the file was moved, not edited, so it
            // parses to the same entries.
            for (int i = 0; i < parsed.entries.size(); i++) {
                Path abs = absolutes.get(i);
                // Audio inside the moved folder follows it: /r/A/x.mp3 becomes /r/B/A/x.mp3 when
                // /r/A moves to /r/B/A; audio outside keeps its absolute path, so "../C/y.mp3"
                // becomes "../../C/y.mp3".
                if (abs != null && abs.startsWith(src)) {
                    abs = dst.resolve(src.relativize(abs));
                }
                if (abs != null) {
                    parsed.entries.get(i).pathLine = relativeEntryLine(m3u, abs);
                }
            }
            writeM3u(m3u, parsed);
        }
    }

    /**
     * Maps catalog tracks by normalized path, a later track with the same path replacing an
     * earlier one, then keeps file order and repeats.
     */
    private List<Track> resolveTracks(Path m3u, List<Track> catalog) {
        Map<Path, Track> byPath = new HashMap<>();
        for (Track t : catalog) {
            if (t.filePath() != null) {
                byPath.put(t.filePath().toAbsolutePath().normalize(), t);
            }
        }
        List<Track> result = new ArrayList<>();
        for (Path entry : rawResolvedPaths(m3u)) {
            Track track = byPath.get(entry);
            if (track != null) {
                result.add(track);
            }
        }
        return result;
    }

    /**
     * Drops comment and unparsable lines but keeps paths whose files do not exist.
     */
    private List<Path> rawResolvedPaths(Path m3u) {
        ParsedM3u parsed = readM3u(m3u);
        List<Path> paths = new ArrayList<>();
        for (M3uEntry entry : parsed.entries) {
            Path resolved = resolveEntryPath(m3u, entry.pathLine);
            if (resolved != null) {
                paths.add(resolved);
            }
        }
        return paths;
    }

    /**
     * Accepts three forms: empty or section root for the primary root, a folder-browse id resolved
     * by the tree builder, or a provider id matched against directories.
     */
    private Path resolveParentDirectory(String parentQualifiedId) {
        if (parentQualifiedId == null || parentQualifiedId.isBlank()
                || FilesystemSidebarIds.isSectionRoot(parentQualifiedId)) {
            return primaryRoot;
        }
        if (FilesystemSidebarIds.isFolderBrowseId(parentQualifiedId)) {
            return resolveFolderPath(parentQualifiedId)
                    .orElseThrow(() -> new DiggoException("Unknown playlist parent: " + parentQualifiedId));
        }
        String opaque = LibraryIds.opaque(PROVIDER_ID, parentQualifiedId);
        return findDirectoryByOpaqueId(opaque)
                .orElseThrow(() -> new DiggoException("Unknown playlist parent: " + parentQualifiedId));
    }

    /**
     * An empty opaque id means the primary root; otherwise each root is walked in order and the
     * first directory whose relative id matches wins.
     */
    private Optional<Path> findDirectoryByOpaqueId(String opaqueId) {
        if (opaqueId.isEmpty()) {
            return Optional.of(primaryRoot);
        }
        for (Path scanRoot : roots) {
            try (Stream<Path> walk = Files.walk(scanRoot)) {
                Optional<Path> found = walk.filter(Files::isDirectory)
                        .filter(p -> !p.equals(scanRoot))
                        .filter(p -> RelativePathIds.id(scanRoot, p).equals(opaqueId))
                        .findFirst();
                if (found.isPresent()) {
                    return found;
                }
            } catch (IOException e) {
                throw new DiggoException("Failed to resolve folder id", e);
            }
        }
        return Optional.empty();
    }

    private Path requireDirectory(String qualifiedFolderId) {
        if (FilesystemSidebarIds.isFolderBrowseId(qualifiedFolderId)) {
            return resolveFolderPath(qualifiedFolderId)
                    .orElseThrow(() -> new DiggoException("Folder not found: " + qualifiedFolderId));
        }
        String opaque = LibraryIds.opaque(PROVIDER_ID, qualifiedFolderId);
        return findDirectoryByOpaqueId(opaque)
                .orElseThrow(() -> new DiggoException("Folder not found: " + qualifiedFolderId));
    }

    private void discoverMarkedFolders(Map<String, FolderBuilder> folders) {
        for (Path scanRoot : roots) {
            try (Stream<Path> walk = Files.walk(scanRoot)) {
                walk.filter(Files::isDirectory)
                        .filter(p -> !p.equals(scanRoot))
                        .filter(p -> !FsJunk.isJunk(p, scanRoot))
                        .filter(PlaylistFolderMarker::existsIn)
                        .forEach(dir -> {
                            String key = relativeNfc(dir, scanRoot);
                            ensureFolderChain(folders, key, scanRoot);
                        });
            } catch (IOException e) {
                throw new DiggoException("Failed to scan marked playlist folders under " + scanRoot, e);
            }
        }
    }

    /**
     * Strips the extension case-insensitively but keeps the rest as written: "Mix.M3U8" shows as
     * "Mix".
     */
    private static String playlistDisplayName(Path m3u) {
        String fileName = m3u.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".m3u8")) {
            return fileName.substring(0, fileName.length() - ".m3u8".length());
        }
        if (lower.endsWith(".m3u")) {
            return fileName.substring(0, fileName.length() - ".m3u".length());
        }
        return fileName;
    }

    /**
     * Returns the extension as written so renames keep it; names without one get ".m3u8".
     */
    private static String m3uExtension(Path m3u) {
        String fileName = m3u.getFileName().toString();
        String lower = fileName.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".m3u8")) {
            return fileName.substring(fileName.length() - ".m3u8".length());
        }
        if (lower.endsWith(".m3u")) {
            return fileName.substring(fileName.length() - ".m3u".length());
        }
        return ".m3u8";
    }

    private Path requireM3uPath(String qualifiedPlaylistId) {
        String opaque = LibraryIds.opaque(PROVIDER_ID, qualifiedPlaylistId);
        return findM3uPath(opaque)
                .orElseThrow(() -> new DiggoException("Playlist not found: " + qualifiedPlaylistId));
    }

    /**
     * Linear scan over all playlists, comparing each file's id relative to its owning root.
     */
    private Optional<Path> findM3uPath(String opaqueId) {
        for (Path m3u : listM3uFiles()) {
            Path owningRoot = owningRoot(m3u);
            if (RelativePathIds.id(owningRoot, m3u).equals(opaqueId)) {
                return Optional.of(m3u);
            }
        }
        return Optional.empty();
    }

    /**
     * Walks roots in order, sorting each root's files by NFC relative path; a file reached through
     * two roots is kept once, and when two roots hold files with the same relative id only the
     * first root's file is listed. Returns an immutable list.
     */
    private List<Path> listM3uFiles() {
        Map<String, Path> filesByRelativeId = new LinkedHashMap<>();
        Set<Path> seenAbsolutePaths = new HashSet<>();
        for (Path scanRoot : roots) {
            try (Stream<Path> walk = Files.walk(scanRoot)) {
                walk.filter(Files::isRegularFile)
                        .filter(p -> !FsJunk.isJunk(p, scanRoot))
                        .filter(M3uPlaylistStore::isM3u)
                        .sorted(Comparator.comparing(p -> relativeNfc(p, scanRoot)))
                        .forEach(path -> {
                            Path normalized = path.toAbsolutePath().normalize();
                            String relativeId = RelativePathIds.id(scanRoot, normalized);
                            if (seenAbsolutePaths.add(normalized)) {
                                filesByRelativeId.putIfAbsent(relativeId, normalized);
                            }
                        });
            } catch (IOException e) {
                throw new DiggoException("Failed to scan playlists under " + scanRoot, e);
            }
        }
        return List.copyOf(filesByRelativeId.values());
    }

    /**
     * Paths outside every root fall back to the primary root, so their ids are computed relative
     * to it.
     */
    private Path owningRoot(Path file) {
        Path normalized = file.toAbsolutePath().normalize();
        for (Path scanRoot : roots) {
            if (normalized.startsWith(scanRoot)) {
                return scanRoot;
            }
        }
        return primaryRoot;
    }

    private static boolean isM3u(Path path) {
        String name = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    /**
     * Backslashes become slashes and the text is NFC-normalized, so a name stored with a combining
     * accent matches one stored precomposed.
     */
    private String relativeNfc(Path file, Path scanRoot) {
        Path rel = scanRoot.relativize(file.toAbsolutePath().normalize());
        return Normalizer.normalize(rel.toString().replace('\\', '/'), Normalizer.Form.NFC);
    }

    private String qualifyPlaylistId(Path m3u) {
        Path owningRoot = owningRoot(m3u);
        return LibraryIds.qualify(PROVIDER_ID, RelativePathIds.id(owningRoot, m3u));
    }

    /**
     * Turns a slash key back into a directory under the root using the platform separator, then
     * derives its qualified id.
     */
    private String folderIdForKey(String folderKey, Path scanRoot) {
        Path dir = folderKey.isEmpty()
                ? scanRoot
                : scanRoot.resolve(folderKey.replace("/", scanRoot.getFileSystem().getSeparator()));
        return LibraryIds.qualify(PROVIDER_ID, RelativePathIds.id(scanRoot, dir));
    }

    private String opaqueFolderId(String qualifiedFolderId) {
        return LibraryIds.opaque(PROVIDER_ID, qualifiedFolderId);
    }

    /**
     * Registers every prefix of the key: "a/b/c" adds "a", "a/b" and "a/b/c"; computeIfAbsent
     * keeps the first builder for a key, including its root.
     */
    private void ensureFolderChain(Map<String, FolderBuilder> folders, String parentKey, Path scanRoot) {
        if (parentKey.isEmpty()) {
            return;
        }
        String[] parts = parentKey.split("/");
        StringBuilder acc = new StringBuilder();
        for (String part : parts) {
            if (!acc.isEmpty()) {
                acc.append('/');
            }
            acc.append(part);
            String key = acc.toString();
            folders.computeIfAbsent(key, k -> new FolderBuilder(lastPathSegment(k), folderIdForKey(k, scanRoot), scanRoot));
        }
    }

    private boolean isTopLevelFolderKey(String key) {
        return !key.contains("/");
    }

    /**
     * Recursively collects child folders and this folder's leaves, scanning the whole folder map
     * at each level; folder nodes carry zero count and duration.
     */
    private PlaylistTreeNode buildFolderNode(String folderKey,
                                             Map<String, FolderBuilder> folders,
                                             Map<String, List<LeafEntry>> leavesByFolder) {
        FolderBuilder fb = folders.get(folderKey);
        String parentKey = parentFolderKey(folderKey);
        Path scanRoot = fb.scanRoot;
        String parentId = parentKey.isEmpty() ? null : folderIdForKey(parentKey, scanRoot);
        List<PlaylistTreeNode> children = new ArrayList<>();
        for (Map.Entry<String, FolderBuilder> e : folders.entrySet()) {
            if (isDirectChild(folderKey, e.getKey())) {
                children.add(buildFolderNode(e.getKey(), folders, leavesByFolder));
            }
        }
        String opaque = LibraryIds.opaque(PROVIDER_ID, fb.qualifiedId);
        for (LeafEntry leaf : leavesByFolder.getOrDefault(opaque, List.of())) {
            children.add(toLeafNode(leaf, fb.qualifiedId));
        }
        children.sort(Comparator.comparing(PlaylistTreeNode::name));
        return new PlaylistTreeNode(fb.qualifiedId, fb.name, true, false, parentId, children, 0, Duration.ZERO);
    }

    private static boolean isDirectChild(String parentKey, String childKey) {
        // The trailing slash stops "ab" from matching parent "a"; "a/b" is a direct child of "a",
        // "a/b/c" is not.
        if (!childKey.startsWith(parentKey + "/")) {
            return false;
        }
        String rest = childKey.substring(parentKey.length() + 1);
        return !rest.contains("/");
    }

    private static String parentFolderKey(String folderKey) {
        int slash = folderKey.lastIndexOf('/');
        return slash < 0 ? "" : folderKey.substring(0, slash);
    }

    private static String lastPathSegment(String key) {
        int slash = key.lastIndexOf('/');
        return slash < 0 ? key : key.substring(slash + 1);
    }

    private static PlaylistTreeNode toLeafNode(LeafEntry leaf, String parentQualifiedId) {
        return new PlaylistTreeNode(
                leaf.id,
                leaf.name,
                false,
                false,
                parentQualifiedId,
                List.of(),
                leaf.trackCount,
                leaf.totalDuration);
    }

    /**
     * Holds only path entries; the header and stray comment lines are dropped on read, and
     * writeM3u writes a fresh header.
     */
    private static final class ParsedM3u {
        List<M3uEntry> entries = new ArrayList<>();
    }

    private static final class M3uEntry {
        /**
         * Null when the path line had no preceding EXTINF line.
         */
        String extInf;
        String pathLine;

        M3uEntry(String extInf, String pathLine) {
            this.extInf = extInf;
            this.pathLine = pathLine;
        }
    }

    /**
     * E.g. playlist /r/P/l.m3u8 and audio /r/A/x.mp3 give "../A/x.mp3", always with forward
     * slashes.
     */
    private static String relativeEntryLine(Path m3u, Path audio) {
        Path m3uDir = m3u.getParent() != null ? m3u.getParent() : m3u.getFileSystem().getPath(".");
        Path rel = m3uDir.toAbsolutePath().normalize().relativize(audio.toAbsolutePath().normalize());
        return rel.toString().replace('\\', '/');
    }

    /**
     * Returns null for blank or comment lines and for strings the file system cannot parse; an
     * absolute line resolves to itself.
     */
    private static Path resolveEntryPath(Path m3u, String line) {
        if (line == null || line.isBlank() || line.startsWith("#")) {
            return null;
        }
        Path m3uDir = m3u.getParent() != null ? m3u.getParent() : m3u.getFileSystem().getPath(".");
        try {
            return m3uDir.resolve(line.trim()).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    private static ParsedM3u readM3u(Path m3u) {
        String text = readM3uText(m3u);
        ParsedM3u parsed = new ParsedM3u();
        // The -1 limit keeps trailing empty strings, which the blank check then skips; carriage
        // returns are stripped so CRLF files parse alike.
        String[] lines = text.split("\n", -1);
        String pendingExtInf = null;
        for (String raw : lines) {
            String line = raw.replace("\r", "");
            if (line.isBlank() || line.startsWith("#EXTM3U")) {
                continue;
            }
            // A second EXTINF before any path replaces the first, and an EXTINF at the end of the
            // file is dropped.
            if (line.startsWith("#EXTINF:")) {
                pendingExtInf = line;
                continue;
            }
            // The line after an EXTINF is taken as its path even if it starts with '#', so it is
            // kept but resolves to null later.
            if (pendingExtInf != null) {
                parsed.entries.add(new M3uEntry(pendingExtInf, line));
                pendingExtInf = null;
                continue;
            }
            if (!line.startsWith("#")) {
                parsed.entries.add(new M3uEntry(null, line));
            }
        }
        return parsed;
    }

    /**
     * .m3u8 files are read strictly as UTF-8, failing with DiggoException on bad bytes; other
     * files try UTF-8 and fall back to the platform default charset.
     */
    private static String readM3uText(Path m3u) {
        try {
            String lower = m3u.getFileName().toString().toLowerCase(Locale.ROOT);
            if (lower.endsWith(".m3u8")) {
                return Files.readString(m3u, StandardCharsets.UTF_8);
            }
            try {
                return Files.readString(m3u, StandardCharsets.UTF_8);
            } catch (MalformedInputException e) {
                return Files.readString(m3u, Charset.defaultCharset());
            }
        } catch (IOException e) {
            throw new DiggoException("Failed to read playlist " + m3u, e);
        }
    }

    private static void writeM3u(Path m3u, ParsedM3u parsed) throws IOException {
        // Output is always the header plus each entry with LF line endings; a blank EXTINF is
        // omitted rather than written empty.
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (M3uEntry entry : parsed.entries) {
            if (entry.extInf != null && !entry.extInf.isBlank()) {
                sb.append(entry.extInf).append('\n');
            }
            sb.append(entry.pathLine).append('\n');
        }
        Charset charset = m3u.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".m3u8")
                ? StandardCharsets.UTF_8
                : StandardCharsets.UTF_8;
        Files.writeString(m3u, sb.toString(), charset);
    }

    /**
     * Uses -1 seconds for unknown length and "?" for missing artist or title; e.g. 245 s, artist
     * A, title B give "#EXTINF:245,A - B", with fractions of a second truncated.
     */
    private static String extInfLine(Track track) {
        long seconds = track.length() != null ? track.length().toSeconds() : -1L;
        String artist = track.artist() != null && track.artist().name() != null ? track.artist().name() : "?";
        String title = track.title() != null ? track.title() : "?";
        return "#EXTINF:" + seconds + "," + artist + " - " + title;
    }

    /**
     * Folder node data kept per slash key, including the root used to derive its id.
     */
    private record FolderBuilder(String name, String qualifiedId, Path scanRoot) {}

    /**
     * Per-playlist data gathered before the tree is assembled; folderId is null for top-level
     * playlists.
     */
    private record LeafEntry(String id, String name, String folderId, int trackCount, Duration totalDuration) {}
}
