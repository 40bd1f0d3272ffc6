/*
 * Checks the Camelot keys that mix well with a given key: the key itself, its neighbours on the
 * same letter, and the same number on the other letter, wrapping between 12 and 1.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.zalritia.diggo.lib.model.MusicalKey;
import java.util.List;
import org.junit.jupiter.api.Test;

class CamelotProximityTest {

    @Test
    void mixFriendlyKeysAreTheNeighboursOnTheWheelAndTheRelativeKey() {
        // The expected order is the key, one number down, one number up, then the same number with
        // the other letter.
        assertEquals(List.of("8A", "7A", "9A", "8B"), CamelotProximity.mixFriendly(new MusicalKey("1", "8A")));
        // the wheel wraps around at both ends
        assertEquals(List.of("12B", "11B", "1B", "12A"), CamelotProximity.mixFriendly(new MusicalKey("2", "12B")));
        assertEquals(List.of("1A", "12A", "2A", "1B"), CamelotProximity.mixFriendly(new MusicalKey("3", "1A")));
    }

    @Test
    void aFarKeyOrAKeyOffTheWheelIsNotMixFriendly() {
        assertEquals(false, CamelotProximity.mixFriendly(new MusicalKey("1", "8A")).contains("3B"));
        // A key that is not in Camelot notation gives an empty list rather than an error.
        assertEquals(List.of(), CamelotProximity.mixFriendly(new MusicalKey("4", "Fmaj")));
        assertEquals(List.of(), CamelotProximity.exact(null));
    }
}
