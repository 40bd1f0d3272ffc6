package fr.zalritia.diggo.lib.metadata;

import java.util.Arrays;

/**
 * An operator-chosen artwork state for one track, as a <b>tri-state</b>:
 * <ul>
 *   <li>{@link #set(byte[])} — write this image to the file's front cover;</li>
 *   <li>{@link #clear()} — remove the embedded artwork;</li>
 *   <li><i>abstain</i> — no edit at all (leave the track's cover untouched).</li>
 * </ul>
 * The image bytes are defensively copied both ways so the record stays a
 * true value object.
 */
public record ArtworkEdit(byte[] image) {

    /**
     * An empty array is rejected so that null stays the only encoding of "clear". An abstain is
     * expressed by having no ArtworkEdit at all.
     */
    public ArtworkEdit {
        if (image != null) {
            if (image.length == 0) {
                throw new IllegalArgumentException("image must not be empty: use ArtworkEdit.clear()");
            }
            // The copy on the way in keeps the caller from mutating the stored bytes later.
            image = image.clone();
        }
    }

    /** A defensive copy of the image bytes, or {@code null} for a clear. */
    @Override
    public byte[] image() {
        // Cloning on every read costs one array copy per call; equals and hashCode read the field
        // directly to avoid it.
        return image == null ? null : image.clone();
    }

    /** Write {@code image}. */
    public static ArtworkEdit set(byte[] image) {
        // A null here would silently become a clear, so it is refused and clear() must be used
        // instead.
        if (image == null) {
            throw new IllegalArgumentException("image must not be null: use ArtworkEdit.clear()");
        }
        return new ArtworkEdit(image);
    }

    /** Remove the embedded artwork. */
    public static ArtworkEdit clear() {
        return new ArtworkEdit(null);
    }

    /** {@code true} when this edit clears the artwork rather than setting one. */
    public boolean isClear() {
        return image == null;
    }

    @Override
    public boolean equals(Object o) {
        // Record equality would compare array references; Arrays.equals compares content, and two
        // clears (null, null) are equal.
        return o instanceof ArtworkEdit other && Arrays.equals(image, other.image);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(image);
    }

    @Override
    public String toString() {
        return image == null ? "ArtworkEdit[clear]" : "ArtworkEdit[" + image.length + " bytes]";
    }
}
