package fr.zalritia.diggo.lib.write;

import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Builds a {@link MovePlan} from a list of Tracks and a NamingTemplate:
 * skips tracks missing a required metadata field, skips Rekordbox
 * placeholders, only moves files that actually exist on disk.
 */
public final class MovePlanner {

    private MovePlanner() {}

    /** Plans moves with the primary template only (no fallback keepers). */
    public static MovePlan plan(List<Track> tracks,
                                NamingTemplate template,
                                Path root) {
        return plan(tracks, template, root, List.of());
    }

    /**
     * Plans moves: a track the {@code primaryTemplate} cannot place is tried
     * against each of {@code inPlaceFallbacks} in order and lands in its own
     * folder under a keeper filename. Only a track skipped by the primary
     * AND by every fallback lands in {@link MovePlan#skipped()} — so with an
     * empty fallback list the behaviour is the plain per-track skip.
     */
    public static MovePlan plan(List<Track> tracks,
                                NamingTemplate primaryTemplate,
                                Path root,
                                List<NamingTemplate> inPlaceFallbacks) {
        List<MoveOperation> moves = new ArrayList<>();
        List<SkippedTrack> skipped = new ArrayList<>();
        // Insertion order is kept so collisions come out in walk order, as Collision documents.
        Map<Path, List<String>> targetIndex = new LinkedHashMap<>();

        for (Track track : tracks) {
            Path filePath = track.filePath();

            // The order of checks sets which reason a track gets: placeholder first, then a
            // non-file path, then a missing file, then the template.
            if (SystemArtistFilter.isRekordboxPlaceholder(track)) {
                skipped.add(new SkippedTrack(track.id(), track.title(),
                        SkipReason.SYSTEM_ARTIST, "artist=rekordbox"));
                continue;
            }

            // Streaming URIs and remote paths are skipped before Files.exists is called on them.
            if (filePath == null || !isFilesystemPath(filePath)) {
                skipped.add(new SkippedTrack(track.id(), track.title(),
                        SkipReason.NON_FILE_PATH,
                        filePath != null ? filePath.toString() : "null"));
                continue;
            }

            if (!Files.exists(filePath)) {
                skipped.add(new SkippedTrack(track.id(), track.title(),
                        SkipReason.MISSING_SOURCE, filePath.toString()));
                continue;
            }

            NamingTemplate.RenderResult result = primaryTemplate.render(track);
            Path target;
            if (result.isSkipped()) {
                Path fallbackName = firstApplicableFallback(track, inPlaceFallbacks);
                if (fallbackName == null) {
                    skipped.add(new SkippedTrack(track.id(), track.title(),
                            result.skipReason(), describeSkip(result.skipReason(), track)));
                    continue;
                }
                // In-place keeper: the file stays in its own folder, only
                // the name changes.
                target = filePath.getParent().resolve(fallbackName);
            } else {
                target = root.resolve(result.path());
            }

            // The case-insensitive match is only a cheap first check; the real on-disk spelling
            // decides whether a rename is still needed.
            if (pathsMatchLoose(filePath, target)) {
                // The loose match ignores case. Compare the on-disk form
                // (toRealPath), NFC-normalized, against the target: only a
                // file whose name differs there still needs a rename.
                try {
                    Path realPath = filePath.toRealPath();
                    String realParent = realPath.getParent().getFileName().toString();
                    String tgtParent = target.getParent().getFileName().toString();
                    // Same path ignoring case but a parent folder spelled differently is treated
                    // as already at target; only a difference in the leaf name becomes a move.
                    if (!PathSanitizer.nfc(realParent).equals(PathSanitizer.nfc(tgtParent))) {
                        skipped.add(new SkippedTrack(track.id(), track.title(),
                                SkipReason.ALREADY_AT_TARGET, filePath.toString()));
                        continue;
                    }
                    String realFile = realPath.getFileName().toString();
                    String tgtFile = target.getFileName().toString();
                    if (!PathSanitizer.nfc(realFile).equals(PathSanitizer.nfc(tgtFile))) {
                        // Same folder, differently spelled file name: a move
                        // that renames only the leaf.
                        moves.add(new MoveOperation(track.id(), track.uuid(), realPath, target,
                                track.title(), track.artist() != null ? track.artist().name() : null));
                        targetIndex.computeIfAbsent(target, k -> new ArrayList<>()).add(track.id());
                        continue;
                    }
                } catch (IOException e) {
                    // toRealPath failed (broken symlink, permission, …) —
                    // treat the file as already in place.
                }
                // Also reached when the names match exactly once NFC is applied, and when
                // toRealPath fails.
                skipped.add(new SkippedTrack(track.id(), track.title(),
                        SkipReason.ALREADY_AT_TARGET, filePath.toString()));
                continue;
            }

            moves.add(new MoveOperation(track.id(), track.uuid(), filePath, target,
                    track.title(), track.artist() != null ? track.artist().name() : null));
            targetIndex.computeIfAbsent(target, k -> new ArrayList<>()).add(track.id());
        }

        // Collisions are collected only after every track is walked, so occupants can be found
        // among all tracks, not just earlier ones.
        List<Collision> collisions = collectCollisions(tracks, moves, targetIndex);

        return new MovePlan(primaryTemplate.toString(), root, Instant.now(),
                Collections.unmodifiableList(moves),
                Collections.unmodifiableList(skipped),
                collisions);
    }

    /**
     * A collision exists where a target receives two or more moves, or
     * overwrites a file that already exists on disk and is not the move's
     * own source.
     */
    private static List<Collision> collectCollisions(List<Track> tracks,
                                                      List<MoveOperation> moves,
                                                      Map<Path, List<String>> targetIndex) {
        Map<Path, LinkedHashSet<String>> byTarget = new LinkedHashMap<>();
        for (Map.Entry<Path, List<String>> e : targetIndex.entrySet()) {
            // Only targets claimed by two or more movers count here; a single mover is checked
            // against the disk below.
            if (e.getValue().size() > 1) {
                byTarget.computeIfAbsent(e.getKey(), k -> new LinkedHashSet<>()).addAll(e.getValue());
            }
        }
        Map<String, String> occupantByPath = occupantIndex(tracks);
        for (MoveOperation op : moves) {
            if (!Files.exists(op.target())) continue;
            boolean sameFile = false;
            try {
                // If the check fails, the file is assumed different and the move is reported as a
                // collision.
                sameFile = Files.isSameFile(op.source(), op.target());
            } catch (IOException ignored) {
            }
            if (sameFile) continue;
            // The target is occupied by another file: record the mover and,
            // when a known track sits at that path, the occupant too.
            LinkedHashSet<String> ids = byTarget.computeIfAbsent(op.target(), k -> new LinkedHashSet<>());
            // The key ignores case and Unicode form, so an occupant is found even when its stored
            // spelling differs from the target's.
            String occupant = occupantByPath.get(pathKey(op.target()));
            if (occupant != null) {
                // The occupant is added before the mover so it is listed first in the collision.
                ids.add(occupant);
            }
            ids.add(op.trackId());
        }
        List<Collision> collisions = new ArrayList<>();
        for (Map.Entry<Path, LinkedHashSet<String>> e : byTarget.entrySet()) {
            collisions.add(new Collision(e.getKey(), List.copyOf(e.getValue())));
        }
        return Collections.unmodifiableList(collisions);
    }

    /** Maps every filesystem {@code filePath} (remote paths excluded) to the first track id using it. */
    private static Map<String, String> occupantIndex(List<Track> tracks) {
        Map<String, String> index = new LinkedHashMap<>();
        for (Track track : tracks) {
            Path filePath = track.filePath();
            if (filePath != null && isFilesystemPath(filePath)) {
                // putIfAbsent keeps the first track when two tracks share one file.
                index.putIfAbsent(pathKey(filePath), track.id());
            }
        }
        return index;
    }

    /** Canonicalized path key (NFC + lowercase). */
    private static String pathKey(Path path) {
        return PathSanitizer.nfc(path.toString()).toLowerCase(Locale.ROOT);
    }

    /**
     * A template placeholder that survived rendering. Such a name must never
     * be written as a file name.
     */
    private static final Pattern UNRESOLVED_PLACEHOLDER = Pattern.compile("\\{\\w+}");

    /**
     * The leaf file name produced by the first fallback template that
     * renders OK and leaves no unresolved placeholder in the file name.
     */
    private static Path firstApplicableFallback(Track track, List<NamingTemplate> fallbacks) {
        for (NamingTemplate fallback : fallbacks) {
            NamingTemplate.RenderResult result = fallback.render(track);
            if (!result.isOk()) continue;
            Path fileName = result.path().getFileName();
            // A fallback that resolves but leaves a literal {name} in the file name is passed
            // over, and the next fallback is tried.
            if (fileName == null || UNRESOLVED_PLACEHOLDER.matcher(fileName.toString()).find()) continue;
            return fileName;
        }
        return null;
    }

    private static boolean isFilesystemPath(Path path) {
        String s = path.toString();
        // Only these three prefixes are rejected; any other string is treated as a local path.
        return !s.startsWith("spotify:")
            && !s.startsWith("tidal:")
            && !s.startsWith("/v4/");
    }

    static boolean pathsMatchLoose(Path a, Path b) {
        // NFC on both sides makes composed and decomposed accents compare as equal.
        return PathSanitizer.nfc(a.toString())
            .equalsIgnoreCase(PathSanitizer.nfc(b.toString()));
    }

    private static String describeSkip(SkipReason reason, Track track) {
        return switch (reason) {
            case MISSING_GENRE -> "genre is null";
            case MISSING_ARTIST -> "artist is null";
            case MISSING_BPM -> "bpm is 0";
            case MISSING_KEY -> "key is null";
            case ALREADY_AT_TARGET -> "source == target";
            // Reasons outside this list get an empty detail.
            default -> "";
        };
    }
}
