/*
 * Wraps jaudiotagger tag access so that a tag format lacking a field or artwork slot is treated as
 * having nothing there, instead of failing the whole read or write. Reads return null for an
 * unsupported, missing or empty value. Deletes ignore unsupported or unknown keys. Setting a null
 * value becomes a delete, which lets a caller pass one map that both writes and clears fields.
 */
package fr.zalritia.diggo.lib.enrich.id3;

import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.StandardArtwork;
import org.jaudiotagger.tag.reference.PictureTypes;

final class Id3TagFields {

    private Id3TagFields() {
    }

    static String readIfSupported(Tag tag, FieldKey fk) {
        try {
            String value = tag.getFirst(fk);
            // An empty string counts as absent, so a backup records only non-empty values and a
            // restore deletes the field rather than writing an empty one.
            return value != null && !value.isEmpty() ? value : null;
        } catch (UnsupportedOperationException ignored) {
            return null;
        }
    }

    static void deleteIfSupported(Tag tag, FieldKey fk) {
        try {
            tag.deleteField(fk);
        } catch (UnsupportedOperationException | KeyNotFoundException ignored) {
            // Tag format does not support this field; absence is harmless for restore.
        }
    }

    static void setIfSupported(Tag tag, FieldKey fk, String value) throws TagException {
        // Null means delete, so a restore map pre-filled with nulls removes every field the backup
        // did not record.
        if (value == null) {
            deleteIfSupported(tag, fk);
            return;
        }
        try {
            tag.setField(fk, value);
        } catch (UnsupportedOperationException ignored) {
            // Tag format does not store this field; the caller still writes supported fields.
        }
    }

    static byte[] readArtworkIfSupported(Tag tag) {
        try {
            Artwork artwork = tag.getFirstArtwork();
            return artwork != null ? artwork.getBinaryData() : null;
        } catch (UnsupportedOperationException ignored) {
            return null;
        }
    }

    static void deleteArtworkIfSupported(Tag tag) {
        try {
            tag.deleteArtworkField();
        } catch (UnsupportedOperationException | KeyNotFoundException ignored) {
            // Tag format does not embed artwork.
        }
    }

    /**
     * Returns false only when the format cannot embed artwork, leaving the caller to decide
     * whether that is an error. TagException from building or setting the field still propagates.
     */
    static boolean setArtworkIfSupported(Tag tag, byte[] artworkBytes) throws TagException {
        try {
            StandardArtwork artwork = new StandardArtwork();
            artwork.setBinaryData(artworkBytes);
            artwork.setMimeType("image/jpeg");
            artwork.setPictureType(PictureTypes.DEFAULT_ID);
            // Existing artwork is cleared first so the new image replaces it rather than sitting
            // beside it.
            deleteArtworkIfSupported(tag);
            tag.setField(artwork);
            return true;
        } catch (UnsupportedOperationException ignored) {
            return false;
        }
    }
}
