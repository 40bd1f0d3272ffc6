package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.artwork.ArtworkSidecar;
import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.fs.FsJunk;
import fr.zalritia.diggo.lib.model.Album;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Label;
import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Walks a music root, reads audio tags plus sidecar artwork, and
 * builds {@link Track} records. Skips files it cannot parse (logs + continues).
 *
 * <p><b>Track identity</b> is derived from the path relative to its music root.
 * When the same relative id is visible from several roots (because the user
 * has nested roots), the first occurrence (in the order
 * {@code [root, ...extraRoots]}) wins. This deterministic rule means the
 * caller controls precedence by how it orders the root list.</p>
 */
public final class FilesystemScanner {

    private static final Logger log = LoggerFactory.getLogger(FilesystemScanner.class);

    private static final Set<String> AUDIO_EXTENSIONS =
            Set.of(".mp3", ".m4a", ".aac", ".wav", ".wave", ".aif", ".aiff", ".flac");

    private FilesystemScanner() {}

    /**
     * Walks {@code root} recursively and reads every audio file's metadata.
     *
     * @param root the music root to walk (must be readable)
     * @return the tracks found, in walk order
     */
    public static List<Track> scan(Path root) {
        return scan(root, List.of());
    }

    /**
     * Walks every root in {@code [primary, ...extraRoots]} and reads every
     * audio file's metadata, in walk order.
     *
     * <p>Duplicate handling:</p>
     * <ul>
     *   <li>Two files with the same absolute path seen through different roots
     *       (nested roots that are both on the list) keep only
     *       the first occurrence — log a warning, skip the duplicate.</li>
     *   <li>Two files with the same relative id from different roots
     *       keep only the first occurrence — log a warning, skip the duplicate.</li>
     * </ul>
     *
     * @param primary   the main music root
     * @param extraRoots additional music roots (may be empty or null)
     * @return the tracks found, in walk order
     */
    public static List<Track> scan(Path primary, List<Path> extraRoots) {
        // Roots are absolutised and normalised so the same directory reached by different
        // spellings yields equal paths. Null entries in extraRoots are skipped, but a null primary
        // fails.
        List<Path> roots = new ArrayList<>();
        roots.add(primary.toAbsolutePath().normalize());
        for (Path extra : extraRoots == null ? List.<Path>of() : extraRoots) {
            if (extra != null) {
                roots.add(extra.toAbsolutePath().normalize());
            }
        }
        List<Track> tracks = new ArrayList<>();
        Set<Path> seenAbsolutePaths = new HashSet<>();
        // Both sets are shared across every root, so deduplication spans roots. Their order
        // decides which copy wins.
        Set<String> seenRelativeIds = new HashSet<>();
        for (Path absRoot : roots) {
            scanRoot(absRoot, tracks, seenAbsolutePaths, seenRelativeIds);
        }
        return tracks;
    }

    private static void scanRoot(Path absRoot,
                                 List<Track> tracks,
                                 Set<Path> seenAbsolutePaths,
                                 Set<String> seenRelativeIds) {
        // try-with-resources guarantees Files.walk's stream is closed.
        try (Stream<Path> walk = Files.walk(absRoot)) {
            // Any I/O error during the walk aborts the whole scan, including tracks already
            // collected from earlier roots.
            walk
                    .filter(Files::isRegularFile)
                    // Skip OS metadata residue so it never
                    // reaches the audio pipeline.
                    .filter(p -> !FsJunk.isJunk(p, absRoot))
                    .filter(FilesystemScanner::isAudioFile)
                    .forEach(p -> readTrackIfPossible(absRoot, p, tracks, seenAbsolutePaths, seenRelativeIds));
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to walk music root " + absRoot, e);
        }
    }

    private static void readTrackIfPossible(Path root,
                                            Path file,
                                            List<Track> tracks,
                                            Set<Path> seenAbsolutePaths,
                                            Set<String> seenRelativeIds) {
        Path absFile = file.toAbsolutePath().normalize();
        // A file under nested roots is seen again with a different relative id. This check drops
        // the second sighting before its id is computed.
        if (seenAbsolutePaths.contains(absFile)) {
            log.warn("Skipping duplicate absolute path (already indexed): {}", absFile);
            return;
        }
        String relativeId;
        try {
            relativeId = RelativePathIds.id(root, file);
        } catch (Exception e) {
            log.warn("Skipping unreadable audio file {}: {}", file, e.toString());
            return;
        }
        // An id already taken by an earlier file is skipped even if this file is distinct.
        // Example: "a/x.mp3" under two unrelated roots keeps only the first root's copy.
        if (seenRelativeIds.contains(relativeId)) {
            log.warn("Skipping track with duplicate relative id {} at {}", relativeId, absFile);
            return;
        }
        try {
            Track track = buildTrack(root, file);
            // Both keys are recorded only after a successful build, so an unreadable file does not
            // reserve its path or id.
            seenAbsolutePaths.add(absFile);
            seenRelativeIds.add(relativeId);
            tracks.add(track);
        } catch (Exception e) {
            log.warn("Skipping unreadable audio file {}: {}", file, e.toString());
        }
    }

    /**
     * The extension is matched case-insensitively. Example: "Song.FLAC" is accepted, while a name
     * with no dot is rejected.
     */
    private static boolean isAudioFile(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        return AUDIO_EXTENSIONS.contains(name.substring(dot).toLowerCase(Locale.ROOT));
    }

    /**
     * Reads audio + tag metadata from {@code file}, using {@code musicRoot} to
     * compute the track's path-relative id.
     *
     * @param musicRoot the music root the file lives under (must contain it)
     * @param file      the audio file to read
     * @return a fully-populated {@link Track}
     * @throws Exception if jaudiotagger cannot read the file
     */
    public static Track readTrack(Path musicRoot, Path file) throws Exception {
        return buildTrack(musicRoot, file);
    }

    /**
     * Tag values override defaults only when non-blank, and are trimmed. Numeric tags that fail to
     * parse keep 0. Model objects are created with an empty id, and dateAdded is the file's
     * modification date in the system time zone.
     */
    private static Track buildTrack(Path root, Path file) throws Exception {
        String id = RelativePathIds.id(root, file);
        Path artwork = ArtworkSidecar.existingBeside(file).orElse(null);
        long fileSize = Files.size(file);
        LocalDate dateAdded = Files.getLastModifiedTime(file)
                .toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();

        String title = stem(file);
        Artist artist = null;
        Genre genre = null;
        MusicalKey key = null;
        double bpm = 0;
        int rating = 0;
        Duration length = Duration.ZERO;
        int bitRate = 0;
        int sampleRate = 0;
        String comment = null;
        Album album = null;
        int year = 0;
        Label label = null;

        AudioFile audio = AudioFileHelper.read(file);
        if (audio.getAudioHeader() != null) {
            int trackLength = audio.getAudioHeader().getTrackLength();
            // A reported length of 0 or less keeps Duration.ZERO. Sub-second precision is lost
            // because the header gives whole seconds.
            if (trackLength > 0) {
                length = Duration.ofSeconds(trackLength);
            }
            // The bit rate is cast to int, so any fractional part is dropped.
            bitRate = (int) audio.getAudioHeader().getBitRateAsNumber();
            sampleRate = audio.getAudioHeader().getSampleRateAsNumber();
        }

        Tag tag = audio.getTag();
        if (tag != null) {
            String tagTitle = readTag(tag, FieldKey.TITLE);
            if (tagTitle != null && !tagTitle.isBlank()) {
                title = tagTitle.trim();
            }
            String artistName = readTag(tag, FieldKey.ARTIST);
            if (artistName != null && !artistName.isBlank()) {
                artist = new Artist("", artistName.trim());
            }
            String genreName = readTag(tag, FieldKey.GENRE);
            if (genreName != null && !genreName.isBlank()) {
                genre = new Genre("", genreName.trim());
            }
            String keyName = readTag(tag, FieldKey.KEY);
            if (keyName != null && !keyName.isBlank()) {
                key = new MusicalKey("", keyName.trim());
            }
            String bpmRaw = readTag(tag, FieldKey.BPM);
            if (bpmRaw != null && !bpmRaw.isBlank()) {
                try {
                    bpm = Double.parseDouble(bpmRaw.trim());
                } catch (NumberFormatException ignored) {
                    // tolerate non-numeric BPM tags
                }
            }
            String ratingRaw = readTag(tag, FieldKey.RATING);
            if (ratingRaw != null && !ratingRaw.isBlank()) {
                try {
                    rating = Integer.parseInt(ratingRaw.trim());
                } catch (NumberFormatException ignored) {
                    // tolerate non-numeric rating tags
                }
            }
            String commentRaw = readTag(tag, FieldKey.COMMENT);
            if (commentRaw != null && !commentRaw.isBlank()) {
                comment = commentRaw.trim();
            }
            String albumName = readTag(tag, FieldKey.ALBUM);
            if (albumName != null && !albumName.isBlank()) {
                album = new Album("", albumName.trim());
            }
            String yearRaw = readTag(tag, FieldKey.YEAR);
            if (yearRaw != null && !yearRaw.isBlank()) {
                try {
                    year = Integer.parseInt(yearRaw.trim().replaceFirst("^(\\d{4})-.*$", "$1"));
                } catch (NumberFormatException ignored) {
                    // tolerate non-numeric year tags
                }
            }
            String labelName = readTag(tag, FieldKey.RECORD_LABEL);
            if (labelName != null && !labelName.isBlank()) {
                label = new Label("", labelName.trim());
            }
            // This branch has no effect. Embedded art never becomes the artwork path, which stays
            // null without a sidecar.
            if (artwork == null && tag.getFirstArtwork() != null) {
                // Embedded artwork is not extracted during scan.
            }
        }

        return new Track(
                id,
                "",
                title,
                file.toAbsolutePath().normalize(),
                artwork,
                artist,
                genre,
                key,
                bpm,
                rating,
                length,
                bitRate,
                sampleRate,
                comment,
                dateAdded,
                album,
                year,
                label,
                fileSize);
    }

    /**
     * A field the tag format cannot read yields null instead of failing the whole track.
     */
    private static String readTag(Tag tag, FieldKey key) {
        try {
            return tag.getFirst(key);
        } catch (Exception e) {
            return null;
        }
    }

    private static String stem(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A leading dot (dot == 0) keeps the full name. Example: ".mp3" stays ".mp3" rather than
        // becoming empty.
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
