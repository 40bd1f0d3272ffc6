package fr.zalritia.diggo.lib.search;

import fr.zalritia.diggo.lib.model.Album;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Label;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.text.Normalizer;
import java.util.Locale;
import java.util.stream.Stream;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.DoubleField;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.IntField;
import org.apache.lucene.document.LongField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.facet.sortedset.SortedSetDocValuesFacetField;

/**
 * Converts a domain {@link Track} into its Lucene document: stored full-text
 * fields, exact-match keyword fields, presence markers, numeric fields and
 * sorted-set facets.
 */
public final class TrackDocumentMapper {

    private TrackDocumentMapper() {
    }

    /**
     * Builds a Lucene {@link Document} for the given track, treating the artwork
     * as present when the track has an artwork path.
     */
    public static Document toDocument(Track t) {
        // Only a non-null path counts; an empty path string still counts as having artwork.
        boolean present = t.artworkPath() != null;
        return toDocument(t, present);
    }

    /** Builds a Lucene {@link Document} for the given track, recording {@code hasArtwork}. */
    public static Document toDocument(Track t, boolean hasArtwork) {
        Document doc = new Document();

        // --- Identity --------------------------------------------------
        doc.add(new StringField("id", t.id(), Field.Store.YES));

        // --- Full-text -------------------------------------------------
        addText(doc, "title", t.title());
        addText(doc, "artist", name(t.artist()));
        addText(doc, "genre", name(t.genre()));
        addText(doc, "album", name(t.album()));
        addText(doc, "label", name(t.label()));
        addText(doc, "comment", t.comment());
        // Presence markers are added only when true, so a missing field is found by the absence of
        // the term, not by a "false" value.
        addPresence(doc, "comment.present", t.comment() != null && !t.comment().isBlank());

        // --- Presence markers ------------------------------------------
        // Whitespace-only title counts as missing.
        addPresence(doc, "title.present", t.title() != null && !t.title().isBlank());
        // Unlike the title, a non-null artist with a blank name still counts as present, while its
        // text and facet values are empty.
        addPresence(doc, "artist.present", t.artist() != null);
        addPresence(doc, "genre.present", t.genre() != null);
        addPresence(doc, "album.present", t.album() != null);
        addPresence(doc, "label.present", t.label() != null);

        // --- Key -------------------------------------------------------
        String key = name(t.key());
        doc.add(new StringField("key", key, Field.Store.YES));
        doc.add(new StringField("key.raw", key, Field.Store.YES));
        // The .raw field keeps the original case for display and exact match; .normalized is
        // lowercase and only used for matching, so it is not stored.
        doc.add(new StringField("key.raw.normalized", normalize(key), Field.Store.NO));
        // Camelot code when one can be extracted, otherwise the key name itself.
        String keyCode = CamelotWheel.extractCode(key.toUpperCase(Locale.ROOT));
        doc.add(new StringField("key.code",
                normalize(keyCode != null ? keyCode : key), Field.Store.NO));
        addPresence(doc, "key.present", t.key() != null);

        // --- Keyword facets (blank values go to the "$missing" bucket) ---
        addKeywordFacet(doc, "key", key.isBlank() ? "$missing" : key);
        String artist = name(t.artist());
        addKeywordFacet(doc, "artist", artist.isBlank() ? "$missing" : artist);
        String album = name(t.album());
        addKeywordFacet(doc, "album", album.isBlank() ? "$missing" : album);
        String genre = name(t.genre());
        doc.add(new StringField("genre.raw", genre, Field.Store.YES));
        doc.add(new StringField("genre.raw.normalized", normalize(genre), Field.Store.NO));
        addKeywordFacet(doc, "genre", genre.isBlank() ? "$missing" : genre);

        // --- Numeric -------------------------------------------------
        doc.add(new DoubleField("bpm", t.bpm(), Field.Store.YES));
        doc.add(new IntField("rating", t.ratingStars(), Field.Store.YES));
        doc.add(new IntField("year", t.year(), Field.Store.YES));

        // --- Duration (LongField, seconds) ----------------------------
        long durationSec = t.length() != null ? t.length().getSeconds() : 0L;
        doc.add(new LongField("duration", durationSec, Field.Store.YES));

        // --- Date added (epoch day, 0 when absent) --------------------
        long addedDay = t.dateAdded() != null ? t.dateAdded().toEpochDay() : 0L;
        // Epoch day 0 also stands for a missing date, so the stored added.present marker is what
        // tells the two apart.
        doc.add(new LongField("added", addedDay, Field.Store.YES));
        addStoredPresence(doc, "added.present", t.dateAdded() != null);

        // --- Artwork ("present"/"missing") ----------------------------
        String artwork = hasArtwork ? "present" : "missing";
        doc.add(new StringField("artwork", artwork, Field.Store.YES));
        doc.add(new StringField("artwork.raw", artwork, Field.Store.YES));
        addKeywordFacet(doc, "artwork", artwork);

        // --- Suggest (autocomplete) -----------------------------------
        addText(doc, "suggest", suggestInput(t));

        return doc;
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private static void addKeywordFacet(Document doc, String dimension, String label) {
        doc.add(new SortedSetDocValuesFacetField(dimension, label));
    }

    /**
     * Adds a stored, analyzed TextField with Unicode NFC canonicalisation applied,
     * so accented characters match regardless of NFD/NFC encoding in tags.
     */
    private static void addText(Document doc, String field, String value) {
        // Null or blank values become "", so every text field is always added, even when empty.
        String normalized = nfc(value);
        doc.add(new TextField(field, normalized, Field.Store.YES));
    }

    /** Adds a non-stored presence-marker {@link StringField} carrying "true" when {@code present}. */
    private static void addPresence(Document doc, String presenceField, boolean present) {
        if (present) {
            doc.add(new StringField(presenceField, "true", Field.Store.NO));
        }
    }

    /** Stored counterpart of {@link #addPresence}, for markers that must be read back. */
    private static void addStoredPresence(Document doc, String presenceField, boolean present) {
        if (present) {
            doc.add(new StringField(presenceField, "true", Field.Store.YES));
        }
    }

    /** Builds the suggest input from the non-empty title, artist and genre, space-separated. */
    private static String suggestInput(Track t) {
        return Stream.of(
                        t.title(), name(t.artist()), name(t.genre()))
                .filter(s -> s != null && !s.isEmpty())
                .reduce((a, b) -> a + " " + b)
                .orElse("");
    }

    private static String name(Artist a)                         { return a != null ? nfc(a.name()) : ""; }
    private static String name(Genre g)                          { return g != null ? nfc(g.name()) : ""; }
    private static String name(Album a)                          { return a != null ? nfc(a.name()) : ""; }
    private static String name(Label l)                          { return l != null ? nfc(l.name()) : ""; }
    private static String name(MusicalKey k)                     { return k != null ? nfc(k.name()) : ""; }

    /**
     * Unicode NFC canonicalisation; {@code null} and blank values become the
     * empty string.
     */
    static String nfc(String s) {
        // Blank values collapse to "" and non-blank ones keep their surrounding whitespace.
        if (s == null || s.isBlank()) return "";
        return Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** NFC-normalises and lowercases (root locale) the given value. */
    static String normalize(String s) {
        return nfc(s).toLowerCase(Locale.ROOT);
    }
}
