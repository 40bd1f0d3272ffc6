/*
 * Builds a dev-try payload from a small JSON report written to a temporary folder and an analysis
 * with fixed values, then checks the titles of the resulting blocks in order.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.lib.mir.MirAnalysis;
import fr.zalritia.diggo.lib.mir.MirAnalysisResult;
import fr.zalritia.diggo.lib.mir.MirFieldMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EssentiaDevTryTest {

    @TempDir
    Path dir;

    @Test
    void reportBlocksCarryTheirTitlesNotTheirKeys() throws Exception {
        // The report has three top-level objects, rhythm, tonal and metadata. The expected titles
        // are those names capitalised in file order, followed by a final "Full output" block.
        Path report = Files.writeString(dir.resolve("report.json"),
                "{\"rhythm\":{\"bpm\":124},\"tonal\":{\"key_edma\":{\"key\":\"A\"}},\"metadata\":{\"version\":1}}");
        MirAnalysis analysis = new MirAnalysis(124.0, "A", "minor", 0.8, 2.0, 1.1, -8.0, 3.0);
        // The first argument is null and the last is 5; only the block titles of the result are
        // checked.
        DevTryJob.Payload payload = EssentiaDevTry.payload(null, new MirAnalysisResult(analysis, report),
                analysis, MirFieldMapper.map(null, analysis), 5);
        assertEquals(List.of("Rhythm", "Tonal", "Metadata", "Full output"),
                payload.blocks().stream().map(DevTryJob.Block::title).toList());
    }
}
