package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Zero-IO facts about the selected track(s): location (path, folder, format), audio properties
 * and state (analysis, quality, bit rate, cues).
 *
 * @param single the single-track facts, or {@code null} when the selection is not a single track
 * @param multi  the aggregated multi-selection facts, or {@code null} when the selection is not a
 *               multi-selection
 */
public record TrackFileFacts(Single single, Multi multi) {

    /**
     * Single-track case. The cue count comes from the caller-supplied resolver: the facts never do
     * any IO themselves. {@code cues} is {@code -1} when it is unknown.
     */
    public record Single(String trackId, Path path, Path folder, String format, int bitRate,
                         AudioQuality quality, Duration length, long sizeBytes, boolean analysed,
                         boolean missingBpm, boolean missingKey, int cues, LocalDate dateAdded) {}

    /**
     * Aggregated facts for a multi-selection.
     *
     * @param count             number of selected tracks
     * @param totalSizeBytes    sum of the known (positive) file sizes
     * @param unknownSizeCount  number of tracks without a known file size
     * @param formats           number of tracks per file format, most frequent first
     * @param commonFolder      deepest folder shared by all tracks, {@code null} when there is none
     * @param folderCount       number of distinct parent folders
     * @param analysedCount     number of tracks having both a bpm and a key
     * @param notAnalysedCount  number of tracks missing a bpm or a key
     * @param lowQualityCount   number of tracks of low audio quality
     */
    public record Multi(int count, long totalSizeBytes, int unknownSizeCount, List<FormatCount> formats,
                        Path commonFolder, int folderCount, int analysedCount, int notAnalysedCount,
                        int lowQualityCount) {}

    /** Number of tracks sharing a file format. */
    public record FormatCount(String format, int count) {}

    /**
     * Builds the facts for the given tracks. Null tracks are ignored; an empty (or all-null)
     * selection yields both facts as {@code null} (nothing to describe).
     *
     * @param tracks   the currently selected tracks
     * @param cueCount resolves a track id to its cue count ({@code null} or negative when unknown)
     */
    public static TrackFileFacts of(List<Track> tracks, Function<String, Integer> cueCount) {
        // Null entries are dropped before counting, so a list holding one real track and several
        // nulls still yields single-track facts rather than multi facts.
        List<Track> execution = new ArrayList<>();
        if (tracks != null) {
            for (Track track : tracks) {
                if (track != null) {
                    execution.add(track);
                }
            }
        }
        if (execution.isEmpty()) {
            return new TrackFileFacts(null, null);
        }
        if (execution.size() == 1) {
            return new TrackFileFacts(single(execution.get(0), cueCount), null);
        }
        return new TrackFileFacts(null, multi(execution));
    }

    private static Single single(Track track, Function<String, Integer> cueCount) {
        Path path = track.filePath();
        // A bpm of zero or below counts as missing, so the track is reported as not analysed.
        boolean missingBpm = track.bpm() <= 0;
        // A key object whose name is null or blank counts as missing, the same as having no key at
        // all.
        boolean missingKey = track.key() == null || track.key().name() == null || track.key().name().isBlank();
        return new Single(
                track.id(),
                path,
                path == null ? null : path.getParent(),
                extension(path),
                track.bitRate(),
                AudioQuality.of(track),
                track.length(),
                Math.max(0, track.fileSize()),
                !missingBpm && !missingKey,
                missingBpm,
                missingKey,
                cues(cueCount, track.id()),
                track.dateAdded());
    }

    /** Resolves the cue count, or {@code -1} when there is no resolver, no value or the lookup fails. */
    private static int cues(Function<String, Integer> cueCount, String id) {
        if (cueCount == null) {
            return -1;
        }
        try {
            Integer n = cueCount.apply(id);
            // Zero is a valid count of no cues; only null or negative values collapse to -1, so
            // callers can tell "none" apart from "unknown".
            return n != null && n >= 0 ? n : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static Multi multi(List<Track> tracks) {
        long totalSize = 0;
        int unknownSize = 0;
        int analysed = 0;
        int lowQuality = 0;
        Map<String, Integer> formats = new LinkedHashMap<>();
        Set<Path> folders = new LinkedHashSet<>();
        for (Track track : tracks) {
            // A size of zero or below counts as unknown rather than empty, so the total only sums
            // real sizes and the unknown count explains any shortfall.
            if (track.fileSize() > 0) {
                totalSize += track.fileSize();
            } else {
                unknownSize++;
            }
            // Tracks without a path or an extension are grouped under the empty format, so every
            // track is counted once in the histogram.
            formats.merge(extension(track.filePath()), 1, Integer::sum);
            // Only real parent folders are collected; a bare file name with no parent adds nothing
            // to the folder count or the common folder.
            if (track.filePath() != null && track.filePath().getParent() != null) {
                folders.add(track.filePath().getParent());
            }
            // The test must stay the same as the single-track rule, bpm above zero plus a
            // non-blank key name, so both views agree on what analysed means.
            if (track.bpm() > 0 && track.key() != null && track.key().name() != null
                    && !track.key().name().isBlank()) {
                analysed++;
            }
            if (AudioQuality.of(track) == AudioQuality.LOW) {
                lowQuality++;
            }
        }
        List<FormatCount> histogram = new ArrayList<>();
        formats.forEach((format, n) -> histogram.add(new FormatCount(format, n)));
        // Most frequent first, unknown (empty) format after known ones, then alphabetical
        histogram.sort(Comparator.comparingInt(FormatCount::count).reversed()
                .thenComparing(fc -> fc.format().isEmpty())
                .thenComparing(FormatCount::format));
        return new Multi(tracks.size(), totalSize, unknownSize, List.copyOf(histogram), commonFolder(folders),
                folders.size(), analysed, tracks.size() - analysed, lowQuality);
    }

    /** Deepest folder shared by all given folders, or {@code null} when they share none below the root. */
    private static Path commonFolder(Set<Path> folders) {
        Path common = null;
        for (Path folder : folders) {
            // Folders are folded pairwise, so the result is the deepest prefix shared by every
            // folder; a null result means two of them have different roots.
            common = common == null ? folder : commonAncestor(common, folder);
            if (common == null) {
                return null;
            }
        }
        // A result with no name elements is only a root, such as "/", which is not useful to show,
        // so it is reported as no common folder.
        if (common != null && common.getNameCount() != 0) {
            return common;
        }
        return null;
    }

    private static Path commonAncestor(Path a, Path b) {
        // Paths on different roots, such as two Windows drives, share no ancestor at all.
        if (!Objects.equals(a.getRoot(), b.getRoot())) {
            return null;
        }
        int n = Math.min(a.getNameCount(), b.getNameCount());
        int shared = 0;
        // Names are compared element by element, so /music/ab and /music/abc share only /music,
        // not a string prefix.
        while (shared < n && a.getName(shared).equals(b.getName(shared))) {
            shared++;
        }
        Path root = a.getRoot();
        if (shared == 0) {
            return root;
        }
        Path sub = a.subpath(0, shared);
        // A relative path has a null root, so the shared subpath is returned without being
        // resolved against one.
        return root == null ? sub : root.resolve(sub);
    }

    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A trailing dot yields no extension. A leading dot, as in ".flac", yields "FLAC". The
        // result is upper-cased with the root locale so "flac" and "FLAC" fall into the same
        // group.
        return dot >= 0 && dot != name.length() - 1 ? name.substring(dot + 1).toUpperCase(Locale.ROOT) : "";
    }
}
