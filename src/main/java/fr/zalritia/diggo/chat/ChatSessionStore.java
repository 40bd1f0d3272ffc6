package fr.zalritia.diggo.chat;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory Chat sessions keyed by the browser's chat cookie id. Sessions live as long as the
 * process; a new chat drops the one under its id.
 */
public final class ChatSessionStore {

    private final ConcurrentMap<String, ChatSession> sessions = new ConcurrentHashMap<>();

    /** The session for {@code id}, created empty on first use. */
    public ChatSession getOrCreate(String id) {
        Objects.requireNonNull(id, "id");
        // computeIfAbsent is atomic, so concurrent first requests for one id share a single
        // session.
        return sessions.computeIfAbsent(id, ChatSession::new);
    }

    /** Forgets the session for {@code id}; the next getOrCreate starts a fresh one. */
    public void reset(String id) {
        // A null id is ignored; ConcurrentHashMap does not accept null keys.
        if (id != null) {
            // A turn still running keeps its detached session object; it only stops being found by
            // id.
            sessions.remove(id);
        }
    }
}
