package fr.zalritia.diggo.core;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.event.KeyValuePair;

/**
 * Logback appender that feeds {@link InMemoryLogBuffer}. It only formats the event
 * and forwards it to the buffer.
 */
public final class RingBufferAppender extends AppenderBase<ILoggingEvent> {

    public static final String NAME = "RING_BUFFER";

    private final InMemoryLogBuffer buffer;

    /** Binds to the process-wide buffer. */
    public RingBufferAppender() {
        this(InMemoryLogBuffer.get());
    }

    /** Package-private seam so a test can inject a fresh buffer. */
    RingBufferAppender(final InMemoryLogBuffer buffer) {
        this.buffer = buffer;
        // The fixed name lets logging configuration or code locate this appender.
        this.setName(NAME);
    }

    @Override
    protected void append(final ILoggingEvent event) {
        // %tT.%tL takes the timestamp twice, once for HH:mm:ss and once for milliseconds, e.g.
        // "14:03:07.042 INFO  [x.Y] message".
        final String formatted = String.format(
                "%tT.%tL %-5s [%s] %s",
                event.getTimeStamp(), event.getTimeStamp(),
                event.getLevel(), event.getLoggerName(), event.getFormattedMessage());
        buffer.append(new InMemoryLogBuffer.LogEntry(
                Instant.ofEpochMilli(event.getTimeStamp()),
                event.getLevel().toString(),
                event.getLoggerName(),
                event.getFormattedMessage(),
                formatted,
                httpFields(event)));
    }

    /**
     * The {@code http.*} key-value pairs attached to the event, or null when the event
     * carries no {@code http.status}.
     */
    static InMemoryLogBuffer.HttpFields httpFields(final ILoggingEvent event) {
        final List<KeyValuePair> kvs = event.getKeyValuePairs();
        if (kvs == null || kvs.isEmpty()) {
            return null;
        }
        final Map<String, String> m = new HashMap<>();
        for (final KeyValuePair kv : kvs) {
            // Values go through String.valueOf, so a null value becomes the string "null"; a
            // repeated key keeps its last value.
            m.put(kv.key, String.valueOf(kv.value));
        }
        final String status = m.get("http.status");
        if (status == null) {
            return null; // key-value pairs without an HTTP status
        }
        // Missing method, duration or target become empty strings, so only the status is ever
        // guaranteed.
        return new InMemoryLogBuffer.HttpFields(status, m.getOrDefault("http.method", ""),
                m.getOrDefault("http.duration", ""), m.getOrDefault("http.target", ""));
    }
}
