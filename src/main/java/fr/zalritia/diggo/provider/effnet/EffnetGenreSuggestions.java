package fr.zalritia.diggo.provider.effnet;

import fr.zalritia.diggo.lib.mir.MirGenreSuggestion;
import fr.zalritia.diggo.lib.mir.MirSidecarStore;
import fr.zalritia.diggo.lib.mir.StyleSidecar;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps the styles stored in the EffNet sidecar of a track to genre suggestions.
 *
 * <p>Returns an empty list on a blank track id or any failure (sidecar absent, read error)
 * so a missing inference can never break a caller.
 */
public final class EffnetGenreSuggestions implements Function<String, List<MirGenreSuggestion>> {

    private static final Logger log = LoggerFactory.getLogger(EffnetGenreSuggestions.class);

    private final MirSidecarStore store;
    private final Supplier<String> modelSha256;

    public EffnetGenreSuggestions(MirSidecarStore store, Supplier<String> modelSha256) {
        this.store = Objects.requireNonNull(store, "store");
        this.modelSha256 = Objects.requireNonNull(modelSha256, "modelSha256");
    }

    @Override
    public List<MirGenreSuggestion> apply(String trackId) {
        // A blank id short-circuits before the store is touched, so no sidecar lookup is made for
        // it.
        if (trackId == null || trackId.isBlank()) {
            return List.of();
        }
        try {
            // The sidecar is keyed by provider id and the current model hash; a sidecar written
            // under another model hash is not expected to come back, which yields an empty list.
            Optional<StyleSidecar> sidecar = store.readStyles(trackId, EffnetExternalProvider.ID,
                    modelSha256.get());
            if (sidecar.isEmpty()) {
                return List.of();
            }
            // One suggestion per stored style, in the sidecar's order, with no filtering or
            // de-duplication here.
            return sidecar.get().styles().stream()
                          .map(MirGenreSuggestion::ofStyle)
                          .toList();
        } catch (RuntimeException e) {
            log.debug("EffNet styles unreadable for track {}: {}", trackId, e.toString());
            return List.of();
        }
    }
}
