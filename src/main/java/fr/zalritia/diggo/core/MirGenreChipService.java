package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.genre.MirChipPolicy;
import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.library.LibraryWriter;
import fr.zalritia.diggo.lib.metadata.AutoPurgeReport;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes and applies MIR genre-chip suggestions for tracks whose genre is empty.
 *
 * <p>A raw class not yet known to the genre resolver is passed to
 * {@link GenreMappingStore#discover(String)} before the chips are built.</p>
 */
public final class MirGenreChipService {

    private static final Logger log = LoggerFactory.getLogger(MirGenreChipService.class);

    /** Outcome of applying one chip (or a no-op when nothing was eligible). */
    public record Result(boolean applied, String to, AutoPurgeReport purge,
                         MetadataApplyResult outcome) {
        /**
         * Used when a request is rejected; reports nothing written and an empty purge.
         */
        static Result none() {
            return new Result(false, null, AutoPurgeReport.empty(),
                    MetadataApplyResult.written(AutoPurgeReport.empty()));
        }
    }

    private final Function<String, List<MirGenreSuggestion>> suggestions;

    public MirGenreChipService(Function<String, List<MirGenreSuggestion>> suggestions) {
        this.suggestions = suggestions;
    }

    /**
     * Chips to offer for one track: empty unless its genre is empty.
     *
     * <p>The chip policy is taken from the model of the first stored suggestion.</p>
     */
    public List<MirGenreChip> chipsFor(Track track) {
        // Suggestions are offered only when the genre is missing, which means a null genre, a null
        // name or a blank name.
        if (track == null || !isGenreEmpty(track)) {
            return List.of();
        }
        List<MirGenreSuggestion> found;
        try {
            found = suggestions.apply(track.id());
        } catch (DiggoException e) {
            log.debug("MIR genre suggestions unreadable for track {}: {}", track.id(), e.toString());
            return List.of();
        }
        if (found.isEmpty()) {
            return List.of();
        }

        // Assumes all suggestions share one model, since the threshold is chosen from the first
        // only.
        MirChipPolicy policy = MirChipPolicy.forModel(found.get(0).model());
        GenreMappingStore store = GenreMappingStore.get();

        // Registers raw classes above the policy threshold that the resolver does not know yet;
        // discogs-effnet suggestions are never discovered here.
        for (MirGenreSuggestion s : found) {
            if ("discogs-effnet".equals(s.model()) || s.rawClass() == null || s.rawClass().isBlank()) {
                continue;
            }
            if (s.probability() < policy.threshold()) {
                continue;
            }
            // Discovery runs before mirChips so newly registered classes can already resolve into
            // chips.
            if (store.resolver().find(s.rawClass()).isEmpty()) {
                try {
                    store.discover(s.rawClass());
                } catch (RuntimeException e) {
                    log.warn("Could not register MIR genre '{}': {}", s.rawClass(), e.toString());
                }
            }
        }

        return store.resolver().mirChips(found, policy);
    }

    /**
     * Writes the chosen label as the track genre, refusing (no-op) labels that do
     * not match a currently offered chip.
     */
    public Result apply(LibraryWriter writer, Track track, String label) {
        if (label == null || label.isBlank()) {
            return Result.none();
        }
        // Offered chips are recomputed, so once the track has a genre every label is refused;
        // matching is exact and case-sensitive.
        boolean offered = chipsFor(track).stream().anyMatch(c -> c.label().equals(label));
        if (!offered) {
            return Result.none();
        }
        // Both values in the CUSTOM decision are the chosen label.
        MetadataApplyResult outcome = writer.applyMetadataWithOutcome(track.id(), List.of(new MetadataDecision(
                MetadataField.GENRE, MetadataDecision.Resolution.CUSTOM, label, label)));
        log.debug("MIR genre chip applied on track {}: '{}'", track.id(), label);
        return new Result(true, label, outcome.purged(), outcome);
    }

    private static boolean isGenreEmpty(Track track) {
        return track.genre() == null || track.genre().name() == null || track.genre().name().isBlank();
    }
}
