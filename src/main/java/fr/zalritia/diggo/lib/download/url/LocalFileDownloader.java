package fr.zalritia.diggo.lib.download.url;

import fr.zalritia.diggo.lib.audio.AudioFileHelper;
import fr.zalritia.diggo.lib.download.DownloadException;
import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.DownloadResolveResult;
import fr.zalritia.diggo.lib.download.Downloader;
import fr.zalritia.diggo.lib.download.TrackEnrichment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * "Downloads" an audio file that is already on this machine: the source URL is an absolute path.
 * Title and artist come from the file's tags, else from an {@code Artist - Title} file name.
 */
public final class LocalFileDownloader implements Downloader {

    private static final Logger log = LoggerFactory.getLogger(LocalFileDownloader.class);

    /** The audio formats accepted for a local import (the upload form's list). */
    private static final Set<String> ALLOWED_EXTENSIONS = Set.of("mp3", "m4a", "wav", "flac", "aiff", "aif");

    @Override
    public String name() {
        return "Local";
    }

    @Override
    public String settingsId() {
        return "local";
    }

    @Override
    public boolean supports(String url) {
        return supportsPath(url);
    }

    /** Whether {@code value} is an absolute file path (not a URL) with an accepted audio extension. */
    public static boolean supportsPath(String value) {
        // Pure syntax check: nothing is read from disk, so a missing file is only caught by
        // resolve or download.
        Path path = pathOf(value);
        return path != null && isAllowedExtension(path);
    }

    /** Whether the file name ends with an accepted audio extension (case-insensitive). */
    public static boolean isAllowedExtension(Path path) {
        if (path == null || path.getFileName() == null) {
            return false;
        }
        String name = path.getFileName().toString();
        // dot > 0 refuses names like ".mp3". Only the text after the last dot counts: "a.b.MP3" is
        // accepted as "mp3".
        int dot = name.lastIndexOf('.');
        return dot > 0 && ALLOWED_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /**
     * The real path of the file {@code value} names (symbolic links resolved), or null when it is
     * not an absolute path or the file cannot be reached.
     */
    public static Path canonicalPath(String value) {
        Path path = pathOf(value);
        if (path == null) {
            return null;
        }
        try {
            // toRealPath fails when the file does not exist, which reads as null here.
            return path.toRealPath();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public DownloadResolveResult resolve(String url) {
        // The type and extension checks run on the real path. A link with an audio name that
        // points at a non-audio file is refused.
        Path path = canonicalPath(url);
        if (path == null || !Files.isRegularFile(path)) {
            throw new DownloadException("Local file not found: " + url);
        }
        if (!isAllowedExtension(path)) {
            throw new DownloadException("Not a supported audio file: " + url);
        }
        String fileName = path.getFileName().toString();
        // The extension check above guarantees a dot at index 1 or later.
        String stem = fileName.substring(0, fileName.lastIndexOf('.'));
        String title = stem;
        String artist = null;
        // "Artist - Title" file names give both; tags, when present, win below.
        int sep = stem.indexOf(" - ");
        // Only the first " - " splits: "A - B - C.mp3" gives artist "A" and title "B - C". A
        // leading " - " gives no artist.
        if (sep > 0) {
            artist = stem.substring(0, sep).strip();
            title = stem.substring(sep + 3).strip();
        }
        Tag tag = readTag(path);
        if (tag != null) {
            String tagTitle = first(tag, FieldKey.TITLE);
            String tagArtist = first(tag, FieldKey.ARTIST);
            if (tagTitle != null) {
                title = tagTitle;
            }
            if (tagArtist != null) {
                artist = tagArtist;
            }
        }
        // The real path serves as both the item's first field and its source URL. The file's own
        // name is suggested, and there is no payload.
        DownloadItem item = new DownloadItem(path.toString(), title, artist, path.toString(), fileName, null);
        return new DownloadResolveResult(null, List.of(item));
    }

    /**
     * Returns the file itself when it already lives in {@code targetDir}, else copies it there
     * under its own name.
     */
    @Override
    public Path download(DownloadItem item, Path targetDir) {
        Path source = canonicalPath(item.sourceUrl());
        if (source == null || !Files.isRegularFile(source)) {
            throw new DownloadException("Local file not found: " + item.sourceUrl());
        }
        // A null targetDir, or a target that already holds the file, returns the source without
        // copying. The real parent is compared with targetDir made absolute and normalized.
        if (targetDir == null || source.getParent().equals(targetDir.toAbsolutePath().normalize())) {
            return source;
        }
        try {
            Files.createDirectories(targetDir);
            Path target = targetDir.resolve(source.getFileName().toString());
            // A same-named file already in targetDir is overwritten.
            return Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new DownloadException("Could not copy " + source + " to " + targetDir + ": " + e.getMessage(), e);
        }
    }

    /** The metadata of the file's own tags: title, album, year, BPM, duration, cover, key, comment. */
    @Override
    public TrackEnrichment enrichMetadata(DownloadItem item) {
        Path path = canonicalPath(item.sourceUrl());
        if (path == null) {
            return null;
        }
        AudioFile audio = readAudio(path);
        if (audio == null) {
            return null;
        }
        Integer duration = null;
        // A length of zero or less is read as unknown.
        if (audio.getAudioHeader() != null && audio.getAudioHeader().getTrackLength() > 0) {
            duration = audio.getAudioHeader().getTrackLength();
        }
        Tag tag = audio.getTag();
        if (tag == null) {
            // Without a tag, only the duration is known.
            return new TrackEnrichment(null, duration, null);
        }
        byte[] cover = null;
        Artwork artwork = tag.getFirstArtwork();
        // Empty artwork bytes count as no cover.
        if (artwork != null && artwork.getBinaryData() != null && artwork.getBinaryData().length > 0) {
            cover = artwork.getBinaryData();
        }
        TrackEnrichment enrichment = new TrackEnrichment(first(tag, FieldKey.TITLE), first(tag, FieldKey.ALBUM),
                parseYear(first(tag, FieldKey.YEAR)), parseBpm(first(tag, FieldKey.BPM)), duration, cover, null,
                first(tag, FieldKey.KEY), first(tag, FieldKey.COMMENT));
        // null rather than an enrichment with nothing in it.
        return enrichment.isEmpty() ? null : enrichment;
    }

    /** An absolute path from a plain path string; null for a URL, a relative path or bad syntax. */
    private static Path pathOf(String value) {
        // A NUL character never belongs in a path, so it is refused before Path.of.
        if (value == null || value.isBlank() || value.indexOf('\0') >= 0) {
            return null;
        }
        String s = value.strip();
        // "C:\..." has a colon at index 1; any other "scheme:" prefix is a URL, not a path.
        int colon = s.indexOf(':');
        if (colon > 1 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            return null;
        }
        try {
            Path path = Path.of(s);
            // normalize drops "." and ".." segments: "/a/../b.mp3" becomes "/b.mp3".
            return path.isAbsolute() ? path.normalize() : null;
        } catch (InvalidPathException e) {
            return null;
        }
    }

    private static AudioFile readAudio(Path path) {
        try {
            return AudioFileHelper.read(path);
        } catch (Exception e) {
            log.debug("Could not read tags of {}: {}", path, e.toString());
            return null;
        }
    }

    private static Tag readTag(Path path) {
        AudioFile audio = readAudio(path);
        return audio == null ? null : audio.getTag();
    }

    private static String first(Tag tag, FieldKey key) {
        try {
            String value = tag.getFirst(key);
            return value == null || value.isBlank() ? null : value.strip();
        } catch (RuntimeException e) {
            // a field this format cannot hold reads as absent
            return null;
        }
    }

    private static Integer parseYear(String raw) {
        if (raw == null || raw.length() < 4) {
            return null;
        }
        try {
            // Only the first four characters count: "2019-05-01" gives 2019. "0000" gives null, as
            // does a non-numeric start.
            int year = Integer.parseInt(raw.substring(0, 4));
            return year > 0 ? year : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double parseBpm(String raw) {
        if (raw == null) {
            return null;
        }
        try {
            // A comma decimal is accepted: "120,5" gives 120.5. Zero or negative gives null.
            double bpm = Double.parseDouble(raw.replace(',', '.'));
            return bpm > 0 ? bpm : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
