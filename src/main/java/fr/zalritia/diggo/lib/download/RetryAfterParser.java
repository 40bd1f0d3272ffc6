package fr.zalritia.diggo.lib.download;

import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

/**
 * Reads an HTTP {@code Retry-After} header: either a number of seconds or an HTTP date.
 */
public final class RetryAfterParser {

    private RetryAfterParser() {
    }

    /**
     * @param header the header value, possibly null
     * @param now    the instant an HTTP date is measured from
     * @return the wait, never negative (a date in the past waits zero); empty when the value is
     *         absent or unreadable
     */
    public static Optional<Duration> parse(String header, Instant now) {
        if (header == null || header.isBlank()) {
            return Optional.empty();
        }
        String value = header.strip();
        try {
            // Example: "120" gives two minutes. A negative count gives empty, not zero. "1.5" is
            // not a long, so it falls through to the date form and then gives empty.
            long seconds = Long.parseLong(value);
            return seconds < 0 ? Optional.empty() : Optional.of(Duration.ofSeconds(seconds));
        } catch (NumberFormatException e) {
            // not delta-seconds: try the HTTP date form below
        }
        try {
            Instant at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant();
            // The wait is measured from the given now, not the clock, so a date 30 s after now
            // gives exactly 30 s.
            Duration wait = Duration.between(now, at);
            return Optional.of(wait.isNegative() ? Duration.ZERO : wait);
        } catch (DateTimeParseException e) {
            return Optional.empty();
        }
    }
}
