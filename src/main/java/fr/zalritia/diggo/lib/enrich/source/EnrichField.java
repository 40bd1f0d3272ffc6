package fr.zalritia.diggo.lib.enrich.source;

import java.util.EnumSet;
import java.util.Set;

/**
 * Metadata fields that an {@link EnrichCandidate} can contribute.
 */
public enum EnrichField {
    TITLE, ARTIST, ALBUM, GENRE, YEAR, LABEL, BPM, KEY, ARTWORK;

    /**
     * Derives the set of fields that {@code candidate} actually fills.
     *
     * @param candidate chosen (or top-ranked) candidate, may be {@code null}
     * @return fields present in the candidate, never {@code null}
     */
    public static Set<EnrichField> filledBy(EnrichCandidate candidate) {
        // EnumSet iterates in declaration order. A null candidate gives an empty set, never null.
        Set<EnrichField> filled = EnumSet.noneOf(EnrichField.class);
        if (candidate == null) return filled;
        if (hasText(candidate.title())) filled.add(TITLE);
        if (hasText(candidate.artist())) filled.add(ARTIST);
        if (hasText(candidate.album())) filled.add(ALBUM);
        // A list holding only null or blank strings does not count as filling the field.
        if (candidate.genres() != null && candidate.genres().stream().anyMatch(EnrichField::hasText)) {
            filled.add(GENRE);
        }
        // Year and BPM count whenever they are non-null, even when zero.
        if (candidate.year() != null) filled.add(YEAR);
        if (candidate.labels() != null && candidate.labels().stream().anyMatch(EnrichField::hasText)) {
            filled.add(LABEL);
        }
        if (candidate.bpm() != null) filled.add(BPM);
        if (hasText(candidate.key())) filled.add(KEY);
        if (hasText(candidate.artworkUrl())) filled.add(ARTWORK);
        return filled;
    }

    private static boolean hasText(String value) {
        return value != null && !value.isBlank();
    }
}
