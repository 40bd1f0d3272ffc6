/*
 * Turns style suggestions into genre chips: each style is wrapped with MirGenreSuggestion.ofStyle,
 * and the resolver builds the chips under the EFFNET policy. firstGenre reuses chips and keeps
 * only the first chip's label.
 */
package fr.zalritia.diggo.lib.genre;

import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.mir.StyleSuggestion;

import java.util.List;
import java.util.Optional;

/** Adapters {@link fr.zalritia.diggo.lib.mir.StyleSuggestion} → {@link fr.zalritia.diggo.lib.mir.MirGenreSuggestion}. */
public final class StyleGenres {

    private StyleGenres() {
    }

    public static List<MirGenreChip> chips(List<StyleSuggestion> styles, GenreMappingResolver resolver) {
        // A null or empty list returns an empty list before the resolver is used, so the resolver
        // is not called in that case.
        if (styles == null || styles.isEmpty()) {
            return List.of();
        }
        var suggestions = styles.stream()
                .map(MirGenreSuggestion::ofStyle)
                .toList();
        return resolver.mirChips(suggestions, MirChipPolicy.EFFNET);
    }

    public static Optional<String> firstGenre(List<StyleSuggestion> styles, GenreMappingResolver resolver) {
        // Empty when the resolver returns no chips.
        return chips(styles, resolver).stream().findFirst().map(MirGenreChip::label);
    }
}
