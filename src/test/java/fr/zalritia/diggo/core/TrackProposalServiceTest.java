/*
 * Runs the proposal service with only the local filename source against a track that has an id and
 * a path but no tags. It checks the fields each filename pattern extracts and the hit count for
 * each source.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.enrich.local.LocalSource;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.TrackProposal;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

class TrackProposalServiceTest {

    @Test
    void theLocalSourceProposesTheValuesOfTheFilenamePatterns() {
        // All tag fields are null or zero, so every proposed value must come from the path.
        Track untagged = new Track("7", null, null, Path.of("/music/House/Daft Punk/Daft Punk - One More Time - 123.mp3"),
                null, null, null, null, 0, 0, null, 0, 0, null, null, null, 0, null);
        List<FilenamePattern> patterns = List.of(
                new FilenamePattern("{genre}/{artist}/{artist} - {title} - {bpm}.{ext}", true),
                new FilenamePattern("{artist} - {title}.{ext}", true),
                new FilenamePattern("{title}.{ext}", false));

        // deezer is requested, but no such source is registered with the service.
        TrackProposalLoadResult result = new TrackProposalService(List.of(new LocalSource(patterns)))
                .loadWithStats(untagged, List.of("local", "deezer"));

        List<TrackProposal> proposals = result.proposals();
        // The first two patterns match; the pattern flagged false yields no proposal here.
        assertEquals(2, proposals.size());
        TrackProposal first = proposals.getFirst();
        assertEquals("local", first.source().id());
        assertEquals("fa-solid fa-file-audio", first.source().iconClass());
        assertEquals("Daft Punk", first.fields().get("artist"));
        assertEquals("One More Time", first.fields().get("title"));
        assertEquals("House", first.fields().get("genre"));
        assertEquals("123", first.fields().get("bpm"));
        // The second pattern reads only the file name and splits at the first " - ", so the BPM
        // stays in the title.
        assertEquals("One More Time - 123", proposals.get(1).fields().get("title"));
        // one stat per configured id, an unknown source counting zero hits
        assertEquals(List.of(2, 0), result.sourceStats().stream().map(s -> s.resultCount()).toList());
    }
}
