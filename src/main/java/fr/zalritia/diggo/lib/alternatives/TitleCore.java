package fr.zalritia.diggo.lib.alternatives;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Title normalization for alternatives matching.
 *
 * <p>Pipeline: NFKD + combining-mark strip, case-fold, strip parenthesized / bracketed groups,
 * drop trailing version tails ("- Radio Edit", "- … Mix") and a trailing {@code feat.} tail, then
 * collapse non-alphanumeric runs to a single space.
 */
public final class TitleCore {

    private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}+");

    private static final Pattern PAREN_GROUP = Pattern.compile("\\([^)]*\\)");

    private static final Pattern BRACKET_GROUP = Pattern.compile("\\[[^\\]]*\\]");

    /**
     * Runs before TRAILING_DASH_VERSION. Both need a dash before the tail, so "Title Radio Edit"
     * without a dash is kept here.
     */
    private static final Pattern TRAILING_RADIO_EDIT = Pattern.compile("\\s*-\\s*radio edit\\s*$");

    /** A trailing "- …mix/edit/version/remix/dub/…" tail ("Title - Something Mix", "Title - Radio Version"). */
    private static final Pattern TRAILING_DASH_VERSION =
            Pattern.compile(
                    "\\s+-\\s+[^-]*\\b(?:mix|edit|version|remix|rmx|dub|extended|instrumental|acapella|a cappella|acappella|rework|bootleg|mashup|vip|live)\\b[^-]*$");

    /** A trailing feature-credit tail ("Title feat. Someone"). */
    private static final Pattern FEAT_TAIL = Pattern.compile("\\b(feat\\.?|ft\\.?|featuring)\\s+.*$");

    private static final Pattern NON_ALNUM_RUN = Pattern.compile("[^\\p{L}\\p{N}]+");

    /** Separators between credited names in an artist string ("X, Y", "X & Y", "X feat. Y", "X and Y", …). */
    private static final Pattern ARTIST_SEPARATOR =
            Pattern.compile("(?i)\\s*(,|&|\\bx\\b(?=\\s)|\\bfeat\\.?\\b|\\bft\\.?\\b|\\bfeaturing\\b|\\bvs\\.?\\b|\\band\\b)\\s*");

    // Word tables for identityCore: a strong word is stripped on its own; a weak word only when a
    // strong word stands right before or after it.

    /** Strong enough to name the version on their own — stripped unconditionally. */
    static final Set<String> STRONG_VERSION_WORDS = Set.of(
            "remix", "rmx", "mix", "edit", "extended", "ext",
            "dub", "version", "instrumental", "acapella", "acappella", "cappella",
            "rework", "bootleg", "mashup", "vip", "remastered", "remaster");

    /** Stripped only next to a strong word. */
    static final Set<String> WEAK_VERSION_WORDS = Set.of(
            "club", "radio", "original", "live");

    /** A four-digit year from 1900 to 2099, always stripped. */
    private static final Pattern YEAR_TOKEN = Pattern.compile("(19|20)\\d{2}");

    private TitleCore() {}

    /**
     * The identity core of a track: {@link #core(String)} with the version words dropped. A word from
     * {@link #STRONG_VERSION_WORDS} is stripped on its own; one from {@link #WEAK_VERSION_WORDS} only
     * right before or after a strong one; a four-digit year is always stripped. Also stripped:
     * {@code mash}+{@code up}, the {@code a} of {@code a cappella}, and an artist name of at least
     * three characters found right before or after a strong word. When everything would be stripped,
     * the plain core is returned.
     */
    public static String identityCore(final String rawTitle, final Set<String> artistTokens) {
        final String plain = core(rawTitle);
        // A blank core is returned as is; split would otherwise yield one empty token.
        if (plain.isBlank()) {
            return plain;
        }
        final String[] toks = plain.split(" ");
        final int n = toks.length;
        final boolean[] version = new boolean[n];
        final boolean[] drop = new boolean[n];
        // Strong flags are computed in a pass of their own, so the later neighbour checks see
        // strong words on both sides.
        for (int i = 0; i < n; i++) version[i] = STRONG_VERSION_WORDS.contains(toks[i]);
        for (int i = 0; i < n; i++) {
            if (version[i]) drop[i] = true;
            // "mash up" is two tokens because the dash became a space in core().
            if ("mash".equals(toks[i]) && i + 1 < n && "up".equals(toks[i + 1])) {
                drop[i] = true;
                drop[i + 1] = true;
            }
            if ("a".equals(toks[i]) && i + 1 < n && "cappella".equals(toks[i + 1])) {
                drop[i] = true;
            }
        }
        if (artistTokens != null) {
            for (String artist : artistTokens) {
                if (artist == null) continue;
                // The same scrub as core(), so the artist's words line up with the title tokens.
                final String folded = NON_ALNUM_RUN.matcher(fold(artist)).replaceAll(" ").trim();
                // Names under three folded characters are never stripped, so short artist names do
                // not eat title words.
                if (folded.length() < 3) continue;
                final String[] at = folded.split(" ");
                final int m = at.length;
                for (int i = 0; i + m <= n; i++) {
                    if (!sameWords(toks, i, at)) continue;
                    // An artist name is dropped only next to a strong word, e.g. "title someone
                    // remix" loses "someone"; elsewhere in the title it stays.
                    final boolean adjVersion = (i + m < n && version[i + m]) || (i > 0 && version[i - 1]);
                    if (adjVersion) {
                        for (int k = i; k < i + m; k++) {
                            drop[k] = true;
                        }
                    }
                }
            }
        }
        // A weak word goes only next to a strong one; a year always goes.
        for (int i = 0; i < n; i++) {
            // Weak words check only the strong flags, not drop, so "club radio mix" drops "radio"
            // but keeps "club".
            if (WEAK_VERSION_WORDS.contains(toks[i])
                    && ((i > 0 && version[i - 1]) || (i + 1 < n && version[i + 1]))) {
                drop[i] = true;
            }
            if (YEAR_TOKEN.matcher(toks[i]).matches()) {
                drop[i] = true;
            }
        }
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (!drop[i]) {
                if (!out.isEmpty()) out.append(' ');
                out.append(toks[i]);
            }
        }
        // When every token is dropped (e.g. "Remix 2020"), the plain core is returned so the
        // identity never becomes empty.
        return out.isEmpty() ? plain : out.toString();
    }

    private static boolean sameWords(final String[] toks, final int at, final String[] words) {
        for (int j = 0; j < words.length; j++) {
            if (!toks[at + j].equals(words[j])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Number of whitespace-separated tokens in a (core) title; 0 for {@code null} or blank.
     */
    public static int wordCount(final String core) {
        if (core == null || core.isBlank()) {
            return 0;
        }
        return core.trim().split("\\s+").length;
    }

    /**
     * The credited names of an artist string, split on {@link #ARTIST_SEPARATOR}, each
     * {@linkplain #fold(String) folded} and scrubbed to single-spaced letters and digits. Empty names
     * are dropped; a {@code null} or blank string gives an empty set.
     */
    public static Set<String> artistTokens(final String rawArtist) {
        if (rawArtist == null || rawArtist.isBlank()) {
            return new LinkedHashSet<>();
        }
        final List<String> segs = new ArrayList<>();
        for (String s : ARTIST_SEPARATOR.split(rawArtist.trim())) {
            segs.add(s);
        }
        final Set<String> out = new LinkedHashSet<>();
        for (String s : segs) {
            final String folded = NON_ALNUM_RUN.matcher(fold(s)).replaceAll(" ").trim();
            if (!folded.isEmpty()) {
                out.add(folded);
            }
        }
        return out;
    }

    /**
     * {@code true} iff {@code needle} appears in {@code hay} starting and ending on space-separated
     * token boundaries — never mid-word.
     */
    public static boolean containsWordSequence(final String hay, final String needle) {
        if (hay == null || needle == null || needle.isBlank()) {
            return false;
        }
        // Handles equal strings directly; the padded check below covers the rest.
        if (hay.equals(needle)) {
            return true;
        }
        return (" " + hay + " ").contains(" " + needle + " ");
    }

    /** NFKD decompose, drop combining marks (strips accents), lower-case with the root locale. */
    static String fold(final String raw) {
        final String nfkd = Normalizer.normalize(raw, Normalizer.Form.NFKD);
        return COMBINING_MARKS.matcher(nfkd).replaceAll("").toLowerCase(Locale.ROOT);
    }

    /**
     * Plain core of a track title. {@code null} → {@code ""}.
     *
     * <ul>
     *   <li>NFKD + combining-mark strip, case-fold.</li>
     *   <li>Strip parenthesized and bracketed groups, then a trailing {@code - Radio Edit} tail and a
     *       trailing {@code - …Mix/Edit/Version…} tail.</li>
     *   <li>Drop a trailing {@code feat.} / {@code ft.} / {@code featuring} tail.</li>
     *   <li>Collapse non-alphanumeric runs (whitespace included) to a single space; trim.</li>
     * </ul>
     */
    public static String core(final String raw) {
        if (raw == null) {
            return "";
        }
        String s = fold(raw);
        // Groups go before the dash tails, so "Title - Foo (Remix)" loses the group first and the
        // dash rule then sees what is left.
        s = PAREN_GROUP.matcher(s).replaceAll(" ");
        s = BRACKET_GROUP.matcher(s).replaceAll(" ");
        s = TRAILING_RADIO_EDIT.matcher(s).replaceAll("");
        s = TRAILING_DASH_VERSION.matcher(s).replaceAll("");
        // FEAT_TAIL drops everything after the first feat word, including a title word like "ft"
        // in mid-title.
        s = FEAT_TAIL.matcher(s).replaceAll("");
        return NON_ALNUM_RUN.matcher(s).replaceAll(" ").trim();
    }
}
