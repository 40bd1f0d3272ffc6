package fr.zalritia.diggo.lib.proposal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Track;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ProposalScorerTest {

    private static TrackProposal proposal(String source, String title, String artist, Long durationMs) {
        return new TrackProposal(new ProposalSource(source, "fa-solid fa-cloud", null, "", null),
                null, null, durationMs, Map.of("title", title, "artist", artist), 0.0);
    }

    @Test
    void closeProposalsRankFirstAndUnrelatedOnesAreDropped() {
        Track track = new Track("1", null, "Strings of Life", null, null, new Artist("a", "Rhythim Is Rhythim"),
                null, null, 0, 0, Duration.ofSeconds(400), 0, 0, null, null, null, 0, null);
        List<TrackProposal> scored = ProposalScorer.scoreAndFilter(track, List.of(
                proposal("Deezer", "Something Else", "Nobody", 200_000L),
                proposal("Discogs", "Strings Of Life (Original Mix)", "Rhythim is Rhythim", null),
                proposal("Spotify", "Strings of Life", "Rhythim Is Rhythim", 401_000L)), ScoringConfig.defaults());

        assertEquals(List.of("spotify", "discogs"), scored.stream().map(p -> p.source().id()).toList());
        // exact title and artist (3 + 3) plus a 1 s duration gap (close to the full 3)
        assertTrue(scored.get(0).score() > 8.9 && scored.get(0).score() < 9.0);
        // fuzzy title (bracketed version dropped) and exact artist
        assertEquals(5.0, scored.get(1).score(), 1e-9);
    }

    @Test
    void withNothingToCompareEveryProposalIsKept() {
        Track untagged = new Track("2", null, null, null, null, null,
                null, null, 0, 0, null, 0, 0, null, null, null, 0, null);
        List<TrackProposal> scored = ProposalScorer.scoreAndFilter(untagged,
                List.of(proposal("File", "A", "B", null)), ScoringConfig.defaults());
        assertEquals(1, scored.size());
        assertEquals(0.0, scored.getFirst().score());
    }
}
