package fr.zalritia.diggo.lib.fx;

import java.io.IOException;

/**
 * Abstraction over the ECB daily-rates download so the service stays unit-testable
 * without touching the network. Implementations return the raw response body.
 */
@FunctionalInterface
public interface RatesFetcher {

    /**
     * May block. InterruptedException is passed up so the service can restore the interrupt flag.
     */
    String fetch() throws IOException, InterruptedException;
}
