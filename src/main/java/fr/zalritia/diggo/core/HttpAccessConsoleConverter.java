package fr.zalritia.diggo.core;

import ch.qos.logback.classic.pattern.ClassicConverter;
import ch.qos.logback.classic.spi.ILoggingEvent;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.logging.HttpAccessLog;

import java.util.List;

import org.slf4j.event.KeyValuePair;

/**
 * Renders an {@link HttpAccessLog} console line with status / method "badges" coloured by their
 * value (ANSI), so the access log scans at a glance - 2xx green, 3xx white, 4xx yellow, 5xx red;
 * GET blue, POST cyan, PUT yellow, DELETE red, other verbs magenta.
 *
 * <p>"Badge" = the highlighted token is padded by a space on each side
 * ({@code GET} becomes {@code " GET "}, coloured). The line is re-rendered as
 * {@code <emoji> <colored-status> | <duration> | <colored-method> <target><rest>}, taking the
 * values from the event's {@code http.*} key-value pairs.
 *
 * <p>Colour is controlled by the {@code diggo.console.color} system property (see
 * {@link #colorEnabled(String)}).
 */
public final class HttpAccessConsoleConverter extends ClassicConverter {

    private static final String RESET = "\u001B[0m";

    private boolean color;

    @Override
    public void start() {
        // The property is read once at start, so changing it later has no effect on a converter
        // that is already running.
        this.color = colorEnabled(System.getProperty("diggo.console.color"));
        super.start();
    }

    /**
     * Resolves the colour toggle: an explicit {@code override} ({@code true}/{@code false}) wins;
     * otherwise ({@code null} / blank / {@code "auto"}) colour is enabled only when a console is
     * attached ({@link System#console()}) and the conventional {@code NO_COLOR} env var is unset
     * (see no-color.org). Split out so the decision is testable.
     */
    static boolean colorEnabled(String override) {
        if (override == null || override.isBlank() || "auto".equalsIgnoreCase(override)) {
            // Only the presence of NO_COLOR is checked, so even an empty value turns colour off.
            return System.console() != null && System.getenv("NO_COLOR") == null;
        }
        // Any value other than "true" in any case, such as "yes", turns colour off.
        return Boolean.parseBoolean(override);
    }

    @Override
    public String convert(ILoggingEvent event) {
        return render(event, color);
    }

    /**
     * Renders an access event: {@code <emoji> <coloured-status> | <duration> | <coloured-method>
     * <target><rest>}, where the rest is the part of the message after the target. Returns the
     * plain message when colour is off, the event has no key-value pairs or no status.
     */
    static String render(ILoggingEvent event, boolean color) {
        String message = event.getFormattedMessage();
        if (!color) {
            return message;
        }
        String status = null;
        String method = "";
        String duration = "";
        String target = "";
        List<KeyValuePair> kvs = event.getKeyValuePairs();
        if (kvs == null) {
            return message;
        }
        for (KeyValuePair kv : kvs) {
            // String.valueOf renders a null value as the literal "null" but never throws.
            String v = String.valueOf(kv.value);
            // Duplicate keys are resolved in favour of the last value.
            switch (kv.key) {
                case "http.status" -> status = v;
                case "http.method" -> method = v;
                case "http.duration" -> duration = v;
                case "http.target" -> target = v;
                default -> { /* other keys are ignored */ }
            }
        }
        if (status == null) {
            return message;
        }
        // An empty target gives index 0, so the whole message becomes the detail. If the target is
        // not found, the detail is empty.
        int at = message.indexOf(target);
        String detail = at >= 0 ? message.substring(at + target.length()) : "";
        return DiggoLog.Kind.HTTP.emoji() + " " + badge(statusColor(status), status)
                + " | " + duration + " | " + badge(methodColor(method), method) + " " + target + detail;
    }

    /** Pads {@code text} by a space on each side and wraps it in the given ANSI SGR sequence. */
    private static String badge(String sgr, String text) {
        // The trailing RESET keeps the colour from running into the rest of the line.
        return "\u001B[" + sgr + "m " + text + " " + RESET;
    }

    private static String statusColor(String status) {
        return switch (HttpAccessLog.statusClass(status)) {
            case "2xx" -> "97;42"; // bright white on green
            case "3xx" -> "30;47"; // black on white
            case "4xx" -> "30;43"; // black on yellow
            // Any status class other than 2xx, 3xx or 4xx, including unparseable ones, gets the
            // red 5xx badge.
            default -> "97;41";    // bright white on red
        };
    }

    private static String methodColor(String method) {
        return switch (HttpAccessLog.methodClass(method)) {
            case "get" -> "97;44";    // bright white on blue
            case "post" -> "30;46";   // black on cyan
            case "put" -> "30;43";    // black on yellow
            case "delete" -> "97;41"; // bright white on red
            default -> "97;45";       // bright white on magenta (other verbs)
        };
    }
}
