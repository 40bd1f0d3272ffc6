package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.DuplicateDismissalView;
import fr.zalritia.diggo.core.SimilarTrackFinder;
import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

/**
 * Resolves a library track's similar matches into the click-ready
 * {@link TrackAdvisory.TrackRef}s a detail page carries for the track links, skipping
 * pairs the user dismissed.
 */
public final class SimilarTrackRefsResolver {

    private SimilarTrackRefsResolver() {}

    /** {@code track}'s non-dismissed similar matches, display-named for track links. */
    public static List<TrackAdvisory.TrackRef> resolve(Track track, List<Track> library,
                                                       DuplicateDismissalView dismissals) {
        return SimilarTrackFinder.find(track, library).stream()
                .filter(t -> !dismissals.isDismissed(track.id(), t.id()))
                .map(t -> new TrackAdvisory.TrackRef(
                        t.id(), t.title() != null ? t.title() : t.id()))
                .toList();
    }
}
