/*
 * Classifies library tracks whose files are gone against orphan files found on disk. It expects
 * one exact-name match and one set of look-alike names ranked by closeness.
 */
package fr.zalritia.diggo.core.cleaning;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.lib.model.Track;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class MissingFileMatcherTest {

    @Test
    void aSameNameOrphanIsUniqueAndLookAlikeNamesAreRankedByTitleSimilarity() {
        Track moved = track("1", "Sunrise", Path.of("/old/Sunrise.wav"));
        Track renamed = track("2", "Night Drive", Path.of("/old/Night Drive.wav"));
        Path sunrise = Path.of("/new/Sunrise.wav");
        Path numbered = Path.of("/new/01 - Night Drive.wav");
        Path typo = Path.of("/new/Night Driv.wav");
        List<Path> orphans = List.of(sunrise, numbered, typo,
                Path.of("/new/Daylight.wav"), Path.of("/new/Night Drive.mp3"));

        // Results come back in the order of the tracks passed in.
        List<MissingFileMatch> matches = MissingFileMatcher.classify(List.of(moved, renamed), orphans);

        // Only Sunrise.wav carries the moved track's file name, so it is the single candidate.
        assertEquals(new MissingFileMatch(moved, MissingFileMatch.Kind.UNIQUE, List.of(sunrise)), matches.get(0));
        // Neither look-alike carries the exact name; the closer whole name ranks first, and
        // other titles or other formats are not offered.
        assertEquals(new MissingFileMatch(renamed, MissingFileMatch.Kind.AMBIGUOUS, List.of(typo, numbered)),
                matches.get(1));
    }

    /**
     * Builds a track with an empty uuid, the given title and path, and every other field null or
     * zero.
     */
    private static Track track(String id, String title, Path file) {
        return new Track(id, "", title, file, null, null, null, null, 0, 0, null, 0, 0, null, null,
                null, 0, null, 0L);
    }
}
