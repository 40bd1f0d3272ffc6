/*
 * Unchecked downloader failure that always carries a non-null failure kind, UNKNOWN unless one is
 * given, plus an optional retry delay; each shorter constructor chains down to the four-argument
 * one, which sets every field.
 */
package fr.zalritia.diggo.lib.download;

import java.time.Duration;
import java.util.Objects;
import java.util.Optional;

/**
 * Downloader failure carrying a classified kind and an optional retry delay.
 */
public class DownloadException extends RuntimeException {

    private final DownloadFailureKind kind;
    private final Duration retryAfter;

    public DownloadException(String message) {
        this(message, null, DownloadFailureKind.UNKNOWN);
    }

    public DownloadException(String message, Throwable cause) {
        this(message, cause, DownloadFailureKind.UNKNOWN);
    }

    public DownloadException(String message, Throwable cause, DownloadFailureKind kind) {
        this(message, cause, kind, null);
    }

    public DownloadException(String message, Throwable cause, DownloadFailureKind kind, Duration retryAfter) {
        super(message, cause);
        // A null kind is rejected here with a NullPointerException, so kind() never returns null.
        this.kind = Objects.requireNonNull(kind, "kind");
        this.retryAfter = retryAfter;
    }

    public DownloadFailureKind kind() {
        return kind;
    }

    /**
     * A null retryAfter, which the shorter constructors pass, surfaces as an empty Optional.
     */
    public Optional<Duration> retryAfter() {
        return Optional.ofNullable(retryAfter);
    }
}
