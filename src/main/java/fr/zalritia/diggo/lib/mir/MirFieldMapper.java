/*
 * Converts one MirAnalysis into MirMappedFields: a BPM, a Camelot key kept only when Essentia was
 * confident, and a comma-separated label string. map resolves the key through CamelotWheel with
 * enharmonic fallbacks, judges confidence, builds labels from danceability, loudness and dynamic
 * complexity, then appends an unsure-key label when confidence fails. Every method is static and
 * keeps no state.
 */
package fr.zalritia.diggo.lib.mir;

import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Maps Essentia analysis results to Diggo tag fields and the local information block.
///
/// The mapper keeps the trust envelope explicit. Essentia key strength must be high and clearly
/// separated from the second-best candidate before the key is mapped; otherwise the key stays
/// empty and a `Key ... unsure` label is added instead. A BPM from a tag or provider takes
/// precedence over Essentia's estimate.
public final class MirFieldMapper {

    private static final Logger log = LoggerFactory.getLogger(MirFieldMapper.class);

    /**
     * Checked in isKeyCertain: strength 0.70 with relative strength 0.10 fails the second bound,
     * so the key is dropped and flagged unsure.
     */
    public static final double STRENGTH_MIN = 0.65;
    public static final double RELATIVE_STRENGTH_MIN = 0.15;

    /**
     * The seven keys start with distinct letters, as do the seven values, so at most one entry
     * matches any name and the iteration order of Map.ofEntries does not change either fallback.
     */
    private static final Map<String, String> SHARP_TO_FLAT = Map.ofEntries(
            Map.entry("c#", "db"),
            Map.entry("d#", "eb"),
            Map.entry("e#", "f"),
            Map.entry("f#", "gb"),
            Map.entry("g#", "ab"),
            Map.entry("a#", "bb"),
            Map.entry("b#", "c"));

    private MirFieldMapper() {
    }

    /// @param providerBpm BPM read from a tag or provider facts; takes precedence over Essentia
    ///                    when present
    public static MirMappedFields map(final Double providerBpm, final MirAnalysis mir) {
        final String camelotKey = camelotKey(mir);
        // A key that cannot be resolved to Camelot is neither mapped nor flagged; it simply yields
        // no key and no key label.
        final boolean keyUnsure = camelotKey != null && !isKeyCertain(mir);
        final List<String> labels = labels(mir);
        // Appended after the descriptive labels, so it ends up after, for example, "Highly
        // danceable".
        if (keyUnsure) {
            labels.add("Key " + camelotKey + " unsure");
        }
        final MirMappedFields mapped = new MirMappedFields(
                providerBpm != null ? providerBpm : mir.bpm(),
                keyUnsure ? null : camelotKey,
                String.join(", ", labels),
                keyUnsure);
        // Skip building the descriptions when the log level is off.
        if (log.isDebugEnabled()) {
            log.debug("MIR mapped ({} BPM): {}",
                    providerBpm != null ? "provider" : "Essentia", mapped.describe());
        }
        if (log.isTraceEnabled()) {
            log.trace("MIR key {} {} -> camelot={}, strength={} (min {}), 1st/2nd={} (min {}), certain={}",
                    mir.keyName(), mir.scale(), camelotKey, mir.strength(), STRENGTH_MIN,
                    mir.firstToSecondRelativeStrength(), RELATIVE_STRENGTH_MIN, camelotKey != null && !keyUnsure);
        }
        return mapped;
    }

    private static boolean isKeyCertain(final MirAnalysis mir) {
        final Double relativeStrength = mir.firstToSecondRelativeStrength();
        // Without a relative strength only the absolute strength is required; since parse stores a
        // missing strength as 0.0, such a report always counts as uncertain.
        return mir.strength() >= STRENGTH_MIN
                && (relativeStrength == null || relativeStrength >= RELATIVE_STRENGTH_MIN);
    }

    /**
     * Any scale other than "minor" is treated as major. Lookup order: the lowercased name ("c#m"
     * for C# minor), then its flat spelling ("dbm"), then, if those miss, the sharp spelling of a
     * flat name ("bbm" becomes "a#m").
     */
    private static String camelotKey(final MirAnalysis mir) {
        if (mir.keyName() == null || mir.scale() == null) {
            return null;
        }
        // Minor keys get an "m" suffix; the fallbacks then only try enharmonic spellings.
        final String traditionalKey = mir.keyName() + ("minor".equalsIgnoreCase(mir.scale()) ? "m" : "");
        final String lower = traditionalKey.toLowerCase(Locale.ROOT);
        String camelot = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(lower);
        if (camelot == null) {
            camelot = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(normalizeEnharmonic(lower));
        }
        if (camelot == null) {
            camelot = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(flatToSharp(lower));
        }
        return camelot;
    }

    /**
     * Returns the input unchanged when no flat prefix matches, so the third lookup then repeats
     * the first.
     */
    private static String flatToSharp(final String lowerKeyName) {
        for (var entry : SHARP_TO_FLAT.entrySet()) {
            if (lowerKeyName.startsWith(entry.getValue())) {
                return entry.getKey() + lowerKeyName.substring(entry.getValue().length());
            }
        }
        return lowerKeyName;
    }

    private static String normalizeEnharmonic(final String lowerKeyName) {
        String result = lowerKeyName;
        for (var entry : SHARP_TO_FLAT.entrySet()) {
            if (result.startsWith(entry.getKey())) {
                result = entry.getValue() + result.substring(entry.getKey().length());
                break;
            }
        }
        return result;
    }

    private static List<String> labels(final MirAnalysis mir) {
        final List<String> labels = new ArrayList<>();
        addDanceabilityLabel(labels, mir.danceability());
        addLoudnessLabel(labels, mir.loudnessLufs());
        addDynamicComplexityLabel(labels, mir.dynamicComplexity());
        return labels;
    }

    /**
     * Values strictly between 0.35 and 0.55 add no label.
     */
    private static void addDanceabilityLabel(final List<String> labels, final Double danceability) {
        if (danceability == null) {
            return;
        }
        if (danceability >= 0.75) {
            labels.add("Highly danceable");
        } else if (danceability >= 0.55) {
            labels.add("Danceable");
        } else if (danceability <= 0.35) {
            labels.add("Low groove");
        }
    }

    /**
     * -15 LUFS gives "Quiet", -20 "Too quiet", -10 nothing; the -18 check must precede the -14 one
     * or very quiet tracks would only get "Quiet".
     */
    private static void addLoudnessLabel(final List<String> labels, final Double loudnessLufs) {
        if (loudnessLufs == null) {
            return;
        }
        if (loudnessLufs >= -8.0) {
            labels.add("Hot master");
        } else if (loudnessLufs <= -18.0) {
            labels.add("Too quiet");
        } else if (loudnessLufs <= -14.0) {
            labels.add("Quiet");
        }
    }

    /**
     * Values strictly between 2.0 and 6.0 add no label.
     */
    private static void addDynamicComplexityLabel(final List<String> labels, final Double dynamicComplexity) {
        if (dynamicComplexity == null) {
            return;
        }
        if (dynamicComplexity <= 2.0) {
            labels.add("Crushed");
        } else if (dynamicComplexity >= 6.0) {
            labels.add("Dynamic");
        }
    }
}
