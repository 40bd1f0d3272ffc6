package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.core.TitleSimilarity;
import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.enrich.local.FilenamePatternMatcher;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.slf4j.LoggerFactory;

/**
 * Classifies library tracks whose file no longer exists against the orphan
 * (untracked) files found on disk.
 *
 * <p>Pass 1 compares filenames (NFC-normalized, lowercased):
 * <ul>
 *   <li>{@code UNIQUE} — exactly one orphan carries the filename and exactly one
 *   missing track uses it.</li>
 *   <li>{@code AMBIGUOUS} — the filename is shared by several orphans or several
 *   missing tracks.</li>
 *   <li>{@code NONE} — no orphan carries the filename.</li>
 * </ul>
 * <p>Later passes, run by {@link #classify(List, List, List, List)} for every
 * non-UNIQUE track (and skipped entirely when there are no orphans):
 * <ol>
 *   <li><b>size + extension + tags</b> — same-extension orphans of the same size
 *   whose ARTIST and TITLE tags match the track; orphans under the extra search
 *   directories only need matching extension and tags. A single hit claimed by
 *   no other track becomes UNIQUE, anything else AMBIGUOUS.</li>
 *   <li><b>filename ↔ metadata</b> — same-extension orphans whose filename looks
 *   like the track's artist and title are offered as AMBIGUOUS candidates,
 *   ranked by title similarity, at most 20 per track.</li>
 * </ol>
 */
public final class MissingFileMatcher {

    private static final org.slf4j.Logger log = LoggerFactory.getLogger(MissingFileMatcher.class);

    static {
        // Keep jaudiotagger's own logging quiet while reading many files.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private MissingFileMatcher() {
    }

    /**
     * A missing ancestor directory shared by missing tracks, such as an unmounted volume.
     *
     * @param ancestor   the highest missing ancestor (e.g. {@code /Volumes/Z}).
     * @param trackCount how many missing tracks sit beneath it.
     */
    public record UnmountedVolume(Path ancestor, int trackCount) {
    }

    /** A file's tag ARTIST + TITLE, as {@linkplain #readArtistTitle read} from a file. */
    private record ArtistTitle(String artist, String title) {
    }

    /**
     * Lowercased NFC filename of a path, so an NFC database path and an NFD
     * walked path count as the same name.
     */
    public static String normalizedFilename(Path path) {
        // A path with no name element, such as a root, yields "", so all such tracks and orphans
        // share one key in pass 1.
        if (path == null || path.getFileName() == null) {
            return "";
        }
        return Normalizer.normalize(path.getFileName().toString(), Normalizer.Form.NFC)
                .toLowerCase(Locale.ROOT);
    }

    /**
     * Renders a path relative to the deepest scan root containing it, or as the
     * absolute path when no root contains it.
     */
    public static String displayPath(Path file, List<Path> scanRoots) {
        if (file == null) {
            return "";
        }
        Path abs = file.toAbsolutePath().normalize();
        Path bestRoot = null;
        int bestCount = -1;
        if (scanRoots != null) {
            for (Path root : scanRoots) {
                if (root == null) {
                    continue;
                }
                Path normalizedRoot = root.toAbsolutePath().normalize();
                // Strictly greater keeps the first of two equal-depth roots; the deepest
                // containing root wins, e.g. /music/a/x.mp3 under /music and /music/a renders as
                // x.mp3.
                if (abs.startsWith(normalizedRoot) && normalizedRoot.getNameCount() > bestCount) {
                    bestRoot = normalizedRoot;
                    bestCount = normalizedRoot.getNameCount();
                }
            }
        }
        if (bestRoot == null) {
            return abs.toString();
        }
        return bestRoot.relativize(abs).toString();
    }

    /** Whether a file can be played for preview. Delegates to {@code BrowserPlaybackAudio#isPlayable}. */
    public static boolean isPlayableAudio(Path path) {
        return BrowserPlaybackAudio.isPlayable(path);
    }

    /**
     * Full classification with no filename patterns and no extra search
     * directories. Missing tracks map 1:1, in order, to the results.
     */
    public static List<MissingFileMatch> classify(List<Track> missing, List<Path> orphans) {
        return classify(missing, orphans, List.of(), List.of());
    }

    /** Full classification using the given filename patterns and no extra search directories. */
    public static List<MissingFileMatch> classify(List<Track> missing, List<Path> orphans,
                                                  List<String> localPatterns) {
        return classify(missing, orphans, localPatterns, List.of());
    }

    /**
     * The full pipeline (see the class doc).
     *
     * @param extraSearchDirs directories whose orphans are tag-matched regardless
     *                        of file size; {@code null} or empty disables this.
     */
    public static List<MissingFileMatch> classify(List<Track> missing, List<Path> orphans,
                                                  List<String> localPatterns,
                                                  List<Path> extraSearchDirs) {
        List<MissingFileMatch> pass1 = classifyByFilename(missing, orphans);
        return applyLaterPasses(pass1,
                orphans,
                localPatterns == null ? List.of() : localPatterns,
                extraSearchDirs == null ? List.of() : extraSearchDirs);
    }

    /** Pass 1: filename-only classification. */
    static List<MissingFileMatch> classifyByFilename(List<Track> missing, List<Path> orphans) {
        List<Path> orphanList = orphans == null ? List.of() : orphans;
        // Counts are over all missing tracks, so two tracks sharing a filename both end AMBIGUOUS
        // even when only one orphan carries it.
        Map<String, Long> missingNameCounts = missing.stream()
                .collect(Collectors.groupingBy(t -> normalizedFilename(t.filePath()), Collectors.counting()));
        // Insertion order keeps candidates in the order the orphans were given.
        Map<String, List<Path>> orphansByName = new LinkedHashMap<>();
        for (Path orphan : orphanList) {
            orphansByName.computeIfAbsent(normalizedFilename(orphan), k -> new ArrayList<>()).add(orphan);
        }
        List<MissingFileMatch> result = new ArrayList<>();
        for (Track track : missing) {
            String name = normalizedFilename(track.filePath());
            // Copied so later passes cannot alter the shared per-name list through a result.
            List<Path> candidates = List.copyOf(orphansByName.getOrDefault(name, List.of()));
            MissingFileMatch.Kind kind;
            if (candidates.isEmpty()) {
                kind = MissingFileMatch.Kind.NONE;
            } else if (candidates.size() == 1
                    && missingNameCounts.getOrDefault(name, 0L) == 1) {
                kind = MissingFileMatch.Kind.UNIQUE;
            } else {
                kind = MissingFileMatch.Kind.AMBIGUOUS;
            }
            result.add(new MissingFileMatch(track, kind, candidates));
        }
        return result;
    }

    /**
     * Passes 2 and 3, applied to every non-UNIQUE pass-1 result and skipped
     * entirely when there are no orphans. A tag hit becomes UNIQUE only when it
     * is the track's single hit and no other track claims it; otherwise the hits
     * are merged into the AMBIGUOUS candidate list.
     */
    private static List<MissingFileMatch> applyLaterPasses(List<MissingFileMatch> pass1,
                                                           List<Path> orphans,
                                                           List<String> localPatterns,
                                                           List<Path> extraSearchDirs) {
        List<Path> orphanList = orphans == null ? List.of() : orphans;
        // With no orphans the later passes cannot add anything, so pass 1 is returned untouched.
        if (orphanList.isEmpty()) {
            return pass1;
        }
        List<Path> extras = normalizeDirs(extraSearchDirs);

        List<MissingFileMatch> out = new ArrayList<>(pass1);

        // Pass 2 — size + extension + tags: same-size files are only offered
        // once their ARTIST and TITLE tags agree with the track.
        Map<Path, Long> orphanSizes = new HashMap<>();
        // Tag reads are the costly step; one cache per call means each orphan is opened at most
        // once across all tracks.
        Map<Path, Optional<ArtistTitle>> tagCache = new HashMap<>();
        Map<Integer, List<Path>> tagHitsByIndex = new LinkedHashMap<>();
        // Counts how many tracks claim each hit, so one file matched by two tracks stays AMBIGUOUS
        // for both.
        Map<Path, Integer> claimCounts = new HashMap<>();
        for (int i = 0; i < out.size(); i++) {
            MissingFileMatch match = out.get(i);
            if (match.kind() == MissingFileMatch.Kind.UNIQUE) {
                continue;
            }
            Track track = match.track();
            List<Path> hits = new ArrayList<>();
            // A size of zero or less is treated as unknown; only the extra search directories can
            // then yield tag hits.
            if (track.fileSize() > 0) {
                // Tags are only read for orphans that already match on size and extension.
                for (Path orphan : sizeAndExtensionMatches(track, orphanList, orphanSizes)) {
                    if (tagsMatch(track, orphan, tagCache)) {
                        hits.add(orphan);
                    }
                }
            }
            // Orphans under the extra search directories need only a matching
            // extension and matching tags; their size is not checked.
            if (!extras.isEmpty()) {
                String ext = extension(track.filePath());
                if (!ext.isEmpty()) {
                    for (Path orphan : orphanList) {
                        if (ext.equals(extension(orphan))
                                && underDir(orphan, extras)
                                && !hits.contains(orphan)
                                && tagsMatch(track, orphan, tagCache)) {
                            hits.add(orphan);
                        }
                    }
                }
            }
            if (!hits.isEmpty()) {
                tagHitsByIndex.put(i, hits);
                for (Path hit : hits) {
                    claimCounts.merge(hit, 1, Integer::sum);
                }
            }
        }
        // Runs after every track is scanned because claimCounts must be complete before any hit
        // can be called UNIQUE.
        for (var entry : tagHitsByIndex.entrySet()) {
            int i = entry.getKey();
            List<Path> hits = entry.getValue();
            MissingFileMatch current = out.get(i);
            // Example: track A hits only x, track B hits x and y; x has 2 claims, so A stays
            // AMBIGUOUS.
            if (hits.size() == 1 && claimCounts.getOrDefault(hits.get(0), 0) == 1) {
                out.set(i, new MissingFileMatch(current.track(), MissingFileMatch.Kind.UNIQUE,
                        List.copyOf(hits)));
            } else {
                out.set(i, new MissingFileMatch(current.track(), MissingFileMatch.Kind.AMBIGUOUS,
                        mergeCandidates(current.candidates(), hits)));
            }
        }

        // Pass 3 — filename ↔ metadata: same-extension orphans whose name looks
        // like the track, ranked by title similarity, at most 20 per track.
        for (int i = 0; i < out.size(); i++) {
            MissingFileMatch match = out.get(i);
            // UNIQUE results include promotions from pass 2, which pass 3 leaves as they are.
            if (match.kind() == MissingFileMatch.Kind.UNIQUE) {
                continue;
            }
            Track track = match.track();
            String ext = extension(track.filePath());
            if (ext.isEmpty()) {
                continue;
            }
            Set<Path> already = new HashSet<>(match.candidates());
            List<Path> scored = new ArrayList<>();
            for (Path orphan : orphanList) {
                // Orphans already in the candidate list are skipped so the 20-slot cap is spent on
                // new files.
                if (!ext.equals(extension(orphan)) || already.contains(orphan)) {
                    continue;
                }
                if (filenameLooksLike(track, orphan, localPatterns)) {
                    scored.add(orphan);
                }
            }
            if (scored.isEmpty()) {
                continue;
            }
            scored.sort(Comparator
                    .comparingInt((Path p) -> filenameLooksLike(track, p, localPatterns) ? 0 : 1)
                    .thenComparing(Comparator.comparingDouble((Path p) ->
                            TitleSimilarity.ratio(stem(p), track.title())).reversed()));
            if (scored.size() > 20) {
                // subList is a view over scored; mergeCandidates copies it before it leaves this
                // method.
                scored = scored.subList(0, 20);
            }
            // Pass 3 never yields UNIQUE, even for a single candidate, and existing candidates
            // stay first.
            out.set(i, new MissingFileMatch(track, MissingFileMatch.Kind.AMBIGUOUS,
                    mergeCandidates(match.candidates(), scored)));
        }

        return out;
    }

    /** Deduped, absolute, normalized, insertion-ordered directories; nulls dropped. */
    private static List<Path> normalizeDirs(List<Path> dirs) {
        if (dirs == null || dirs.isEmpty()) {
            return List.of();
        }
        LinkedHashSet<Path> out = new LinkedHashSet<>();
        for (Path dir : dirs) {
            if (dir == null) {
                continue;
            }
            out.add(dir.toAbsolutePath().normalize());
        }
        return List.copyOf(out);
    }

    /** True when {@code file} sits under any of {@code dirs}. */
    private static boolean underDir(Path file, List<Path> dirs) {
        if (file == null || dirs.isEmpty()) {
            return false;
        }
        Path abs = file.toAbsolutePath().normalize();
        for (Path dir : dirs) {
            if (abs.startsWith(dir)) {
                return true;
            }
        }
        return false;
    }

    /** Same-extension orphans whose size equals the track's (orphan sizes cached). */
    private static List<Path> sizeAndExtensionMatches(Track track, List<Path> orphans,
                                                      Map<Path, Long> orphanSizes) {
        String ext = extension(track.filePath());
        if (ext.isEmpty()) {
            return List.of();
        }
        List<Path> hits = new ArrayList<>();
        for (Path orphan : orphans) {
            if (!ext.equals(extension(orphan))) {
                continue;
            }
            // An unreadable orphan is cached as -1 and so never equals a positive track size.
            if (orphanSize(orphan, orphanSizes) != track.fileSize()) {
                continue;
            }
            hits.add(orphan);
        }
        return hits;
    }

    /** Stats an orphan once per call of the later passes; -1 when the size can't be read. */
    private static long orphanSize(Path orphan, Map<Path, Long> cache) {
        // computeIfAbsent stores the -1 fallback too, so a failing stat is not retried for other
        // tracks.
        return cache.computeIfAbsent(orphan, path -> {
            try {
                return Files.size(path);
            } catch (IOException e) {
                log.debug("Could not stat orphan {}: {}", path, e.getMessage());
                return -1L;
            }
        });
    }

    /**
     * Whether the file's tags carry the track's ARTIST and TITLE. Both are
     * required; a missing or blank tag never matches. Reads are cached per orphan.
     */
    private static boolean tagsMatch(Track track, Path orphan,
                                     Map<Path, Optional<ArtistTitle>> cache) {
        Optional<ArtistTitle> tags = cache.computeIfAbsent(orphan, MissingFileMatcher::readArtistTitle);
        if (tags.isEmpty()) {
            return false;
        }
        ArtistTitle at = tags.get();
        // textEquals is false when either side normalizes to empty, so a track with no artist
        // never tag-matches.
        return textEquals(trackArtist(track), at.artist())
                && textEquals(track.title(), at.title());
    }

    /** Reads ARTIST/TITLE from a file's tags; empty when either is blank or on any failure. */
    private static Optional<ArtistTitle> readArtistTitle(Path file) {
        try {
            AudioFile audio = AudioFileHelper.read(file);
            Tag tag = audio.getTag();
            if (tag == null) {
                return Optional.empty();
            }
            String artist = tag.getFirst(FieldKey.ARTIST);
            String title = tag.getFirst(FieldKey.TITLE);
            if (artist == null
                    || title == null
                    || artist.isBlank()
                    || title.isBlank()) {
                return Optional.empty();
            }
            return Optional.of(new ArtistTitle(artist, title));
        } catch (Exception e) {
            log.debug("Could not read tags from {}: {}", file, e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Whether the orphan's filename plausibly carries the track's artist and
     * title. Any of three signals suffices: (1) both the folded artist and title
     * appear as whole words in the folded stem; (2) {@link TitleSimilarity#matches}
     * accepts the stem against the title; (3) a local filename pattern extracts a
     * title matching the track's, with a matching or absent artist.
     */
    private static boolean filenameLooksLike(Track track, Path orphan,
                                             List<String> localPatterns) {
        String stemFold = fold(stem(orphan));
        if (stemFold.isEmpty()) {
            return false;
        }
        String artistFold = fold(trackArtist(track));
        String titleFold = fold(track.title());

        // Padding with spaces makes this a whole-word test: artist "an" does not match inside
        // "and".
        if (!titleFold.isEmpty()
                && !artistFold.isEmpty()
                && padded(stemFold).contains(padded(artistFold))
                && padded(stemFold).contains(padded(titleFold))) {
            return true;
        }

        if (TitleSimilarity.matches(stem(orphan), track.title())) {
            return true;
        }

        for (String pattern : localPatterns) {
            if (pattern == null || pattern.isBlank()) {
                continue;
            }
            Optional<Map<String, String>> extracted = FilenamePatternMatcher.match(pattern, orphan);
            if (extracted.isEmpty()) {
                continue;
            }
            Map<String, String> tokens = extracted.get();
            String extractedTitle = fold(tokens.get("title"));
            if (extractedTitle.isEmpty()) {
                continue;
            }
            // With no artist on the track, the extracted title alone decides.
            boolean artistOk = artistFold.isEmpty()
                    || textEquals(trackArtist(track), tokens.get("artist"))
                    || padded(stemFold).contains(padded(artistFold));
            if (artistOk
                    && (extractedTitle.equals(titleFold)
                    || padded(extractedTitle).contains(padded(titleFold))
                    || padded(titleFold).contains(padded(extractedTitle)))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Folds text for loose filename comparison: lowercases, drops parenthesized
     * sections and apostrophes, strips diacritics, and collapses every
     * non-alphanumeric run into a single space.
     */
    static String fold(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = Normalizer.normalize(raw, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
        // Parentheses are removed before diacritics so "(Remix)" sections never reach the
        // comparison.
        s = s.replaceAll("\\([^)]*\\)", " ");
        // Apostrophes are dropped rather than spaced, so "don't" folds to "dont", not "don t".
        s = s.replace("'", "").replace("\u2019", "").replace("`", "");
        // NFD splits accented letters into base plus mark, so dropping marks turns "é" into "e".
        s = Normalizer.normalize(s, Normalizer.Form.NFD);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.getType(c) != Character.NON_SPACING_MARK) {
                sb.append(c);
            }
        }
        // Any remaining non a-z0-9 character, including non-Latin letters, becomes a space; a stem
        // of only such characters folds to "".
        return sb.toString().replaceAll("[^a-z0-9]+", " ").trim().replaceAll(" +", " ");
    }

    /** Padded form for whole-word substring tests. */
    private static String padded(String folded) {
        return " " + folded + " ";
    }

    private static String trackArtist(Track track) {
        return track.artist() == null ? null : track.artist().name();
    }

    /**
     * True when both values are non-empty and equal after
     * {@link TitleSimilarity#normalize}.
     */
    static boolean textEquals(String a, String b) {
        String left = TitleSimilarity.normalize(a);
        String right = TitleSimilarity.normalize(b);
        return !left.isEmpty() && left.equals(right);
    }

    /** Lowercase extension including the dot, or "" when the name has none. */
    static String extension(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only the last dot counts: "a.tar.gz" gives ".gz"; ".hidden" gives ".hidden".
        return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.ROOT);
    }

    /** Filename without its final extension; a leading dot is kept. */
    static String stem(Path path) {
        if (path == null || path.getFileName() == null) {
            return "";
        }
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps dotfiles whole: ".hidden" stays ".hidden" rather than becoming "".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** First-wins merge keeping insertion order. */
    private static List<Path> mergeCandidates(List<Path> first, List<Path> extra) {
        LinkedHashSet<Path> merged = new LinkedHashSet<>();
        if (first != null) {
            merged.addAll(first);
        }
        // A LinkedHashSet drops repeats while the first list keeps its lead.
        merged.addAll(extra);
        return List.copyOf(merged);
    }

    /**
     * Groups missing tracks by their highest missing ancestor directory (e.g.
     * {@code /Volumes/Z}), which hints at an unmounted volume. Tracks whose
     * parent directory still exists are left out. Volumes are returned in the
     * order they were first seen.
     */
    public static List<UnmountedVolume> unmountedVolumes(List<Track> missing) {
        Map<Path, Integer> counts = new LinkedHashMap<>();
        for (Track track : missing) {
            Path ancestor = highestMissingAncestor(track.filePath());
            if (ancestor != null) {
                counts.merge(ancestor, 1, Integer::sum);
            }
        }
        return counts.entrySet().stream()
                .map(e -> new UnmountedVolume(e.getKey(), e.getValue()))
                .toList();
    }

    /**
     * Walks up from the file's parent while the parent no longer exists and
     * returns the highest such missing directory, or {@code null} when the
     * immediate parent exists.
     */
    static Path highestMissingAncestor(Path file) {
        if (file == null) {
            return null;
        }
        Path parent = file.getParent();
        // A track whose folder still exists is not counted as under a missing volume.
        if (parent == null || Files.exists(parent)) {
            return null;
        }
        Path missing = parent.toAbsolutePath().normalize();
        Path current = missing;
        // Stops below the first existing ancestor, e.g. for /Volumes/Z/a/b.mp3 with /Volumes
        // present it returns /Volumes/Z.
        while (current.getParent() != null && !Files.exists(current.getParent())) {
            current = current.getParent().toAbsolutePath().normalize();
            missing = current;
        }
        return missing;
    }
}
