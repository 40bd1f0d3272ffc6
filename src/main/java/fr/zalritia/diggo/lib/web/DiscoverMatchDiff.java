package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.alternatives.TitleCore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The word-level comparison renderer of a probable-match card: splits two
 * facts -- the search hit and the imported track it is compared to -- into
 * segments and highlights the parts that DIFFER. Words are compared on
 * {@link TitleCore#core}, so a word counts as differing only when its folded
 * form is missing from the other side.
 */
public final class DiscoverMatchDiff {

    /** A maximal run of one fact, {@code highlighted} when it does not occur in the other. */
    public record Segment(String text, boolean highlighted) {
    }

    /**
     * A word is a run of Unicode letters or digits; punctuation and spaces fall between words and
     * are never highlighted.
     */
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]+");

    private DiscoverMatchDiff() {
        // Utility class.
    }

    /**
     * {@code text} split into segments, highlighting every word whose folded
     * form does not occur in {@code other}'s words (call it for both sides
     * to highlight each). A {@code null} or empty {@code text} yields an
     * empty list.
     */
    public static List<Segment> highlight(String text, String other) {
        List<Segment> out = new ArrayList<>();
        if (text == null || text.isEmpty()) {
            return out;
        }
        // The other side is folded once into a set, so each lookup compares folded forms without
        // caring about position.
        Set<String> otherWords = wordsOf(other);
        Matcher m = WORD.matcher(text);
        int last = 0;
        while (m.find()) {
            // The gap before a word is kept as an unhighlighted segment so joined segments rebuild
            // the text exactly.
            if (m.start() > last) {
                out.add(new Segment(text.substring(last, m.start()), false));
            }
            boolean same = otherWords.contains(TitleCore.core(m.group()));
            out.add(new Segment(m.group(), !same));
            last = m.end();
        }
        if (last < text.length()) {
            out.add(new Segment(text.substring(last), false));
        }
        return merge(out);
    }

    /**
     * Whether the two durations are the same reading within a 3-second
     * tolerance; {@code false} when either side is {@code null}.
     */
    public static boolean sameDuration(Integer hitSec, Long libSec) {
        if (hitSec == null || libSec == null) {
            return false;
        }
        // The gap is computed in long; for example 200 vs 203 is the same reading, 200 vs 204 is
        // not.
        return Math.abs(libSec.longValue() - hitSec.intValue()) <= 3L;
    }

    /** The signed duration gap rendered as a player-facing badge ("+2 s", "0 s", "-3 s"). */
    public static String durationDelta(int hitSec, long libSec) {
        long delta = libSec - hitSec;
        if (delta == 0) {
            return "0 s";
        }
        // A negative delta already carries its minus sign, so only positive values get "+"; for
        // example hit 180, library 178 gives "-2 s".
        return (delta > 0 ? "+" : "") + delta + " s";
    }

    private static Set<String> wordsOf(String text) {
        Set<String> words = new HashSet<>();
        if (text == null) {
            return words;
        }
        Matcher m = WORD.matcher(text);
        while (m.find()) {
            words.add(TitleCore.core(m.group()));
        }
        return words;
    }

    /** Coalesce adjacent runs of the same highlight flag. */
    private static List<Segment> merge(List<Segment> segments) {
        List<Segment> out = new ArrayList<>();
        for (Segment s : segments) {
            // Merging keeps separators between two highlighted words inside one highlighted run,
            // so "a b" reads as one block.
            if (!out.isEmpty() && out.get(out.size() - 1).highlighted() == s.highlighted()) {
                Segment prev = out.remove(out.size() - 1);
                out.add(new Segment(prev.text() + s.text(), s.highlighted()));
            } else {
                out.add(s);
            }
        }
        return out;
    }
}
