/*
 * Defines the completion wizard's cleanup filters, each pairing an English label with a predicate
 * over a track and an optional artwork index. resolve returns the ids of matching tracks in input
 * order. NO_ARTWORK needs an index built beforehand, and RENAME_BLOCKED is refused by resolve
 * because its ids are computed elsewhere. Each constant also maps to a translation key and, except
 * RENAME_BLOCKED, to an equivalent /tracks query.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.artwork.ArtworkIndex;
import fr.zalritia.diggo.lib.model.Track;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.BiPredicate;

/**
 * Completion-wizard cleanup filters. RENAME_BLOCKED is resolved by the caller
 * ({@link EnrichWizardWebHandler}) since it needs rename settings + disk paths.
 */
public enum EnrichWizardFilter {

    NO_TITLE("No title", (t, idx) -> t.title() == null || t.title().isBlank()),
    /**
     * Only a null artist or genre matches; unlike NO_TITLE, a blank string does not count as
     * missing.
     */
    NO_ARTIST("No artist", (t, idx) -> t.artist() == null),
    NO_GENRE("No genre", (t, idx) -> t.genre() == null),
    NO_BPM("No BPM", EnrichWizardFilter::matchesNoBpm),
    NO_YEAR("No year", (t, idx) -> t.year() <= 0),
    NO_ARTWORK("No artwork", EnrichWizardFilter::matchesNoArtwork),
    /**
     * This predicate matches nothing, and resolve throws for this constant before it could be
     * tested.
     */
    RENAME_BLOCKED("Rename blocked", (t, idx) -> false),
    ;

    private final String label;

    private final BiPredicate<Track, ArtworkIndex> predicate;

    EnrichWizardFilter(String label, BiPredicate<Track, ArtworkIndex> predicate) {
        this.label = label;
        this.predicate = predicate;
    }

    public String label() {
        return label;
    }

    /** Clé de bundle du libellé traduit du filtre. */
    public String messageKey() {
        return switch (this) {
            case NO_TITLE -> "filter.no_title";
            case NO_ARTIST -> "filter.no_artist";
            case NO_GENRE -> "filter.no_genre";
            case NO_BPM -> "filter.no_bpm";
            case NO_YEAR -> "filter.no_year";
            case NO_ARTWORK -> "filter.no_artwork";
            case RENAME_BLOCKED -> "filter.rename_blocked";
        };
    }

    /** Libellé traduit pour l'utilisateur final = ce qu'on montre dans l'UI. */
    public String displayLabel() {
        return Messages.t(messageKey());
    }

    /**
     * Requête équivalente sur la page /tracks, ou empty pour RENAME_BLOCKED
     * qui n'en a pas.
     */
    public Optional<String> listQuery() {
        return switch (this) {
            case NO_TITLE -> Optional.of("title:\"\"");
            case NO_ARTIST -> Optional.of("artist:\"\"");
            case NO_GENRE -> Optional.of("genre:\"\"");
            case NO_BPM -> Optional.of("bpm:0");
            case NO_YEAR -> Optional.of("year:0");
            case NO_ARTWORK -> Optional.of("artwork:\"\"");
            case RENAME_BLOCKED -> Optional.empty();
        };
    }

    public String queryKey() {
        return name();
    }

    public static Optional<EnrichWizardFilter> parse(String key) {
        if (key == null || key.isBlank()) return Optional.empty();
        // Matching is on the constant name only, so " no_bpm " parses to NO_BPM. Locale.ROOT keeps
        // the upper-casing independent of the default locale.
        String normalized = key.strip().toUpperCase(Locale.ROOT);
        return Arrays.stream(values())
                .filter(f -> f.name().equals(normalized))
                .findFirst();
    }

    public List<String> resolve(List<Track> tracks, ArtworkIndex artworkIndex) {
        if (this == RENAME_BLOCKED) {
            throw new IllegalStateException("RENAME_BLOCKED requires RenameCleanupAnalyzer.renameBlockedIds");
        }
        if (this == NO_ARTWORK && artworkIndex == null) {
            throw new IllegalStateException("Artwork scan required for NO_ARTWORK filter");
        }
        return tracks.stream()
                .filter(t -> predicate.test(t, artworkIndex))
                .map(Track::id)
                .toList();
    }

    // Les pistes de durée connue inférieure à 10 s ne comptent pas.
    private static boolean matchesNoBpm(Track t, ArtworkIndex ignored) {
        // Example: bpm 0 with a 7 s length is skipped, while bpm 0 with a 3 min length or an
        // unknown (null) length matches. getSeconds truncates, so 9.9 s counts as under 10.
        return t.bpm() <= 0d && (t.length() == null || t.length().getSeconds() >= 10);
    }

    private static boolean matchesNoArtwork(Track t, ArtworkIndex artworkIndex) {
        return artworkIndex != null && artworkIndex.isMissingArtwork(t);
    }
}
