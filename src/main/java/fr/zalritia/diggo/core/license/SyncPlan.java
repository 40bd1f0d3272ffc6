package fr.zalritia.diggo.core.license;

import java.util.List;

/**
 * Outcome of asking whether a batch of tracks can still be published under the current tier: what is
 * cleared ({@code allowed}) and what is refused ({@code denied}).
 *
 * <p>Defensively immutable.
 */
public record SyncPlan(List<String> allowed, List<String> denied) {

    public SyncPlan {
        // List.copyOf detaches from the caller's lists and throws NullPointerException on a null
        // list or element.
        allowed = List.copyOf(allowed);
        denied = List.copyOf(denied);
    }

    /** True when some tracks were refused. */
    public boolean partial() {
        return !denied.isEmpty();
    }
}
