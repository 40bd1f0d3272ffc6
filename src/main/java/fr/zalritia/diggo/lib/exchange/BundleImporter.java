package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Track;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Analyzes a bundle zip: reads the manifest, reconciles tracks
 * against the local library (title+artist+duration candidates, refined by SHA-256)
 * and classifies each entry into {@link BundleTrackStatus}.
 */
public final class BundleImporter {

    private BundleImporter() {}

    /**
     * @param bundleZip       path to the bundle zip
     * @param libraryTracks   all library tracks to search in
     * @param targetPlaylistId id of the target playlist
     * @param playlistTracks  tracks currently in the target playlist
     */
    public static BundleAnalysis analyze(
            Path bundleZip,
            List<Track> libraryTracks,
            String targetPlaylistId,
            List<Track> playlistTracks) throws Exception {

        BundleManifest manifest = readManifest(bundleZip);
        // Copied into a mutable list because removal entries are appended below.
        List<AnalyzedTrack> analyzed = new ArrayList<>(classify(manifest.tracks(), libraryTracks));

        // Removals listed in the bundle are reported only for tracks still present in the
        // target playlist, matched by title and artist.
        for (BundleRemoval removal : manifest.removals()) {
            Track match = findByTitleArtist(playlistTracks, removal.title(), removal.artist());
            if (match != null) {
                // Build a minimal BundleTrack so the UI can display the title
                BundleTrackMetadata meta = new BundleTrackMetadata(
                        removal.title(), removal.artist(), null, 0.0, null, 0, null, 0);
                BundleTrack synth = new BundleTrack(
                        "removal-" + removal.sha256(), removal.sha256(), null, meta, List.of());
                analyzed.add(new AnalyzedTrack(synth, BundleTrackStatus.REMOVAL, match));
            }
        }

        return new BundleAnalysis(manifest, analyzed);
    }

    /** Reads {@code manifest.json} from the zip. */
    public static BundleManifest readManifest(Path bundleZip) throws Exception {
        try (ZipFile zip = new ZipFile(bundleZip.toFile())) {
            ZipEntry entry = zip.getEntry("manifest.json");
            if (entry == null) {
                throw new IOException("No manifest.json in " + bundleZip.getFileName());
            }
            String json = new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
            // The whole manifest is read into memory as UTF-8, matching how the exporter writes
            // it.
            return BundleManifest.fromJson(json);
        }
    }

    /**
     * Pure entry point (no ZIP, no UI): matches each {@link BundleTrack} against the library
     * and assigns a {@link BundleTrackStatus}.
     */
    public static List<AnalyzedTrack> classify(List<BundleTrack> tracks, List<Track> libraryTracks)
            throws IOException {
        List<AnalyzedTrack> out = new ArrayList<>();
        for (BundleTrack bt : tracks) {
            out.add(classifyTrack(bt, libraryTracks));
        }
        return out;
    }

    private static AnalyzedTrack classifyTrack(BundleTrack bt, List<Track> libraryTracks) throws IOException {
        BundleTrackMetadata meta = bt.metadata();
        int bundleDurationSecs = meta.durationSeconds();

        // Candidates match on title + artist + duration (±2s).
        List<Track> candidates = libraryTracks.stream()
                .filter(t -> TitleMatcher.matches(t.title(), meta.title()))
                .filter(t -> artistsMatch(t, meta.artist()))
                .filter(t -> Math.abs(t.length().toSeconds() - bundleDurationSecs) <= 2)
                .toList();

        if (candidates.isEmpty()) {
            // Nothing locally → NEW.
            return new AnalyzedTrack(bt, BundleTrackStatus.NEW, null);
        }

        // Try to refine with the SHA-256 of the file on any candidate.
        for (Track candidate : candidates) {
            if (candidate.filePath() != null && Files.exists(candidate.filePath())) {
                // Hashing reads whole files; candidates without a file on disk are skipped here.
                String fileSha256 = sha256(candidate.filePath());
                if (fileSha256.equals(bt.sha256())) {
                    // First candidate whose content matches wins, ahead of any REPAIR or FUZZY
                    // outcome.
                    return new AnalyzedTrack(bt, BundleTrackStatus.EXACT, candidate);
                }
            }
        }

        // No exact content match: a candidate whose file is missing → REPAIR.
        Track missingFile = candidates.stream()
                .filter(t -> t.filePath() == null || !Files.exists(t.filePath()))
                .findFirst().orElse(null);
        if (missingFile != null) {
            return new AnalyzedTrack(bt, BundleTrackStatus.REPAIR, missingFile);
        }

        // All candidates have a file but none matches the bundle's content → FUZZY.
        return new AnalyzedTrack(bt, BundleTrackStatus.FUZZY, candidates.get(0));
    }

    private static boolean artistsMatch(Track t, String bundleArtist) {
        // A bundle track without an artist matches only local tracks without one too.
        if (bundleArtist == null) return t.artist() == null;
        if (t.artist() == null) return false;
        // Trim and case-insensitive, so " Daft Punk" matches "daft punk".
        return t.artist().name().trim().equalsIgnoreCase(bundleArtist.trim());
    }

    private static Track findByTitleArtist(List<Track> tracks, String title, String artist) {
        return tracks.stream()
                .filter(t -> TitleMatcher.matches(t.title(), title) && artistsMatch(t, artist))
                .findFirst().orElse(null);
    }

    public static String sha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(Files.readAllBytes(file));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
