package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.CleanupSimilarityIndex;
import fr.zalritia.diggo.core.DuplicateDismissalStore;
import fr.zalritia.diggo.core.SimilarDuplicateGrouper;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds the "other member ids of the track's duplicate group" lookup, minus the user's
 * "not a duplicate" dismissals.
 *
 * <p>The group is resolved against the <em>current</em> index state on every call:
 * <ol>
 *   <li>ready snapshot → its cached {@link CleanupSimilarityIndex.Snapshot#duplicateGroups()};
 *   <li>no ready snapshot → {@link SimilarDuplicateGrouper#groupIdsForTrack} over a fresh
 *       library snapshot.
 * </ol>
 * Because the resolution happens at call time, an index becoming ready is picked up at once.
 */
final class DuplicateGroupLookup {

    private DuplicateGroupLookup() {
    }

    /**
     * @param index   the shared cleanup similarity index
     * @param library the library snapshot supplier for the not-ready path
     * @return a function from track id to the OTHER member ids of its duplicate group,
     *         dismissals excluded — may be empty, never null.
     */
    static Function<String, List<String>> of(CleanupSimilarityIndex index,
            Supplier<TrackLibrary> library) {
        return id -> {
            // A null id has no group; an empty list is returned instead of searching.
            if (id == null) {
                return List.<String>of();
            }
            List<String> group;
            CleanupSimilarityIndex.Snapshot snap = index.snapshot();
            // The snapshot is read on every call, so an index that becomes ready is used at once.
            if (snap.ready()) {
                // The first group that contains the id wins; a track in no group gives an empty
                // list.
                group = snap.duplicateGroups().stream()
                        .filter(g -> g.stream().anyMatch(t -> id.equals(t.id())))
                        .findFirst()
                        .map(g -> g.stream().map(Track::id).toList())
                        .orElse(List.<String>of());
            } else {
                // Without a ready index, the group is computed over a fresh library snapshot on
                // each call, which costs more.
                group = SimilarDuplicateGrouper.groupIdsForTrack(library.get().tracks(), id);
            }
            return others(group, id, DuplicateDismissalStore.get());
        };
    }

    /**
     * The group minus the track itself, null ids and dismissed pairs.
     *
     * @param group      every member id of the duplicate group, including the track itself
     * @param id         the track the lookup is for
     * @param dismissals the user's "not a duplicate" dismissals
     */
    static List<String> others(List<String> group, String id, DuplicateDismissalStore dismissals) {
        // The track itself and null ids are removed before the dismissal check, so isDismissed
        // never gets a null.
        return group.stream()
                .filter(other -> other != null && !other.equals(id))
                .filter(other -> !dismissals.isDismissed(id, other))
                .toList();
    }

}
