package fr.zalritia.diggo.lib.logging;

import org.slf4j.Logger;

/**
 * Shared logging helpers.
 *
 * <p>Phase separators ({@link #info}) prefix messages with an emoji for INFO grep; TRACE
 * method entry/exit use {@link #enter} / {@link #exit}. Level-check before building
 * expensive arguments at call sites ({@code if (log.isTraceEnabled())}).
 */
public final class DiggoLog {

    private DiggoLog() {
    }

    public enum Kind {
        LIFECYCLE("🚀"),
        BACKUP("💾"),
        LIBRARY("📚"),
        RENAME("📝"),
        MERGE("🔀"),
        CLEANUP("🧹"),
        ENRICH("✨"),
        DOWNLOAD("📥"),
        INDEX("🔍"),
        SETTINGS("⚙️"),
        HTTP("🌐");

        private final String emoji;

        Kind(String emoji) {
            this.emoji = emoji;
        }

        public String emoji() {
            return emoji;
        }
    }

    /**
     * The emoji is joined onto the format string, so slf4j placeholders in format still work.
     */
    public static void info(Logger log, Kind kind, String format, Object... args) {
        log.info(kind.emoji() + " " + format, args);
    }

    /**
     * Enter TRACE line: {@code enter methodName(k=v, ...)}.
     *
     * <p>Call inside {@code isTraceEnabled()} when the argument list is expensive to build.
     */
    public static void enter(Logger log, String method, Object... keyVals) {
        // The level is checked before formatting, so the key-value string is not built when TRACE
        // is off.
        if (!log.isTraceEnabled()) {
            return;
        }
        log.trace("enter {}({})", method, formatKeyVals(keyVals));
    }

    public static void exit(Logger log, String method, Object resultSummary) {
        if (!log.isTraceEnabled()) {
            return;
        }
        log.trace("exit {} → {}", method, resultSummary);
    }

    /**
     * Arguments are read as key, value pairs, and an odd trailing key gets an empty value:
     * ("a",1,"b") gives "a=1, b=".
     */
    private static String formatKeyVals(Object... keyVals) {
        if (keyVals == null || keyVals.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // The step of 2 walks the pairs, and the separator goes before every pair except the
        // first.
        for (int i = 0; i < keyVals.length; i += 2) {
            if (i > 0) {
                sb.append(", ");
            }
            Object key = keyVals[i];
            Object val = i + 1 < keyVals.length ? keyVals[i + 1] : "";
            sb.append(key).append('=').append(val);
        }
        return sb.toString();
    }
}
