package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.QueryFacets;
import fr.zalritia.diggo.lib.model.Track;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session mode look-ahead: after displaying a track, if a session is active, resolve the next
 * list item and prefetch its proposals so they are ready when the user moves on.
 * <p>
 * {@link #afterDisplay} returns {@code true} only if a search was actually started.
 */
final class SessionNextPrefetch {

    private static final Logger log = LoggerFactory.getLogger(SessionNextPrefetch.class);

    /**
     * Navigation dependency: resolves the list/session position of a track.
     */
    interface Nav {

        /**
         * The navigation around track {@code id} within the given list context and session.
         */
        Optional<TrackNav> resolve(String id,
                                   String playlist,
                                   QueryFacets facets,
                                   String sort,
                                   String dir,
                                   String sessionId);
    }

    private final Nav nav;
    private final ProposalResolutions resolutions;

    SessionNextPrefetch(Nav nav, ProposalResolutions resolutions) {
        this.nav = nav;
        this.resolutions = resolutions;
    }

    /**
     * Start the search for the track that follows {@code id} (just displayed). Without a
     * session there is no "next". Caching and idempotence belong to
     * {@link ProposalResolutions#prefetch(Track)}.
     *
     * @return {@code true} if a search was started; {@code false} otherwise (session absent,
     *         no next track, or result already resolved/in flight)
     */
    boolean afterDisplay(String id, String playlist, QueryFacets facets, String sort, String dir, String session) {
        // A missing or blank session means there is no next track, so nothing is resolved.
        if (session == null || session.isBlank()) {
            return false;
        }
        // The session id is stripped here but logged raw below; resolution uses the trimmed form.
        Optional<Track> next = nav.resolve(id, playlist, facets, sort, dir, session.strip())
                .map(TrackNav::next);
        if (next.isEmpty()) {
            return false;
        }
        // The return value reports whether a search actually started; already resolved or
        // in-flight items return false, which keeps repeated displays idempotent.
        boolean started = resolutions.prefetch(next.get());
        log.debug("Session {}: next title {} after {} {}", session, next.get().id(), id,
                started ? "searched ahead" : "already resolved or in flight");
        return started;
    }

}
