package fr.zalritia.diggo.lib.settings;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The {@code license:} settings block: the welcome-completed milestone, plus
 * a process-only test seam for Friends checks.
 */
public class LicenseSettings {

    /** True once the first-run welcome has been completed. */
    private boolean welcomeCompleted;

    public boolean isWelcomeCompleted() { return welcomeCompleted; }
    public void setWelcomeCompleted(final boolean welcomeCompleted) { this.welcomeCompleted = welcomeCompleted; }

    /**
     * Identity-scoped, process-only set of instances marked as Friends for
     * tests; weakly held so marked instances can still be collected.
     */
    private static final Set<LicenseSettings> FRIENDS_FOR_TESTS =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    /**
     * Membership is by identity only if LicenseSettings keeps Object equality; a copy of a marked
     * instance is not marked.
     */
    public boolean friendsForTests() {
        return FRIENDS_FOR_TESTS.contains(this);
    }

    /**
     * Marking lives only in memory, never in the persisted settings, and lasts as long as the
     * instance is reachable.
     */
    public void markProcessOnlyFriendsForTests() {
        FRIENDS_FOR_TESTS.add(this);
    }
}
