package fr.zalritia.diggo.provider.bandcamp;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The Bandcamp fan name attached to the stored session cookie, captured by the
 * credential check.
 *
 * <p>Process-local and in-memory only: after a restart the name is shown again
 * once the next verification succeeds. The value comes from page content, so it
 * is stripped and truncated before being stored.
 */
public final class BandcampAccountName {

    /** Longest name kept, in code points. */
    private static final int MAX_CODE_POINTS = 80;

    /**
     * Shared across threads, so set and get need no locking.
     */
    private static final AtomicReference<String> NAME = new AtomicReference<>();

    private BandcampAccountName() {
        // static holder
    }

    /**
     * Records the fan name of a successful verification, or forgets it when
     * there is none.
     *
     * @param raw the username fetched from Bandcamp
     */
    public static void remember(String raw) {
        // A blank username clears the old name so a stale account is never shown for a new cookie.
        if (raw == null || raw.isBlank()) {
            NAME.set(null);
            return;
        }

        String stripped = raw.strip();
        // Truncation counts code points so a surrogate pair is never split; for example a
        // 100-code-point name keeps its first 80, while a 10-character name is kept whole.
        int end = stripped.offsetByCodePoints(0,
                Math.min(MAX_CODE_POINTS, stripped.codePointCount(0, stripped.length())));
        NAME.set(stripped.substring(0, end));
    }

    /** The account name captured by the last successful verification, if any. */
    public static Optional<String> current() {
        return Optional.ofNullable(NAME.get());
    }

    /** Drops the cached name — the cookie was removed or rejected. */
    public static void forget() {
        NAME.set(null);
    }
}
