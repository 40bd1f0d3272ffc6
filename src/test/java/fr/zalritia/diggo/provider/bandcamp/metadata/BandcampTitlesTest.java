/*
 * Checks how a title of the form artist, dash, title is split when the option is on and the
 * release artist is a label, and when the pair is left as it is.
 */
package fr.zalritia.diggo.provider.bandcamp.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class BandcampTitlesTest {

    @Test
    void aLabelTrackTitledArtistDashTitleIsSplitOnce() {
        // The separator is an en dash with spaces around it.
        NormalizedTitle split = BandcampTitles.normalize("Some Label", "DJ Foo \u2013 Night Drive", true);
        assertEquals(new NormalizedTitle("DJ Foo", "Night Drive"), split);
        // normalizing again changes nothing
        assertEquals(split, BandcampTitles.normalize(split.artist(), split.title(), true));
    }

    @Test
    void withoutTheOptionOrWithAnAmbiguousTitleThePairIsKept() {
        assertEquals(new NormalizedTitle("Label", "A - B"), BandcampTitles.normalize("Label", "A - B", false));
        // Two separators make the split ambiguous, and a hyphen without spaces belongs to the
        // word, so both stay whole.
        assertEquals(new NormalizedTitle("Label", "A - B - C"), BandcampTitles.normalize("Label", "A - B - C", true));
        assertEquals(new NormalizedTitle("Band", "Up-Tempo"), BandcampTitles.normalize("Band", "Up-Tempo", true));
    }
}
