package fr.zalritia.diggo.core.readiness;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;

/**
 * Fine-grained readiness checks. Each maps to exactly one track-level
 * {@link DiggoscoreFamily}; the family is the criterion and the unit the
 * inclusion / counter system works in, while the check is the specific
 * sub-signal named in the per-criterion failure breakdown.
 */
public enum ReadinessCheck {

    /**
     * Each check maps to exactly one family; BITRATE is the only one whose name differs from its
     * family.
     */
    FILE(DiggoscoreFamily.MISSING_FILES),
    TITLE(DiggoscoreFamily.TITLE),
    ARTIST(DiggoscoreFamily.ARTIST),
    DUPLICATE(DiggoscoreFamily.DUPLICATES),
    GENRE(DiggoscoreFamily.GENRE),
    BPM(DiggoscoreFamily.BPM),
    KEY(DiggoscoreFamily.KEY),
    BITRATE(DiggoscoreFamily.AUDIO_QUALITY),
    YEAR(DiggoscoreFamily.YEAR),
    RATING(DiggoscoreFamily.RATING),
    ARTWORK(DiggoscoreFamily.ARTWORK);

    private final DiggoscoreFamily family;

    ReadinessCheck(final DiggoscoreFamily family) {
        this.family = family;
    }

    /** The track-level criterion this check belongs to. */
    public DiggoscoreFamily family() {
        return family;
    }
}
