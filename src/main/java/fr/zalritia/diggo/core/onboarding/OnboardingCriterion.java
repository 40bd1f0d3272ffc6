package fr.zalritia.diggo.core.onboarding;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.lib.enrich.source.EnrichField;

import java.util.List;
import java.util.Optional;

/**
 * Critères de bibliothèque cochables dans le questionnaire, chacun rattaché à
 * ses familles DiggoScore et, le cas échéant, au champ d'enrichissement qui le
 * sert. Genre et Artiste couvrent aussi leur famille de cohérence.
 */
public enum OnboardingCriterion {

    /**
     * Constant order drives criteriaSet, chip order, the stored criteria order and
     * criteriaSignature, so reordering changes all of them.
     */
    TITLE       ("title",         EnrichField.TITLE,   false, DiggoscoreFamily.TITLE),
    ARTIST      ("artist",        EnrichField.ARTIST,  false, DiggoscoreFamily.ARTIST, DiggoscoreFamily.ARTIST_CONSISTENCY),
    GENRE       ("genre",         EnrichField.GENRE,   false, DiggoscoreFamily.GENRE, DiggoscoreFamily.GENRE_CONSISTENCY),
    KEY         ("key",           EnrichField.KEY,     false, DiggoscoreFamily.KEY),
    BPM         ("bpm",           EnrichField.BPM,     false, DiggoscoreFamily.BPM),
    YEAR        ("year",          EnrichField.YEAR,    false, DiggoscoreFamily.YEAR),
    /**
     * Criteria with a null enrich field never produce chips, never count as useful and are left
     * out of the signature.
     */
    RATING      ("rating",        null,                false, DiggoscoreFamily.RATING),
    ARTWORK     ("artwork",       EnrichField.ARTWORK, false, DiggoscoreFamily.ARTWORK),
    FILES       ("files",         null,                true,  DiggoscoreFamily.RELOCATION, DiggoscoreFamily.FILESYSTEM_CLUTTER),
    AUDIO_QUALITY("audio_quality", null,               true,  DiggoscoreFamily.AUDIO_QUALITY);

    /**
     * The id is persisted, so renaming it makes fromId drop previously saved ticks.
     */
    private final String id;
    /** Champ du catalogue d'enrichissement qui sert ce critère, ou {@code null} si aucun. */
    private final EnrichField enrichField;
    /** {@code true} si le critère porte sur les fichiers. */
    private final boolean onFiles;
    private final List<DiggoscoreFamily> families;

    OnboardingCriterion(String id, EnrichField enrichField, boolean onFiles, DiggoscoreFamily... families) {
        this.id = id;
        this.enrichField = enrichField;
        this.onFiles = onFiles;
        // List.of copies the varargs and rejects null families.
        this.families = List.of(families);
    }

    /** Id persisté dans {@code onboarding.criteria}. */
    public String id() {
        return id;
    }

    /** Familles DiggoScore rattachées à ce critère. */
    public List<DiggoscoreFamily> families() {
        return families;
    }

    /** {@code true} si le critère porte sur les fichiers. */
    public boolean onFiles() {
        return onFiles;
    }

    /** Champ du catalogue d'enrichissement qui sert ce critère, ou vide. */
    public Optional<EnrichField> enrichField() {
        return Optional.ofNullable(enrichField);
    }

    /** Recherche par id, insensible à la casse et aux espaces autour. */
    public static Optional<OnboardingCriterion> fromId(String id) {
        if (id == null) {
            return Optional.empty();
        }
        String wanted = id.strip();
        for (OnboardingCriterion c : values()) {
            // For example, " BPM " matches BPM.
            if (c.id.equalsIgnoreCase(wanted)) {
                return Optional.of(c);
            }
        }
        return Optional.empty();
    }
}
