/*
 * Feeds genre stats into GenreCluster.from and checks which spelling variants group together,
 * which name is suggested as canonical, the confidence grade and the track total. It then checks
 * that a dismissal predicate over genre ids keeps a pair apart.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.lib.metadata.GenreInfo;
import fr.zalritia.diggo.lib.metadata.GenreStatsComputer;
import java.util.List;
import org.junit.jupiter.api.Test;

class GenreClusterTest {

    @Test
    void spellingVariantsClusterAndDismissedPairsStayApart() {
        List<GenreInfo> genres = List.of(
                new GenreInfo("1", "Hip-Hop", 12),
                new GenreInfo("2", "hip hop", 3),
                new GenreInfo("3", "Drum & Bass", 7),
                new GenreInfo("4", "Drum n Bass", 2),
                new GenreInfo("5", "Techno", 9),
                new GenreInfo("6", "Tech", 1));

        // Techno and Tech are expected to stay unclustered, so only two clusters come back, with
        // the Drum & Bass one first.
        List<GenreCluster> clusters = GenreCluster.from(new GenreStatsComputer().compute(genres));

        assertEquals(2, clusters.size());
        GenreCluster dnb = clusters.get(0);
        assertEquals("Drum & Bass", dnb.suggestedCanonical().name());
        assertEquals(GenreCluster.Confidence.MEDIUM, dnb.confidence());
        GenreCluster hipHop = clusters.get(1);
        assertEquals(List.of("Hip-Hop", "hip hop"), hipHop.variants().stream().map(v -> v.genre().name()).toList());
        assertEquals(GenreCluster.Confidence.HIGH, hipHop.confidence());
        // 12 tracks of Hip-Hop plus 3 of hip hop.
        assertEquals(15, hipHop.totalTracks());

        // a "not the same" dismissal splits the pair
        List<GenreCluster> dismissed = GenreCluster.from(new GenreStatsComputer()
                .compute(genres, (a, b) -> (a + b).equals("34") || (a + b).equals("43")));
        assertEquals(1, dismissed.size());
    }
}
