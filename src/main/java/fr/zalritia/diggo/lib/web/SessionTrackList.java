package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Reconstructs the track list of an active session from its {@code sessionId}, using
 * {@link EnrichWizardSessionStore}, without re-running the query.
 */
final class SessionTrackList {

    private SessionTrackList() {}

    /**
     * Resolves the session {@code sessionId} to its ordered tracks among {@code allTracks}.
     * Empty when the id is blank or unknown to the store.
     */
    static Optional<List<Track>> of(String sessionId, List<Track> allTracks) {
        if (sessionId == null || sessionId.isBlank()) {
            return Optional.empty();
        }
        // The id is stripped so stray whitespace still matches the stored session.
        return EnrichWizardSessionStore.get().find(sessionId.strip())
                .map(session -> resolve(session.trackIds(), allTracks));
    }

    /**
     * Keeps the tracks whose id is in {@code ids}, in {@code ids} order. Ids not present in
     * {@code allTracks} are silently dropped.
     */
    static List<Track> resolve(List<String> ids, List<Track> allTracks) {
        // If allTracks contains duplicate ids, the later track replaces the earlier one.
        Map<String, Track> byId = new HashMap<>();
        for (Track t : allTracks) {
            byId.put(t.id(), t);
        }
        // Output follows session order, and ids repeated in the session repeat in the output.
        return ids.stream().map(byId::get).filter(java.util.Objects::nonNull).toList();
    }
}
