/*
 * Passes the known track ids to the dismissal store's purge, times it and logs the result; run
 * works on the caller's thread, while startAsync runs it on a named background thread.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans persisted alternative dismissals for tracks missing from the known track ids.
 */
final class AlternativeDismissalsStartupPurge {

    private static final Logger log = LoggerFactory.getLogger(AlternativeDismissalsStartupPurge.class);

    private AlternativeDismissalsStartupPurge() {
    }

    /**
     * Removes obsolete rows and logs at INFO when any were removed.
     */
    static int run(List<String> knownTrackIds) {
        long started = System.nanoTime();
        try {
            int removed = AlternativeDismissalStore.get().purgeObsolete(knownTrackIds);
            // Nanosecond difference divided down to whole milliseconds, truncating, e.g. 2_500_000
            // ns gives 2 ms.
            long elapsedMillis = (System.nanoTime() - started) / 1_000_000L;
            if (removed > 0) {
                DiggoLog.info(log, DiggoLog.Kind.CLEANUP, "{} obsolete alternative dismissal(s) removed in {}", removed, DurationFormat.formatElapsed(elapsedMillis));
            } else {
                log.debug("No obsolete alternative dismissal at startup ({} ms)", elapsedMillis);
            }
            return removed;
        } catch (RuntimeException e) {
            log.warn("Alternative dismissals startup purge skipped: {}", e.toString());
            log.debug("Alternative dismissals startup purge failure", e);
            return 0;
        }
    }

    /**
     * Runs the purge on a daemon thread.
     */
    static Thread startAsync(List<String> knownTrackIds) {
        Thread thread = new Thread(() -> run(knownTrackIds), "diggo-alternative-dismissals-purge");
        // Daemon so an unfinished purge does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
