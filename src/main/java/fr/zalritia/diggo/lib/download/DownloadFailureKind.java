/*
 * Classification of why a download failed; DownloadException falls back to UNKNOWN.
 */
package fr.zalritia.diggo.lib.download;

public enum DownloadFailureKind {
    AUTH_REQUIRED,
    PRIVATE,
    GEO_BLOCKED,
    PAID_ONLY,
    UNAVAILABLE,
    NETWORK,
    SOURCE_BLOCKED,
    RATE_LIMITED,
    UNKNOWN
}
