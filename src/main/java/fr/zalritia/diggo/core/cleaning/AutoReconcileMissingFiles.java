package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.core.TitleSimilarity;
import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.slf4j.LoggerFactory;

/**
 * Pure planner of the automatic missing-files reconciliation: a missing row
 * (file gone from disk) and an orphan file (on disk, no row) are treated as the
 * same music file exactly when both sides agree on the normalized filename and,
 * cross-checked against the orphan's embedded tags, on artist, title, genre and
 * duration in seconds.
 *
 * <p>The matching is conservative: a missing row that does not resolve to
 * exactly one compatible orphan (several compatible orphans, a file without
 * tags or duration) is left alone for a manual decision. This class only reads
 * orphan tags, it never modifies the filesystem or the index: it only plans,
 * the caller executes.
 */
public final class AutoReconcileMissingFiles {

    private static final org.slf4j.Logger log =
            LoggerFactory.getLogger(AutoReconcileMissingFiles.class);

    /** Silence the tagger's own diagnostics. */
    static {
        // Set once when the class loads; this changes the shared JUL logger level for the whole
        // process.
        Logger.getLogger("org.jaudiotagger")
                .setLevel(Level.OFF);
    }

    /** One planned relocation: the track row to repoint at a new path. */
    public record Relocation(String trackId, Path target) {
        public Relocation {
            if (trackId == null || trackId.isBlank()) {
                throw new IllegalArgumentException("trackId");
            }
            if (target == null) {
                throw new IllegalArgumentException("target");
            }
        }
    }

    /** Tags and duration read from an orphan file. */
    private record FileMeta(String artist, String title, String genre, int durationSeconds) {
    }

    private AutoReconcileMissingFiles() {
    }

    /**
     * Plans the relocations of one cleaning refresh.
     *
     * @param missing track rows whose backing file no longer exists on disk
     * @param orphans files on disk with no track row
     * @return the relocations to apply: at most one per missing track
     */
    public static List<Relocation> plan(List<Track> missing, List<Path> orphans) {
        // Either side empty means no pair can match, so nothing is planned.
        if (missing == null || missing.isEmpty() || orphans == null || orphans.isEmpty()) {
            return List.of();
        }
        Map<String, List<Path>> byName = new HashMap<>();
        for (Path orphan : orphans) {
            if (orphan == null) {
                continue;
            }
            String key = MissingFileMatcher.normalizedFilename(orphan);
            // An orphan whose name normalizes to empty is never indexed, so it can never be
            // matched.
            if (key.isEmpty()) {
                continue;
            }
            // Orphans sharing a normalized name are grouped; the later metadata check must narrow
            // a group down to one.
            byName.computeIfAbsent(key, ignored -> new ArrayList<>()).add(orphan);
        }
        // Per-orphan tag cache: each file is read at most once.
        Map<Path, Optional<FileMeta>> tagCache = new HashMap<>();
        List<Relocation> out = new ArrayList<>();
        for (Track track : missing) {
            if (track == null || track.id() == null || track.filePath() == null) {
                continue;
            }
            String key = MissingFileMatcher.normalizedFilename(track.filePath());
            if (key.isEmpty()) {
                continue;
            }
            List<Path> candidates = byName.getOrDefault(key, List.of());
            if (candidates.isEmpty()) {
                continue;
            }
            List<Path> metaOk = new ArrayList<>();
            for (Path candidate : candidates) {
                if (metaMatches(track, candidate, tagCache)) {
                    metaOk.add(candidate);
                }
            }
            // Zero or several compatible orphans leave the track unplanned. One orphan may still
            // be chosen by several missing tracks, since candidates are not removed once used.
            if (metaOk.size() == 1) {
                out.add(new Relocation(track.id(), metaOk.get(0)));
            }
        }
        return List.copyOf(out);
    }

    private static boolean metaMatches(Track track, Path orphan,
                                       Map<Path, Optional<FileMeta>> cache) {
        // A failed read is cached as empty too, so an unreadable file is not retried for every
        // missing track sharing its name.
        Optional<FileMeta> tags = cache.computeIfAbsent(orphan, AutoReconcileMissingFiles::readMeta);
        if (tags.isEmpty()) {
            // An orphan we cannot tag cannot be matched automatically,
            // whatever the track row says: leave the pair to the manual flow.
            return false;
        }
        FileMeta meta = tags.get();
        long trackSeconds = trackSeconds(track);
        // A missing duration on either side refuses the automatic match.
        if (trackSeconds <= 0 || meta.durationSeconds() <= 0) {
            return false;
        }
        // Durations are compared as whole seconds, exactly: a track of 241.9 s (241) matches a
        // file of 241 s but not one of 242 s.
        return trackSeconds == meta.durationSeconds()
                && textEquals(trackArtist(track), meta.artist())
                && textEquals(track.title(), meta.title())
                && textEquals(trackGenre(track), meta.genre());
    }

    private static long trackSeconds(Track track) {
        Duration length = track.length();
        // Null, zero and negative lengths all map to 0, which the caller treats as unknown.
        return length == null || length.isZero() || length.isNegative() ? 0 : length.toSeconds();
    }

    private static Optional<FileMeta> readMeta(Path file) {
        try {
            AudioFile audio = AudioFileHelper.read(file);
            Tag tag = audio.getTag();
            if (tag == null) {
                return Optional.empty();
            }
            String artist = tag.getFirst(FieldKey.ARTIST);
            String title = tag.getFirst(FieldKey.TITLE);
            String genre = tag.getFirst(FieldKey.GENRE);
            if (blank(artist) || blank(title) || blank(genre)) {
                // Artist, title and genre must all be filled on the file to
                // compare it: a tagless or half-tagged orphan cannot be
                // matched automatically.
                return Optional.empty();
            }
            AudioHeader header = audio.getAudioHeader();
            if (header == null) {
                return Optional.empty();
            }
            int seconds = header.getTrackLength();
            // A header reporting zero seconds is treated like no duration at all.
            return seconds > 0
                    ? Optional.of(new FileMeta(artist, title, genre, seconds))
                    : Optional.empty();
        } catch (Exception e) {
            log.debug("Could not read tags from {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    private static String trackArtist(Track track) {
        return track.artist() == null ? null : track.artist().name();
    }

    private static String trackGenre(Track track) {
        return track.genre() == null ? null : track.genre().name();
    }

    /** Compares two texts after normalization; an empty text never matches. */
    private static boolean textEquals(String a, String b) {
        String left = TitleSimilarity.normalize(a);
        String right = TitleSimilarity.normalize(b);
        // Two texts normalizing to empty, including two nulls, never count as equal.
        return !left.isEmpty() && left.equals(right);
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
