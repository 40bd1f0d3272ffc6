package fr.zalritia.diggo.lib.download.bandcamp;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTagOptions;
import fr.zalritia.diggo.provider.bandcamp.metadata.BandcampTitles;
import fr.zalritia.diggo.provider.bandcamp.metadata.NormalizedTitle;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Objects;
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
 * Re-tags an already downloaded audio file, locally and idempotently.
 *
 * <p>Two optional operations: normalizing the artist/title pair (splitting an {@code Artist - Title}
 * title) and removing the comment. The file is rewritten solely when something changed, so
 * re-tagging a clean file rewrites nothing.
 *
 * <p>Stateless and thread-safe.
 */
public final class BandcampTagWriter {

    static {
        // jaudiotagger warns through java.util.logging, outside the slf4j pipeline this app configures.
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    /**
     * What {@link #retag} left on disk, and therefore what a caller should report.
     *
     * @param artist the file's artist after the call, {@code null} when the file carries none
     * @param title the file's title after the call, {@code null} when the file carries none
     * @param artistTitleChanged whether either was rewritten
     * @param commentRemoved whether a comment was deleted
     */
    public record Result(String artist, String title, boolean artistTitleChanged, boolean commentRemoved) {}

    /**
     * Re-tags {@code file} according to {@code options}, rewriting the file only when it actually changed.
     *
     * @throws IOException when the file cannot be read or written
     */
    public Result retag(Path file, BandcampTagOptions options) throws IOException {
        // Both arguments are checked before any file access, so a null fails with
        // NullPointerException rather than being wrapped in IOException.
        Objects.requireNonNull(file, "file");
        Objects.requireNonNull(options, "options");

        try {
            AudioFile audio = AudioFileHelper.read(file);
            Tag tag = audio.getTag();
            // A file without any tag gets no tag created; nothing is written and both flags are
            // false.
            if (tag == null) {
                return new Result(null, null, false, false);
            }

            // Blank fields are turned into null so a blank and a missing value compare equal
            // against the normalized pair and no rewrite is triggered by the difference.
            String artist = blankToNull(tag.getFirst(FieldKey.ARTIST));
            String title = blankToNull(tag.getFirst(FieldKey.TITLE));

            boolean artistTitleChanged = false;
            if (options.splitArtistTitle()) {
                NormalizedTitle normalized = BandcampTitles.normalize(artist, title, true);
                // Artist and title are both written when either differs, keeping the pair
                // consistent.
                if (!Objects.equals(normalized.artist(), artist)
                        || !Objects.equals(normalized.title(), title)) {
                    tag.setField(FieldKey.ARTIST, normalized.artist());
                    tag.setField(FieldKey.TITLE, normalized.title());
                    artist = normalized.artist();
                    title = normalized.title();
                    artistTitleChanged = true;
                }
            }

            boolean commentRemoved = false;
            // A blank comment counts as absent, so it is neither deleted nor reported, keeping
            // re-tagging idempotent.
            if (options.removeComment() && blankToNull(tag.getFirst(FieldKey.COMMENT)) != null) {
                tag.deleteField(FieldKey.COMMENT);
                commentRemoved = true;
            }

            // Rewrite nothing when there was nothing to change.
            if (artistTitleChanged || commentRemoved) {
                // Changes to the tag stay in memory until this write; skipping it leaves the file
                // byte-identical.
                AudioFileIO.write(audio);
            }
            return new Result(artist, title, artistTitleChanged, commentRemoved);
        } catch (CannotReadException | TagException | ReadOnlyFileException
                | InvalidAudioFrameException | CannotWriteException e) {
            // Library exceptions are folded into IOException with the file name so callers handle
            // one failure type.
            throw new IOException("Cannot retag " + file.getFileName() + ": " + e.getMessage(), e);
        } catch (Exception e) {
            // Any other failure while reading or writing the file is reported the same way.
            throw new IOException("Cannot retag " + file.getFileName() + ": " + e.getMessage(), e);
        }
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

}
