package fr.zalritia.diggo.lib.mir;

import java.nio.file.Path;
import java.util.List;

/// Audio styles analysis, from the sound alone.
///
/// @see AudioStyleStatus
/// @see StyleSuggestion
public interface AudioStyleAnalyzer {

    /// @return the stable identifier of the model
    String id();

    /// @return the SHA-256 of the model
    String modelSha256();

    /// Reports whether the analyzer is ready to run.
    ///
    /// @return availability diagnosis
    AudioStyleStatus status();

    /// Extracts the most probable styles of an audio track.
    ///
    /// @param audioFile the audio track to analyze
    /// @return the suggested styles
    List<StyleSuggestion> analyze(Path audioFile);

    /// As [#analyze(Path)], but with a progress listener. The default ignores the listener for
    /// analyzers that do not report their progression.
    ///
    /// @param audioFile the audio track to analyze
    /// @param progress phase listener
    /// @return the same labels as [#analyze(Path)]
    default List<StyleSuggestion> analyze(final Path audioFile, final AnalysisProgress progress) {
        // The listener is never called here, so such analyzers report no phases.
        return analyze(audioFile);
    }

    /// As [#analyze(Path, AnalysisProgress)], with timing. The default only measures the total
    /// elapsed time and reports `-1` for the details it does not measure.
    ///
    /// @param audioFile the audio track to analyze
    /// @param progress phase listener; `null` behaves as [AnalysisProgress#NONE]
    /// @return the labels and durations of this execution
    default StyleDiagnosis diagnose(final Path audioFile, final AnalysisProgress progress) {
        // Analyzers overriding the two-argument analyze therefore never see null.
        final AnalysisProgress listener = progress == null ? AnalysisProgress.NONE : progress;
        final long started = System.nanoTime();
        final List<StyleSuggestion> styles = analyze(audioFile, listener);
        // Measured around the whole analyze call, so decode, mel and inference are all included.
        final long elapsedMs = (System.nanoTime() - started) / 1_000_000;
        // -1 marks the per-phase timings this default does not measure.
        return new StyleDiagnosis(styles, -1, -1L, -1L, -1L, elapsedMs);
    }
}
