/*
 * Keeps duplicate-merge wizard sessions in one process-wide in-memory store: each session is built
 * around an id the store supplies, and later looked up, removed or cleared by that id.
 */
package fr.zalritia.diggo.lib.web;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

/** Opaque session ids for the duplicate-merge wizard. */
public final class DuplicateMergeSessionStore {

    private static final Duration TTL = Duration.ofHours(2);
    private static final DuplicateMergeSessionStore INSTANCE = new DuplicateMergeSessionStore();

    /**
     * The underlying store is given the two-hour TTL and each session's creation time.
     */
    private final InMemoryWizardStore<DuplicateMergeSession> store =
            new InMemoryWizardStore<>(TTL, DuplicateMergeSession::createdAt);

    public static DuplicateMergeSessionStore get() {
        return INSTANCE;
    }

    public DuplicateMergeSession create(DuplicateMergeSession.Source source, List<List<String>> groups) {
        return store.create(id -> new DuplicateMergeSession(id, source, groups));
    }

    public Optional<DuplicateMergeSession> find(String id) {
        return store.find(id);
    }

    public void remove(String id) {
        store.remove(id);
    }

    public void clear() {
        store.clear();
    }
}
