package fr.zalritia.diggo.lib.exchange;

import java.util.List;

/**
 * The effects of a committed soirée import.
 *
 * @param soireeId          the local soirée id
 * @param soireeCreated     true when the event is new for this receiver
 * @param playlistsCreated  playlists created in the event
 * @param playlistsEnriched existing playlists the bundle's titles were
 *                          merged into
 * @param titlesAdded       titles added
 * @param titlesImported    titles imported
 * @param infosCompleted    titles whose metadata were completed
 * @param skippedWithoutAudio incoming titles without usable audio (skipped)
 * @param warnings          human-readable warnings
 */
public record SoireeReceiveResult(String soireeId, boolean soireeCreated,
                                  int playlistsCreated, int playlistsEnriched,
                                  int titlesAdded, int titlesImported,
                                  int infosCompleted,
                                  int skippedWithoutAudio,
                                  List<String> warnings) {
    /** @param warnings human-readable warnings (null coerced to empty) */
    public SoireeReceiveResult {
        // The warnings are copied into an unmodifiable list, so callers can read them directly
        // without a null check, and later changes to the list passed in do not show up in the
        // result.
        warnings = warnings == null ? List.of() : List.copyOf(warnings);
    }
}
