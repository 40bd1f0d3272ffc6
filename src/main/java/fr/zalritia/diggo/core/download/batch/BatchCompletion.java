package fr.zalritia.diggo.core.download.batch;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/**
 * Resolves the library ids of the tracks a batch actually imported. Purely
 * computational — the caller supplies the id resolution as a function.
 */
public final class BatchCompletion {

    private BatchCompletion() {
    }

    /**
     * Library ids of the batch's imported tracks, in import order.
     *
     * @param snapshot      the batch snapshot at completion time
     * @param libraryTrackId maps a batch track id to its library id — empty when
     *                       unresolvable
     * @return the imported tracks' library ids that could be resolved
     */
    public static List<String> completionIds(BatchSnapshot snapshot,
                                             Function<String, Optional<String>> libraryTrackId) {
        Objects.requireNonNull(snapshot, "snapshot");
        Objects.requireNonNull(libraryTrackId, "libraryTrackId");
        // Unresolvable ids are dropped rather than failing, so the result can be shorter than
        // importedIds; order follows the snapshot's import order.
        return snapshot.importedIds().stream()
                .map(libraryTrackId)
                .flatMap(Optional::stream)
                .toList();
    }
}
