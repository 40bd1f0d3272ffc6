package fr.zalritia.diggo.lib.mir;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/// Facts returned by Essentia for one audio track.
///
/// `genreSuggestions` carries genre suggestions from a separate labeler; the convenience
/// constructor leaves it empty.
///
/// @param bpm estimated tempo
/// @param keyName Essentia key name
/// @param scale Essentia scale
/// @param strength Essentia key strength
/// @param firstToSecondRelativeStrength Essentia relative strength between best and second best key
/// @param danceability Essentia danceability value
/// @param loudnessLufs Essentia loudness value in LUFS when available
/// @param dynamicComplexity Essentia dynamic complexity value
/// @param genreSuggestions genre suggestions; empty when not run
public record MirAnalysis(
        Double bpm,
        String keyName,
        String scale,
        double strength,
        Double firstToSecondRelativeStrength,
        Double danceability,
        Double loudnessLufs,
        Double dynamicComplexity,
        List<MirGenreSuggestion> genreSuggestions) {

    /// Convenience constructor without genre suggestions.
    public MirAnalysis(
            final Double bpm,
            final String keyName,
            final String scale,
            final double strength,
            final Double firstToSecondRelativeStrength,
            final Double danceability,
            final Double loudnessLufs,
            final Double dynamicComplexity) {
        // The genre list defaults to empty, never null, which describe() relies on.
        this(bpm, keyName, scale, strength, firstToSecondRelativeStrength, danceability, loudnessLufs,
                dynamicComplexity, List.of());
    }

    /// One-line diagnostic rendering of the extracted facts, used in debug logging.
    ///
    /// @return printable facts, including the per-model genre labels
    public String describe() {
        // This throws if genreSuggestions is null when built through the canonical constructor.
        final String genres = genreSuggestions.stream()
                .map(g -> String.format(Locale.ROOT, "%s=%s (%.2f)", g.model(), g.rawClass(), g.probability()))
                .collect(Collectors.joining(", ", "[", "]"));
        // Locale.ROOT keeps the decimal point fixed whatever the JVM locale.
        return String.format(Locale.ROOT,
                "bpm=%s, key=%s%s (strength=%.2f, 1st/2nd=%s), danceability=%s, loudness=%s LUFS, dynComplexity=%s, genres=%s",
                        orDash(bpm), keyName == null ? "-" : keyName,
                        scale == null ? "" : " " + scale, strength,
                        firstToSecondRelativeStrength == null ? "-"
                                : String.format(Locale.ROOT, "%.2f", firstToSecondRelativeStrength),
                        orDash(danceability), orDash(loudnessLufs), orDash(dynamicComplexity), genres);
    }

    private static String orDash(final Double value) {
        return value == null ? "-" : value.toString();
    }
}
