/*
 * Extends a scan result with tracks that exist only as entries in .m3u and .m3u8 playlists under
 * the configured roots. merge walks each root for playlist files in sorted path order and parses
 * each file's path lines, along with any preceding #EXTINF and #DIGGO-GENRE metadata. For each
 * audio path not seen before, an existing file outside every root is read with
 * FilesystemScanner.readTrack, and a missing file becomes a stub track built from the playlist
 * metadata. An existing file inside a root is left out. Scanned tracks keep their order and come
 * first, followed by additions in discovery order.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.fs.FsJunk;
import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

/**
 * Adds {@link Track} rows for audio paths referenced from {@code .m3u} files that the scan did not
 * already return.
 */
public final class MissingM3uTracks {

    /**
     * Compared against the lowercased text from the last dot on, so "A.FLAC" matches but
     * "a.mp3.part" does not.
     */
    private static final java.util.Set<String> AUDIO_EXTENSIONS = java.util.Set.of(
            ".mp3", ".m4a", ".aac", ".wav", ".wave", ".aif", ".aiff", ".flac");

    private MissingM3uTracks() {
    }

    /**
     * Merge scanned tracks with stubs for {@code .m3u}-referenced audio not already present by
     * absolute path across all configured roots.
     */
    public static List<Track> merge(List<Track> scanned, List<java.nio.file.Path> roots) {
        if (scanned == null) {
            scanned = List.of();
        }
        if (roots == null || roots.isEmpty()) {
            return List.copyOf(scanned);
        }
        var absRoots = roots.stream().map(p -> p.toAbsolutePath().normalize()).toList();
        var byPath = new java.util.LinkedHashMap<java.nio.file.Path, Track>();
        // When two scanned tracks share a normalized path, the first one is kept.
        for (Track t : scanned) {
            if (t.filePath() != null) {
                byPath.putIfAbsent(t.filePath().toAbsolutePath().normalize(), t);
            }
        }
        // Holds every path already handled, whether scanned or from a playlist. A path listed in
        // several playlists is therefore processed once, and the first entry met supplies its
        // metadata.
        var seenAbsolute = new java.util.HashSet<>(byPath.keySet());
        for (java.nio.file.Path scanRoot : absRoots) {
            for (java.nio.file.Path m3u : listM3uFiles(scanRoot)) {
                for (M3uAudioEntry entry : parseAudioEntries(m3u)) {
                    java.nio.file.Path audio = entry.path().toAbsolutePath().normalize();
                    if (!isAudioFile(audio)) {
                        continue;
                    }
                    if (!seenAbsolute.add(audio)) {
                        continue;
                    }
                    if (Files.exists(audio)) {
                        // An existing file inside a root is skipped, even when the scan did not
                        // return it.
                        if (owningRoot(absRoots, audio) != null) {
                            continue;
                        }
                        // Files outside every root still get ids relative to the primary root. A
                        // read failure drops the entry silently, and its path stays marked as
                        // seen.
                        var idRoot = absRoots.getFirst();
                        try {
                            byPath.put(audio, FilesystemScanner.readTrack(idRoot, audio));
                        } catch (Exception ignored) {
                            // unreadable file: skipped
                        }
                        continue;
                    }
                    // A missing file gets its id relative to the root that contains it, or else
                    // relative to the root whose walk found the playlist.
                    var owningRoot = owningRoot(absRoots, audio);
                    if (owningRoot == null) {
                        owningRoot = scanRoot;
                    }
                    byPath.put(audio, stubTrack(owningRoot, audio, entry.title(), entry.artist(),
                            entry.genre(), entry.lengthSecs()));
                }
            }
        }
        return List.copyOf(byPath.values());
    }

    private static Track stubTrack(java.nio.file.Path root, java.nio.file.Path file,
                                   String title, String artistName, String genreName, int lengthSecs) {
        String id = RelativePathIds.id(root, file);
        // A blank title falls back to the file name without its extension. Artist and genre get an
        // empty id and a trimmed name, and a length of zero or less becomes Duration.ZERO.
        String resolvedTitle = (title == null || title.isBlank()) ? stem(file) : title;
        fr.zalritia.diggo.lib.model.Artist artist = (artistName == null || artistName.isBlank())
                ? null
                : new fr.zalritia.diggo.lib.model.Artist("", artistName.trim());
        fr.zalritia.diggo.lib.model.Genre genre = (genreName == null || genreName.isBlank())
                ? null
                : new fr.zalritia.diggo.lib.model.Genre("", genreName.trim());
        java.time.Duration length = lengthSecs > 0 ? java.time.Duration.ofSeconds(lengthSecs) : java.time.Duration.ZERO;
        return new Track(
                id,
                "",
                resolvedTitle,
                file,
                null,
                artist,
                genre,
                null,
                0D,
                0,
                length,
                0,
                0,
                null,
                null,
                null,
                0,
                null,
                0L);
    }

    private static java.nio.file.Path owningRoot(java.util.List<java.nio.file.Path> roots,
                                                 java.nio.file.Path file) {
        var abs = file.toAbsolutePath().normalize();
        for (java.nio.file.Path root : roots) {
            if (abs.startsWith(root)) {
                return root;
            }
        }
        return null;
    }

    private static List<java.nio.file.Path> listM3uFiles(java.nio.file.Path scanRoot) {
        // A root that is not a directory, or a walk that fails partway, yields no playlists at all
        // for that root.
        if (!Files.isDirectory(scanRoot)) {
            return List.of();
        }
        try (Stream<java.nio.file.Path> walk = Files.walk(scanRoot)) {
            // Sorting by path string keeps the processing order, and so which playlist's metadata
            // wins, the same between runs.
            return walk.filter(Files::isRegularFile)
                    .filter(p -> !FsJunk.isJunk(p, scanRoot))
                    .filter(MissingM3uTracks::isM3u)
                    .sorted(Comparator.comparing(java.nio.file.Path::toString))
                    .toList();
        } catch (IOException | java.io.UncheckedIOException e) {
            return List.of();
        }
    }

    private static boolean isM3u(java.nio.file.Path path) {
        String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        return name.endsWith(".m3u") || name.endsWith(".m3u8");
    }

    private static boolean isAudioFile(java.nio.file.Path path) {
        String name = path.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        return AUDIO_EXTENSIONS.contains(name.substring(dot));
    }

    private static String stem(java.nio.file.Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // Only a dot after the first character counts, so ".hidden" stays whole while
        // "Song.v2.mp3" becomes "Song.v2".
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** One audio entry from an {@code .m3u}/{@code .m3u8} file, with optional EXTINF metadata. */
    private record M3uAudioEntry(java.nio.file.Path path, String title, String artist, String genre, int lengthSecs) {
    }

    /**
     * Parse audio path lines from an M3U file. Recognises {@code #EXTINF}, {@code #DIGGO-GENRE}
     * before the path line.
     */
    private static List<M3uAudioEntry> parseAudioEntries(java.nio.file.Path m3u) {
        String text = readM3uText(m3u);
        if (text == null) {
            return List.of();
        }
        // A playlist path with no parent resolves its entries against "." on the same filesystem.
        java.nio.file.Path m3uDir = m3u.getParent() != null ? m3u.getParent() : m3u.getFileSystem().getPath(".");
        var out = new ArrayList<M3uAudioEntry>();
        // Metadata lines are held until the next path line and then cleared, so they attach to
        // that one entry only. A later #EXTINF replaces an earlier pending one, and other comment
        // lines leave both in place.
        String pendingExtInf = null;
        String pendingGenre = null;
        // Splitting on \n and then removing \r handles both LF and CRLF files.
        for (String raw : text.split("\n", -1)) {
            String line = raw.replace("\r", "");
            if (line.isBlank() || line.startsWith("#EXTM3U")) {
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                pendingExtInf = line;
                continue;
            }
            // #DIGGO-GENRE is matched case-insensitively, unlike #EXTINF and #EXTM3U.
            if (line.regionMatches(true, 0, "#DIGGO-GENRE:", 0, "#DIGGO-GENRE:".length())) {
                pendingGenre = line.substring("#DIGGO-GENRE:".length()).trim();
                continue;
            }
            if (line.startsWith("#")) {
                continue;
            }
            java.nio.file.Path resolved;
            try {
                // Relative entries resolve against the playlist's own directory. An entry that
                // cannot be turned into a path is dropped along with its pending metadata.
                resolved = m3uDir.resolve(line.trim()).toAbsolutePath().normalize();
            } catch (Exception ignored) {
                pendingExtInf = null;
                pendingGenre = null;
                continue;
            }
            String title = null;
            String artist = null;
            int lengthSecs = 0;
            if (pendingExtInf != null) {
                ExtInf parsed = parseExtInf(pendingExtInf);
                artist = parsed.artist();
                title = parsed.title();
                lengthSecs = parsed.lengthSecs();
            }
            out.add(new M3uAudioEntry(resolved, title, artist, pendingGenre, lengthSecs));
            pendingExtInf = null;
            pendingGenre = null;
        }
        return out;
    }

    private record ExtInf(String artist, String title, int lengthSecs) {
    }

    /**
     * "#EXTINF:215,Artist - Title" gives length 215, artist "Artist" and title "Title". Without "
     * - ", the whole display text is the title; without a comma, only the length is read.
     */
    private static ExtInf parseExtInf(String extInf) {
        int comma = extInf.indexOf(',');
        if (comma < 0) {
            return new ExtInf(null, null, parseExtInfSeconds(extInf, extInf.length()));
        }
        int lengthSecs = parseExtInfSeconds(extInf, comma);
        String display = extInf.substring(comma + 1).trim();
        int dash = display.indexOf(" - ");
        if (dash < 0) {
            return new ExtInf(null, display, lengthSecs);
        }
        return new ExtInf(display.substring(0, dash).trim(), display.substring(dash + 3).trim(), lengthSecs);
    }

    /**
     * Reads the text between the first colon and endExclusive and drops any fraction, so
     * "#EXTINF:183.5,X" gives 183. Negative values such as -1, and text that does not parse, give
     * 0.
     */
    private static int parseExtInfSeconds(String extInf, int endExclusive) {
        int colon = extInf.indexOf(':');
        if (colon < 0 || colon + 1 >= endExclusive) {
            return 0;
        }
        String raw = extInf.substring(colon + 1, endExclusive).trim();
        int dot = raw.indexOf('.');
        if (dot >= 0) {
            raw = raw.substring(0, dot);
        }
        try {
            int secs = Integer.parseInt(raw);
            return secs > 0 ? secs : 0;
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * A read failure returns null, which parseAudioEntries treats as a playlist with no entries.
     */
    private static String readM3uText(java.nio.file.Path m3u) {
        try {
            byte[] bytes = Files.readAllBytes(m3u);
            String name = m3u.getFileName().toString().toLowerCase(java.util.Locale.ROOT);
            if (name.endsWith(".m3u8")) {
                return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            }
            try {
                return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
            } catch (Exception ignored) {
                return new String(bytes, java.nio.charset.Charset.defaultCharset());
            }
        } catch (IOException e) {
            return null;
        }
    }
}
