package fr.zalritia.diggo.lib.mir;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/// Notifies the long phases of a style analysis to an interface (CLI or GUI), so that it does not
/// look frozen while the analysis runs.
///
/// @see AudioStyleAnalyzer#analyze(java.nio.file.Path, AnalysisProgress)
@FunctionalInterface
public interface AnalysisProgress {

    /// @return the logger to use
    private static Logger logger() { return LoggerFactory.getLogger(AnalysisProgress.class); }

    /// Phases of a style analysis.
    enum Phase {

        /// Decoding the audio track.
        DECODE,

        /// Extracting the mel spectrogram.
        MEL,

        /// Model inference.
        INFER
    }

    /// Indicates a phase and its progression: `done` out of `total` units of work of this phase.
    ///
    /// @param phase the phase in progress
    /// @param done units processed within the phase
    /// @param total total units for the phase; negative if still unknown
    void onProgress(Phase phase, int done, int total);

    /// Forwards progression to the listener, swallowing its runtime errors: a failure to report
    /// must not fail the analysis.
    ///
    /// @param listener the eventual listener; `null` does nothing
    /// @param phase the phase in progress
    /// @param done units processed within the phase
    /// @param total total units for the phase; negative if still unknown
    static void emit(final AnalysisProgress listener, final Phase phase, final int done, final int total) {
        // A null listener is allowed and means nobody is listening.
        if (listener == null) { return; }
        try {
            // Only RuntimeException is caught; an Error from the listener still propagates.
            listener.onProgress(phase, done, total);
        } catch (final RuntimeException e) {
            // Logged at debug with toString only, so the stack trace is dropped.
            logger().debug("Ignoring a failing analysis progress listener: {}", e.toString());
        }
    }

    /// A listener that ignores every notification, sparing `null` checks in the analyzers.
    AnalysisProgress NONE = (phase, done, total) -> { };
}
