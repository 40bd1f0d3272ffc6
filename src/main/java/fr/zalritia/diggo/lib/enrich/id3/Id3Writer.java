package fr.zalritia.diggo.lib.enrich.id3;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.metadata.MetadataField;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Writes tag metadata to audio files.
 *
 * <p>Uses a canonical {@link FieldKey}-based protocol internally.
 * A backup records every field present in the original file; on restore,
 * fields absent from the backup are explicitly deleted.</p>
 */
public final class Id3Writer {

    /** File extensions treated as not storing tags. */
    private static final Set<String> NO_TAG_EXTS = Set.of(".wav", ".wave", ".aif", ".aiff");

    static {
        // Silence jaudiotagger logging.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /** Returns whether the file's extension is not one of the formats treated as tagless (WAV/AIFF). */
    public static boolean supportsTags(Path filePath) {
        if (filePath == null) {
            return false;
        }
        // A file name without a dot counts as taggable.
        String name = filePath.getFileName().toString().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // substring from the dot keeps the dot, matching the ".wav" style entries; "song.WAV" is
        // lowercased to ".wav" and reported as tagless.
        return dot < 0 || !NO_TAG_EXTS.contains(name.substring(dot));
    }

    /**
     * Reads all field values and artwork from the audio file.
     *
     * @return a backup snapshot
     * @throws IOException if the file cannot be read
     */
    public Id3Backup backup(Path filePath) throws IOException {
        AudioFile audioFile = openForRead(filePath);
        // The created default tag is not attached to the file, so reading an untagged file changes
        // nothing and yields an empty backup.
        Tag tag = audioFile.getTagOrCreateDefault();

        Map<FieldKey, String> fields = new LinkedHashMap<>();
        for (MetadataField mf : MetadataField.values()) {
            FieldKey fk = Id3FieldMapping.forField(mf);
            String value = Id3TagFields.readIfSupported(tag, fk);
            if (value != null) {
                fields.put(fk, value);
            }
        }

        // Map.copyOf freezes the field map; the artwork array is stored as it is returned.
        return new Id3Backup(filePath, Map.copyOf(fields), Id3TagFields.readArtworkIfSupported(tag));
    }

    /**
     * Reads all field values except RATING from the audio file.
     *
     * @param filePath path to the audio file
     * @return unmodifiable map of FieldKey to current value
     */
    public Map<FieldKey, String> readFields(Path filePath) throws IOException {
        AudioFile audioFile = openForRead(filePath);
        Tag tag = audioFile.getTagOrCreateDefault();
        Map<FieldKey, String> fields = new LinkedHashMap<>();
        for (MetadataField mf : MetadataField.values()) {
            // RATING is skipped so callers comparing file tags against the database never see it.
            if (mf == MetadataField.RATING) {
                continue;
            }
            FieldKey fk = Id3FieldMapping.forField(mf);
            String value = Id3TagFields.readIfSupported(tag, fk);
            if (value != null) {
                fields.put(fk, value);
            }
        }
        return Collections.unmodifiableMap(fields);
    }

    /**
     * Writes the given field values and artwork to the audio file.
     * Null values delete the corresponding field.
     *
     * @param filePath    target file
     * @param fields      field values to write (null value means delete)
     * @param artworkBytes artwork binary data, or null to delete all artwork
     * @throws IOException if the file cannot be written
     */
    public void write(Path filePath, Map<FieldKey, String> fields, byte[] artworkBytes) throws IOException {
        AudioFile audioFile = openForRead(filePath);
        // Unlike the read paths, this attaches a new tag when the file has none so the write has
        // somewhere to go.
        Tag tag = audioFile.getTagOrCreateAndSetDefault();

        setFields(tag, fields);

        if (artworkBytes != null) {
            try {
                // A false result means the format cannot embed artwork; this fails the whole write
                // before anything is saved.
                if (!Id3TagFields.setArtworkIfSupported(tag, artworkBytes)) {
                    throw new IOException("Embedded artwork not supported for this audio format");
                }
            } catch (TagException e) {
                throw new IOException("Failed to set artwork", e);
            }
        } else {
            // Null artwork deletes any existing image, so write always replaces artwork; use
            // writeFields to leave it untouched.
            Id3TagFields.deleteArtworkIfSupported(tag);
        }

        // Nothing reaches disk until this call, so any earlier exception leaves the file
        // unchanged.
        writeAudioFile(filePath, audioFile);
    }

    /**
     * Writes only the given string fields, leaving all other tags and artwork untouched.
     * A null value deletes the field; an absent key is left as-is.
     *
     * @param filePath target file
     * @param fields   field values to write (null value means delete)
     * @throws IOException if the file cannot be written
     */
    public void writeFields(Path filePath, Map<FieldKey, String> fields) throws IOException {
        AudioFile audioFile = openForRead(filePath);
        Tag tag = audioFile.getTagOrCreateAndSetDefault();
        setFields(tag, fields);
        writeAudioFile(filePath, audioFile);
    }

    private static void setFields(Tag tag, Map<FieldKey, String> fields) throws IOException {
        for (Map.Entry<FieldKey, String> entry : fields.entrySet()) {
            FieldKey fk = entry.getKey();
            String value = entry.getValue();
            try {
                Id3TagFields.setIfSupported(tag, fk, value);
            } catch (TagException e) {
                throw new IOException("Failed to set tag field " + fk, e);
            }
        }
    }

    private static void writeAudioFile(Path filePath, AudioFile audioFile) throws IOException {
        try {
            AudioFileIO.write(audioFile);
        } catch (CannotWriteException e) {
            throw new IOException("Failed to write audio file: " + filePath, e);
        }
    }

    /**
     * Restores all fields and artwork from a backup.
     * Fields present in the backup get the original value;
     * fields absent in the backup are deleted.
     *
     * @param backup the backup to restore
     * @throws IOException if the file cannot be written
     */
    public void restore(Id3Backup backup) throws IOException {
        // Build a complete field map: each MetadataField either has its original value or null (delete).
        Map<FieldKey, String> fieldsToRestore = new LinkedHashMap<>();
        // Every mapped key is seeded with null first, so fields added after the backup are
        // deleted.
        for (MetadataField mf : MetadataField.values()) {
            FieldKey fk = Id3FieldMapping.forField(mf);
            fieldsToRestore.put(fk, null); // default: will be deleted
        }
        // Backup values replace the null placeholders, keeping only originally present fields.
        fieldsToRestore.putAll(backup.originalFields()); // originals override nulls

        write(backup.filePath(), fieldsToRestore, backup.originalArtworkBytes());
    }

    // ----------------------------------------------------------------------

    private AudioFile openForRead(Path filePath) throws IOException {
        try {
            return AudioFileHelper.read(filePath);
        } catch (CannotReadException | TagException | InvalidAudioFrameException
                 | ReadOnlyFileException | RuntimeException e) {
            throw new IOException("Failed to read audio file: " + filePath, e);
        } catch (Exception e) {
            throw new IOException("Failed to read audio file: " + filePath, e);
        }
    }

}
