package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3Writer;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.jaudiotagger.tag.FieldKey;

/**
 * Reads and rewrites the metadata tags of library files. The default
 * implementation delegates to {@link Id3Writer}.
 */
public interface TagFileIo {

    /**
     * Reads the synced tags of a file, keyed by {@link FieldKey}.
     *
     * @throws IOException when the file cannot be read
     */
    Map<FieldKey, String> read(Path file) throws IOException;

    /**
     * Rewrites the given synced tags into a file.
     *
     * @throws IOException when the file cannot be written
     */
    void write(Path file, Map<FieldKey, String> fields) throws IOException;

    /** A {@link TagFileIo} backed by {@link Id3Writer}. */
    static TagFileIo id3() {
        // One Id3Writer is shared by both read and write of the returned instance; the instance
        // holds no other state.
        Id3Writer writer = new Id3Writer();
        return new TagFileIo() {
            @Override
            public Map<FieldKey, String> read(Path file) throws IOException {
                // Any IOException or RuntimeException passes through to the caller. The scanner
                // and writers catch both and count the file as unreadable or failed.
                return writer.readFields(file);
            }

            @Override
            public void write(Path file, Map<FieldKey, String> fields) throws IOException {
                writer.writeFields(file, fields);
            }
        };
    }
}
