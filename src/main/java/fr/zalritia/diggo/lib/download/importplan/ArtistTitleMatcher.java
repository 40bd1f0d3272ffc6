package fr.zalritia.diggo.lib.download.importplan;

import fr.zalritia.diggo.lib.alternatives.TitleCore;
import fr.zalritia.diggo.lib.download.match.DurationMatch;
import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Matches a track to be imported against the library by artist and title.
 *
 * <p>Exact: same normalized artist and title, and both durations known and within
 * {@link DurationMatch} tolerance. Fuzzy: same normalized artist, a
 * {@link #remixAwareTitleScore remix-aware title score} of at least 0.60, and durations compatible
 * (within 3 s, or unknown on a side).
 */
public final class ArtistTitleMatcher {

    /** Minimum title score for a fuzzy candidate. */
    private static final double FUZZY_TITLE_THRESHOLD = 0.60;
    /** Largest duration gap for a fuzzy candidate. */
    private static final int FUZZY_DURATION_TOLERANCE_SECONDS = 3;
    /** Factor applied when the two titles name different versions (remix vs original …). */
    private static final double VERSION_MISMATCH_FACTOR = 0.5;

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NON_ALNUM_RUN = Pattern.compile("[^\\p{L}\\p{N}]+");
    /** Parenthesized or bracketed groups and a trailing " - …" tail: where versions are named. */
    private static final Pattern VERSION_PART = Pattern.compile("\\(([^)]*)\\)|\\[([^\\]]*)\\]|\\s-\\s(.*)$");
    /** A feature credit, which names no version. */
    private static final Pattern FEAT = Pattern.compile("^(feat\\.?|ft\\.?|featuring|with)\\b.*");
    /** Labels that name the original recording. */
    private static final Set<String> ORIGINAL_LABELS = Set.of("original mix", "original", "original version", "");

    private final Map<String, List<Track>> byArtistTitle = new HashMap<>();
    private final Map<String, List<Track>> byArtist = new HashMap<>();
    private final Map<Path, Track> byPath = new HashMap<>();

    private ArtistTitleMatcher() {
    }

    /** Indexes {@code library} once; later changes to the list are not seen. */
    public static ArtistTitleMatcher index(List<Track> library) {
        ArtistTitleMatcher m = new ArtistTitleMatcher();
        if (library == null) {
            return m;
        }
        for (Track t : library) {
            if (t == null) {
                continue;
            }
            if (t.filePath() != null) {
                m.byPath.putIfAbsent(t.filePath().toAbsolutePath().normalize(), t);
            }
            String artist = normalizeText(t.artist() == null ? null : t.artist().name());
            String title = normalizeText(t.title());
            if (artist.isEmpty() || title.isEmpty()) {
                continue;
            }
            m.byArtistTitle.computeIfAbsent(artist + '\u0000' + title, k -> new ArrayList<>()).add(t);
            m.byArtist.computeIfAbsent(artist, k -> new ArrayList<>()).add(t);
        }
        return m;
    }

    /** The library track whose file is {@code path}. */
    public Optional<Track> findByFilePath(Path path) {
        if (path == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(byPath.get(path.toAbsolutePath().normalize()));
    }

    /**
     * The first library track with the same normalized artist and title whose duration is within
     * tolerance; an unknown duration on either side never matches exactly.
     */
    public Optional<Track> findExact(String artist, String title, Integer durationSeconds) {
        String a = normalizeText(artist);
        String t = normalizeText(title);
        if (a.isEmpty() || t.isEmpty() || durationSeconds == null) {
            return Optional.empty();
        }
        return byArtistTitle.getOrDefault(a + '\u0000' + t, List.of()).stream()
                .filter(track -> {
                    Integer libSeconds = secondsOf(track);
                    return libSeconds != null && DurationMatch.withinTolerance(durationSeconds, libSeconds);
                })
                .findFirst();
    }

    /**
     * Up to {@code max} library tracks by the same artist whose title scores at least 0.60 and
     * whose duration is compatible, best score first. Exact matches are left out.
     */
    public List<Track> findFuzzyCandidates(String artist, String title, Integer durationSeconds, int max) {
        String a = normalizeText(artist);
        String t = normalizeText(title);
        if (a.isEmpty() || t.isEmpty() || max <= 0) {
            return List.of();
        }
        Optional<Track> exact = findExact(artist, title, durationSeconds);
        record Scored(Track track, double score) {
        }
        List<Scored> scored = new ArrayList<>();
        for (Track track : byArtist.getOrDefault(a, List.of())) {
            if (exact.isPresent() && exact.get() == track) {
                continue;
            }
            Integer libSeconds = secondsOf(track);
            if (durationSeconds != null && libSeconds != null
                    && Math.abs(durationSeconds - libSeconds) > FUZZY_DURATION_TOLERANCE_SECONDS) {
                continue;
            }
            double score = remixAwareTitleScore(title, track.title());
            if (score >= FUZZY_TITLE_THRESHOLD) {
                scored.add(new Scored(track, score));
            }
        }
        return scored.stream()
                .sorted(Comparator.comparingDouble(Scored::score).reversed())
                .limit(max)
                .map(Scored::track)
                .toList();
    }

    /**
     * Lower-case text without accents, punctuation runs collapsed to one space, trimmed; empty for
     * null.
     */
    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        String s = Normalizer.normalize(text, Normalizer.Form.NFKD);
        s = COMBINING_MARKS.matcher(s).replaceAll("").toLowerCase(Locale.ROOT);
        return NON_ALNUM_RUN.matcher(s).replaceAll(" ").strip();
    }

    /** Whether artist and title are equal once normalized. */
    public static boolean normalizedArtistTitleEqual(String artistA, String titleA, String artistB, String titleB) {
        return normalizeText(artistA).equals(normalizeText(artistB))
                && normalizeText(titleA).equals(normalizeText(titleB));
    }

    /**
     * Title similarity from 0 to 1: the Dice coefficient of the word sets of both title cores
     * (version tails and feature credits left out), halved when the two titles name different
     * versions — a remix does not match the original mix.
     */
    public static double remixAwareTitleScore(String a, String b) {
        Set<String> wordsA = words(TitleCore.core(a == null ? "" : a));
        Set<String> wordsB = words(TitleCore.core(b == null ? "" : b));
        if (wordsA.isEmpty() || wordsB.isEmpty()) {
            return normalizeText(a).equals(normalizeText(b)) && !normalizeText(a).isEmpty() ? 1.0 : 0.0;
        }
        Set<String> common = new LinkedHashSet<>(wordsA);
        common.retainAll(wordsB);
        double score = 2.0 * common.size() / (wordsA.size() + wordsB.size());
        if (!versionLabel(a).equals(versionLabel(b))) {
            score *= VERSION_MISMATCH_FACTOR;
        }
        return score;
    }

    /** {@link #remixAwareTitleScore} as a whole percentage. */
    public static int scorePercent(String a, String b) {
        return (int) Math.round(remixAwareTitleScore(a, b) * 100);
    }

    /** The version a title names ("extended mix", "x remix"), empty for the original. */
    private static String versionLabel(String title) {
        if (title == null) {
            return "";
        }
        List<String> parts = new ArrayList<>();
        Matcher m = VERSION_PART.matcher(title);
        while (m.find()) {
            String part = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            String norm = normalizeText(part);
            if (!FEAT.matcher(norm).matches() && !ORIGINAL_LABELS.contains(norm)) {
                parts.add(norm);
            }
        }
        return String.join(" ", parts);
    }

    private static Set<String> words(String core) {
        Set<String> out = new LinkedHashSet<>();
        Arrays.stream(normalizeText(core).split(" ")).filter(w -> !w.isEmpty()).forEach(out::add);
        return out;
    }

    private static Integer secondsOf(Track track) {
        return track.length() == null || track.length().isZero() ? null : (int) track.length().toSeconds();
    }
}
