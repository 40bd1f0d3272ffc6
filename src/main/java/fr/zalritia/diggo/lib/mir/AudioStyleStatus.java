package fr.zalritia.diggo.lib.mir;

import java.util.List;

/// Availability diagnosis of an [AudioStyleAnalyzer].
///
/// @param ready `true` if the analysis can run
/// @param reasonKey neutral identifier of the main reason ([#READY] if ready)
/// @param details requirements to provide if not ready (missing model file, ffmpeg, ...)
public record AudioStyleStatus(boolean ready, String reasonKey, List<String> details) {

    public static final String READY = "ready";
    public static final String NO_FFMPEG = "no-ffmpeg";
    public static final String MODELS_MISSING = "models-missing";
    public static final String MODELS_CORRUPT = "models-corrupt";
    public static final String RUNTIME_UNAVAILABLE = "runtime-unavailable";
    public static final String UNSUPPORTED_PLATFORM = "unsupported-platform";

    /// @param ready whether the analysis can run
    /// @param reasonKey neutral identifier of the main reason ([#READY] if ready)
    /// @param details requirements to provide (null is treated as empty)
    public AudioStyleStatus {
        // Checked before the ready rules, so a blank key fails here whatever the ready flag.
        if (reasonKey == null || reasonKey.isBlank()) {
            throw new IllegalArgumentException("reasonKey must not be blank");
        }
        // Details are normalised before the checks, so a null list counts as empty and passes the
        // ready rule.
        details = List.copyOf(details == null ? List.of() : details);
        // READY and ready must agree both ways; these checks keep the flag and the key consistent.
        if (ready && !READY.equals(reasonKey)) {
            throw new IllegalArgumentException("A ready status must use the READY reason");
        }
        if (ready && !details.isEmpty()) {
            throw new IllegalArgumentException("A ready status cannot carry details");
        }
        if (!ready && READY.equals(reasonKey)) {
            throw new IllegalArgumentException("A not-ready status cannot use the READY reason");
        }
    }

    /// A ready status, without details.
    public static AudioStyleStatus ok() {
        return new AudioStyleStatus(true, READY, List.of());
    }

    /// A not-ready status, with neutral reason and list of the requirements to provide.
    public static AudioStyleStatus notReady(final String reasonKey, final List<String> details) {
        // Passing READY as the key throws, because a not-ready status cannot use it.
        return new AudioStyleStatus(false, reasonKey, details);
    }
}
