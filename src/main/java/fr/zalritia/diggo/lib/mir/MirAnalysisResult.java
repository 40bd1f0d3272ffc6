package fr.zalritia.diggo.lib.mir;

import java.nio.file.Path;

/// Parsed facts plus the raw JSON report kept on disk.
///
/// The report lives in a temporary file.
///
/// @param analysis parsed Diggo-supported facts
/// @param tempSidecarJson temporary raw Essentia JSON report
public record MirAnalysisResult(MirAnalysis analysis, Path tempSidecarJson) {
}
