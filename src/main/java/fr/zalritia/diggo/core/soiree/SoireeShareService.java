package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.exchange.BundleExporter;
import fr.zalritia.diggo.lib.exchange.ExportResult;
import fr.zalritia.diggo.lib.exchange.SharedPlaylist;
import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Builds the share bundle of a soirée: a {@code .diggo.zip} scoped to the soirée's
 * playlists.
 *
 * <p>The bundle is {@code BundleExporter.exportSoiree}; this class is the soirée's face
 * of it: sizing the send ({@link #preview}), naming the destination, and building the
 * zip ({@link #share}). The destination folder is resolved at call time.
 */
public final class SoireeShareService {

    private final Supplier<Path> exchangeDir;

    /**
     * @param exchangeDir the configured bundle folder, read at call time
     */
    public SoireeShareService(Supplier<Path> exchangeDir) {
        this.exchangeDir = exchangeDir;
    }

    /**
     * What the menu shows before the send, fixed per call.
     * @param playlists     playlists shared
     * @param titles        distinct tracks shared
     * @param audioBytes    total audio size, each file counted once
     * @param missing       titles whose audio cannot be found on disk
     * @param fileName      the zip's file name
     * @param destination   the bundle folder that will receive it
     */
    public record SharePreview(int playlists, int titles, long audioBytes, int missing,
            String fileName, Path destination) {}

    /**
     * Sizes the soirée's share — a title in two playlists weighs once, a file shared by
     * two titles too.
     *
     * @param tracksOf the tracks of a playlist, by its id
     */
    public SharePreview preview(Soiree soiree, Function<String, List<Track>> tracksOf) {
        Set<String> ids = new HashSet<>();
        // Files are tracked apart from ids because two tracks can point at one file, which must be
        // sized once.
        Set<Path> files = new HashSet<>();
        long bytes = 0;
        int missing = 0;
        for (PlaylistTreeNode p : soiree.playlists()) {
            for (var t : tracksOf.apply(p.id())) {
                // A track already seen in an earlier playlist adds neither size nor a missing
                // count.
                if (!ids.add(t.id()))
                    continue;
                // A null path or one that is not a regular file, such as a directory or a vanished
                // file, counts as missing.
                if (t.filePath() != null && Files.isRegularFile(t.filePath())) {
                    if (files.add(t.filePath())) {
                        try {
                            bytes += Files.size(t.filePath());
                        } catch (IOException ignored) {
                            // an unsizable file is left out of the total
                        }
                    }
                } else {
                    missing++;
                }
            }
        }
        return new SharePreview(soiree.playlists().size(), ids.size(), bytes, missing,
                PathSanitizer.sanitize(soiree.folderName()) + ".diggo.zip", exchangeDir.get());
    }

    /**
     * Builds and writes the zip of the soirée's playlists into the bundle folder.
     *
     * @throws IOException when the bundle cannot be written
     */
    public ExportResult share(Soiree soiree, Function<String, List<Track>> tracksOf,
            Function<String, List<Cue>> cuesOf, boolean includeAudio) throws IOException {
        var playlists = new ArrayList<SharedPlaylist>();
        for (PlaylistTreeNode p : soiree.playlists()) {
            // Playlists are passed in the soirée's order with all their tracks; deduplication of
            // shared titles is left to the exporter.
            playlists.add(new SharedPlaylist(p.name(), tracksOf.apply(p.id())));
        }
        return BundleExporter.exportSoiree(soiree.folderName(), playlists, cuesOf,
                exchangeDir.get(), includeAudio);
    }
}
