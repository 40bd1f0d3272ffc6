/*
 * Keeps wizard sessions in one process-wide InMemoryWizardStore with a 60-minute TTL and gives it
 * each session's lastAccess as the timestamp. Creation and every successful find set lastAccess
 * from this store's clock. touch(id) is a find that only reports whether the id is still known.
 * The package-private constructor takes the TTL and the Clock as arguments.
 */
package fr.zalritia.diggo.lib.web;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

public final class EnrichWizardSessionStore {

    private static final Duration TTL = Duration.ofMinutes(60);
    private static final EnrichWizardSessionStore INSTANCE = new EnrichWizardSessionStore();

    private final Clock clock;
    private final InMemoryWizardStore<EnrichWizardSession> store;

    EnrichWizardSessionStore() {
        this(TTL, Clock.systemUTC());
    }

    EnrichWizardSessionStore(Duration ttl, Clock clock) {
        this.clock = clock;
        this.store = new InMemoryWizardStore<>(ttl, EnrichWizardSession::lastAccess, clock);
    }

    public static EnrichWizardSessionStore get() {
        return INSTANCE;
    }

    public EnrichWizardSession create(String filterLabel,
                                      List<String> trackIds) {
        return create(filterLabel, null, trackIds);
    }

    public EnrichWizardSession create(String filterLabel, String filterKey,
                                      List<String> trackIds) {
        return store.create(id -> {
            EnrichWizardSession s = new EnrichWizardSession(id, filterLabel, filterKey, trackIds);
            // The session constructor stamps Instant.now(), so re-stamping here puts lastAccess on
            // the same clock that the store is given.
            s.touch(clock.instant());
            return s;
        });
    }

    public Optional<EnrichWizardSession> find(String id) {
        Optional<EnrichWizardSession> found = store.find(id);
        found.ifPresent(s -> s.touch(clock.instant()));
        return found;
    }

    public boolean touch(String id) {
        return find(id).isPresent();
    }
}
