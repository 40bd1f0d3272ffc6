package fr.zalritia.diggo.lib.download.importplan;

import fr.zalritia.diggo.lib.download.DownloadItem;
import fr.zalritia.diggo.lib.download.TrackEnrichment;
import fr.zalritia.diggo.lib.model.Artist;
import fr.zalritia.diggo.lib.model.Genre;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.nio.file.Path;
import java.util.Locale;

/**
 * Plans the destination of a download: the naming template rendered under the collection root when
 * every placeholder it needs is known, otherwise the file's own name in the downloader's folder.
 */
public final class ImportPathPlanner {

    /** Extension used when the suggested file name carries none. */
    private static final String DEFAULT_EXTENSION = "mp3";

    private ImportPathPlanner() {
    }

    /**
     * Plans where {@code item} lands.
     *
     * @param item           the item, with the identity (artist/title) the path is built from
     * @param template       the naming template, or null to skip it
     * @param collectionRoot the root the template renders under, or null to skip the template
     * @param downloadDir    the downloader's folder, the fallback destination
     * @param genre          the genre for {@code {genre}}, or null when unknown
     * @param bpm            the BPM for {@code {bpm}}, 0 when unknown
     * @return the planned path, with a warning when the template could not be used
     */
    public static ImportPathDecision plan(DownloadItem item, NamingTemplate template, Path collectionRoot,
                                          Path downloadDir, String genre, double bpm) {
        // The file name is computed once because both outcomes use it: the template's track sees
        // it as its file path, and the fallback saves under it.
        String fileName = fileNameOf(item);
        String warning = null;
        if (template != null && collectionRoot != null) {
            // This throwaway Track holds only what the template may use. Blank artist, title or
            // genre become null, so the template treats them as unknown rather than rendering
            // empty segments.
            Track track = new Track(item.externalId(), null, blankToNull(item.title()), Path.of(fileName), null,
                    blankToNull(item.artist()) == null ? null : new Artist(null, item.artist()),
                    genre == null || genre.isBlank() ? null : new Genre(null, genre),
                    null, bpm, 0, null, 0, 0, null, null, null, 0, null);
            NamingTemplate.RenderResult rendered = template.render(track);
            if (rendered.isOk()) {
                return new ImportPathDecision(collectionRoot.resolve(rendered.path()).toAbsolutePath().normalize(), null);
            }
            // A skip reason named A_B appears in the warning as "a b".
            warning = "Naming template not applied (" + rendered.skipReason().name().toLowerCase(Locale.ROOT)
                    .replace('_', ' ') + "): saved to the download folder";
        }
        // Without a download folder the collection root is the fallback. With neither, the bare
        // file name is resolved against the working directory when it is made absolute.
        Path dir = downloadDir != null ? downloadDir : collectionRoot;
        Path target = dir != null ? dir.resolve(fileName) : Path.of(fileName);
        return new ImportPathDecision(target.toAbsolutePath().normalize(), warning);
    }

    /**
     * The item as the path planner should see it: its suggested file name rebuilt from its artist
     * and title (the enrichment's title when the item has none), keeping the original extension.
     */
    public static DownloadItem forPathPlanning(DownloadItem item, TrackEnrichment enrichment) {
        if (item == null) {
            return null;
        }
        String title = blankToNull(item.title());
        if (title == null && enrichment != null) {
            title = blankToNull(enrichment.title());
        }
        String artist = blankToNull(item.artist());
        // Without a title from the item or the enrichment, the item is returned unchanged, because
        // an artist alone cannot rebuild a name.
        if (title == null) {
            return item;
        }
        String base = artist != null ? artist + " - " + title : title;
        // Only the old name's extension survives. For example, "x123.m4a" with artist A and title
        // T becomes "A - T.m4a" before sanitizing.
        String fileName = PathSanitizer.sanitize(base + "." + extensionOf(item.suggestedFileName()));
        return new DownloadItem(item.externalId(), title, item.artist(), item.sourceUrl(), fileName, item.payload());
    }

    /** The item's suggested file name, or one built from its identity; always sanitized. */
    private static String fileNameOf(DownloadItem item) {
        String suggested = blankToNull(item.suggestedFileName());
        if (suggested != null) {
            return PathSanitizer.sanitize(suggested);
        }
        String artist = blankToNull(item.artist());
        String title = blankToNull(item.title());
        // The name is chosen in this order: "artist - title", then the title alone, then the
        // external id, then "download". The default extension is always added.
        String base = title == null ? (item.externalId() != null ? item.externalId() : "download")
                : (artist != null ? artist + " - " + title : title);
        return PathSanitizer.sanitize(base + "." + DEFAULT_EXTENSION);
    }

    private static String extensionOf(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            // dot > 0 treats ".mp3" as a name without an extension, and the upper bound rejects
            // "song.". Both fall back to mp3 instead of giving an empty extension or the whole
            // name.
            if (dot > 0 && dot < fileName.length() - 1) {
                return fileName.substring(dot + 1);
            }
        }
        return DEFAULT_EXTENSION;
    }

    private static String blankToNull(String s) {
        return s == null || s.isBlank() ? null : s;
    }
}
