package fr.zalritia.diggo.lib.logging;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * HTTP access logging.
 *
 * <p>Two directions, two loggers, one consistent line format:
 * <ul>
 * <li>{@code fr.zalritia.diggo.http.in} — incoming requests. Success is TRACE; 5xx and 429 are WARN.</li>
 * <li>{@code fr.zalritia.diggo.http.out} — requests issued as a client. Other statuses are DEBUG;
 * 5xx and 429 are WARN.</li>
 * </ul>
 *
 * <p>The slf4j message is {@code 🌐 <status> | <duration> | <METHOD> <target>}. Status, method,
 * duration and target are also emitted as key-values.
 */
public final class HttpAccessLog {

    public static final String LOGGER_PREFIX = "fr.zalritia.diggo.http";

    public static final String KEY_STATUS = "http.status";
    public static final String KEY_METHOD = "http.method";
    public static final String KEY_DURATION = "http.duration";
    public static final String KEY_TARGET = "http.target";

    public enum Direction {
        IN("in", Level.TRACE),
        OUT("out", Level.DEBUG);

        private final Logger logger;
        private final Level normalLevel;

        Direction(String suffix, Level normalLevel) {
            this.logger = LoggerFactory.getLogger(LOGGER_PREFIX + "." + suffix);
            this.normalLevel = normalLevel;
        }
    }

    private HttpAccessLog() {
    }

    /** A request that reached the server and produced a response. */
    public static void record(Direction dir, String method, String url, int status, long durationNanos) {
        // 429 (rate limit) escalates to WARN together with every 5xx.
        Level level = (status >= 500 || status == 429) ? Level.WARN : dir.normalLevel;
        emit(dir, level, method, url, Integer.toString(status), durationNanos, null);
    }

    /**
     * A request that failed before any status line (connection refused, DNS, socket
     * timeout). Always WARN.
     */
    public static void recordFailure(Direction dir, String method, String url, long durationNanos,
                                     Throwable cause) {
        // The detail is the simple class name, plus the message when one is present, for example
        // "ConnectException: Connection refused".
        String detail = cause.getClass().getSimpleName()
                + (cause.getMessage() == null ? "" : ": " + cause.getMessage());
        // "ERR" takes the place of the status, which statusClass() maps to "err" because it is not
        // three digits.
        emit(dir, Level.WARN, method, url, "ERR", durationNanos, detail);
    }

    private static void emit(Direction dir, Level level, String method, String url, String status,
                             long durationNanos, String detail) {
        Logger log = dir.logger;
        // The enabled check comes first, so no string work happens for suppressed levels such as
        // IN success at TRACE.
        if (!log.isEnabledForLevel(level)) {
            return;
        }
        // A null method is logged as "?", and other methods are upper-cased with Locale.ROOT so
        // that locale rules cannot change the letters.
        String verb = method == null ? "?" : method.toUpperCase(Locale.ROOT);
        String target = target(url);
        String duration = formatDuration(durationNanos);
        String msg = DiggoLog.Kind.HTTP.emoji() + " " + status + " | " + duration + " | " + verb + " " + target
                + (detail == null ? "" : " | " + detail);
        // The same values go into the message and into the key-values, so text and structured
        // outputs agree.
        log.atLevel(level)
                .addKeyValue(KEY_STATUS, status)
                .addKeyValue(KEY_METHOD, verb)
                .addKeyValue(KEY_DURATION, duration)
                .addKeyValue(KEY_TARGET, target)
                .log(msg);
    }

    /**
     * Scheme-less access-log target for compact lines: drops query/fragment and the scheme.
     */
    static String target(String url) {
        if (url == null) {
            return "";
        }
        String s = url;
        int cut = indexOfAny(s, '?', '#');
        if (cut >= 0) {
            s = s.substring(0, cut);
        }
        // Only the first "://" is stripped, and a URL without a scheme is returned as it is.
        int scheme = s.indexOf("://");
        return scheme >= 0 ? s.substring(scheme + 3) : s;
    }

    /**
     * Returns -1 only when neither character occurs.
     */
    private static int indexOfAny(String s, char first, char second) {
        int i = s.indexOf(first);
        int j = s.indexOf(second);
        if (i < 0) {
            return j;
        }
        if (j < 0) {
            return i;
        }
        return Math.min(i, j);
    }

    /**
     * Compact duration: {@code 420µs} · {@code 12.34ms} · {@code 1.204s}.
     */
    static String formatDuration(long nanos) {
        // Thresholds pick the unit: 1_204_000_000ns gives "1.204s", 12_340_000ns gives "12.34ms",
        // and 420_999ns gives "420µs" because integer division truncates.
        if (nanos >= 1_000_000_000L) {
            return String.format(Locale.ROOT, "%.3fs", nanos / 1_000_000_000.0);
        }
        if (nanos >= 1_000_000L) {
            return String.format(Locale.ROOT, "%.2fms", nanos / 1_000_000.0);
        }
        return (nanos / 1_000L) + "µs";
    }

    /** Stable status class: {@code "204"} → {@code "2xx"}, unparseable → {@code "err"}. */
    public static String statusClass(String status) {
        // Only the length and the first digit are checked, so "2ab" still gives "2xx".
        if (status != null && status.length() == 3 && Character.isDigit(status.charAt(0))) {
            return status.charAt(0) + "xx";
        }
        return "err";
    }

    /** Stable method class: GET/POST/DELETE → their own class, PUT/PATCH → {@code put}, anything else → {@code other}. */
    public static String methodClass(String method) {
        // Null is treated as empty and so maps to "other".
        String s = method == null ? "" : method.toUpperCase(Locale.ROOT);
        return switch (s) {
            case "GET" -> "get";
            case "POST" -> "post";
            case "PUT", "PATCH" -> "put";
            case "DELETE" -> "delete";
            default -> "other";
        };
    }
}
