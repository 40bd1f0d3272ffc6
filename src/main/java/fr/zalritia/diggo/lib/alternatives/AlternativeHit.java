package fr.zalritia.diggo.lib.alternatives;

import java.util.List;
import java.util.Objects;

/**
 * A single cross-platform match for "Find alternatives". The {@link #source()} plus
 * {@link #externalId()} pair is the identity used for dismissal persistence.
 *
 * <p>Canonical constructor invariants: {@code source}/{@code externalId}/{@code title} are
 * non-blank (else {@link IllegalArgumentException}); {@code artist} is coerced to "" when null;
 * {@code offers} is coerced to an immutable copy; a non-null {@code durationSec} must be
 * positive (else nulled) and a non-null {@code year} must be 1900–2100 (else nulled); a null
 * {@code confidence} defaults to {@link LocalAlternative.Confidence#POSSIBLE}.
 */
public record AlternativeHit(
        String source,
        String externalId,
        String title,
        String artist,
        Integer durationSec,
        VersionLabel versionLabel,
        String url,
        List<ShopOffer> offers,
        String previewUrl,
        String coverUrl,
        int score,
        Integer year,
        LocalAlternative.Confidence confidence,
        boolean sameTrack) {

    /** Convenience constructor that defaults {@link #sameTrack} to {@code false}. */
    public AlternativeHit(
            String source,
            String externalId,
            String title,
            String artist,
            Integer durationSec,
            VersionLabel versionLabel,
            String url,
            List<ShopOffer> offers,
            String previewUrl,
            String coverUrl,
            int score,
            Integer year,
            LocalAlternative.Confidence confidence) {
        // Forwards to the canonical constructor, so the same validation and defaults apply.
        this(
                source, externalId, title, artist, durationSec, versionLabel, url, offers, previewUrl, coverUrl,
                score, year, confidence, false);
    }

    /**
     * Invalid optional values are nulled instead of rejected, so a hit with bad metadata still
     * displays; only the three identity fields can throw.
     */
    public AlternativeHit {
        source = requireText(source, "source");
        externalId = requireText(externalId, "externalId");
        title = requireText(title, "title");
        artist = Objects.requireNonNullElse(artist, "");
        // Zero or negative durations become unknown, for example 0 turns into null.
        if (durationSec != null && durationSec <= 0) {
            durationSec = null;
        }
        // A year such as 1899 or 2101 is dropped as implausible; the bounds 1900 and 2100 are
        // themselves kept.
        if (year != null && (year < 1900 || year > 2100)) {
            year = null;
        }
        // The copy throws if the list holds a null offer.
        offers = offers == null ? List.of() : List.copyOf(offers);
        if (confidence == null) {
            confidence = LocalAlternative.Confidence.POSSIBLE;
        }
    }

    private static String requireText(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("AlternativeHit." + name + " must not be blank");
        }
        return value;
    }

    /** {@code "source:externalId"} — the persistence key for dismiss/restore. */
    public String dismissalKey() {
        // Because source and externalId are non-blank, the key always has text on both sides of
        // the colon.
        return source + ":" + externalId;
    }
}
