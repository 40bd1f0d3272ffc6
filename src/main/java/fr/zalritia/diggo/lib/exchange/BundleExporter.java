package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Cue;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.PathSanitizer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packages a playlist (or a whole soirée) into a ZIP bundle.
 *
 * <p>Layout:
 * <pre>
 * bundle.zip
 * ├── manifest.json        ← BundleManifest
 * └── audio/
 *     └── {sha16}{.ext}    ← one entry per distinct file, named by the first 16 hex chars of its SHA-256
 * </pre>
 *
 * <p>Two flavours of export live here:
 * <ul>
 *   <li>{@link #export} — one playlist, with a snapshot used to compute removals since the
 *       previous export.</li>
 *   <li>{@link #exportSoiree} — several playlists in one {@code .diggo.zip}, SHA-256 computed
 *       once per unique file across the whole soirée.</li>
 * </ul>
 */
public final class BundleExporter {

    public static final String SOIREE_SUFFIX = ".diggo.zip";

    private BundleExporter() {}

    /**
     * Exports a list of tracks as a bundle.
     *
     * @param playlistId  id of the source playlist (used for the snapshot)
     * @param playlistName display name of the playlist (goes to the manifest)
     * @param tracks      playlist tracks
     * @param cueLoader   function loading the cues for a given track id
     * @param exchangeDir folder where the bundle is written
     * @param snapshotDir folder holding the snapshots
     * @return result carrying the zip path and the list of tracks without a local file
     */
    public static ExportResult export(
            String playlistId,
            String playlistName,
            List<Track> tracks,
            Function<String, List<Cue>> cueLoader,
            Path exchangeDir,
            Path snapshotDir) throws IOException {

        // Loaded before anything else so removals are computed against the previous export, not
        // this one.
        List<BundleSnapshotEntry> previousSnapshot = BundleSnapshot.load(playlistId, snapshotDir);

        List<BundleSnapshotEntry> currentSnapshot = new ArrayList<>();
        List<Track> missingTracks = new ArrayList<>();
        List<BundleTrack> bundleTracks = new ArrayList<>();
        // Audio files to pack (entry name → source file)
        List<AudioEntry> audioFiles = new ArrayList<>();
        // Dedup set on the entry names
        Set<String> seenEntryNames = new LinkedHashSet<>();

        for (Track track : tracks) {
            List<Cue> cues = cueLoader.apply(track.id());
            List<BundleCue> bundleCues = cues.stream()
                    .map(c -> new BundleCue(
                            (int) c.position().toMillis(),
                            c.kind(),
                            c.colorArgb(),
                            c.loopEnd() != null ? (int) c.loopEnd().toMillis() : null,
                            c.comment()))
                    .toList();

            BundleTrackMetadata meta = new BundleTrackMetadata(
                    track.title(),
                    track.artist() != null ? track.artist().name() : null,
                    track.genre() != null ? track.genre().name() : null,
                    track.bpm(),
                    track.key() != null ? track.key().name() : null,
                    track.ratingStars(),
                    track.comment(),
                    (int) track.length().toSeconds());

            // A path that no longer exists on disk counts the same as having no path.
            boolean hasFile = track.filePath() != null && Files.exists(track.filePath());
            String sha256;
            String audioEntry = null;

            if (hasFile) {
                sha256 = sha256(track.filePath());
                String ext = extensionOf(track.filePath());
                // Entry name uses only the first 16 hex chars; for example "3fa9…" with ".mp3"
                // gives "audio/3fa9c0d1e2b34455.mp3".
                String prefix = sha256.substring(0, 16);
                audioEntry = "audio/" + prefix + ext;
                // Identical files shared by several tracks are packed once; every track still
                // points at the same entry.
                if (seenEntryNames.add(audioEntry)) {
                    audioFiles.add(new AudioEntry(audioEntry, track.filePath()));
                }
            } else {
                // No local file: pseudo-SHA-256 based on metadata
                missingTracks.add(track);
                // Missing files still get a stable identity from title, artist and duration so
                // later snapshots can compare them.
                sha256 = pseudoSha256(meta);
            }

            bundleTracks.add(new BundleTrack(UUID.randomUUID().toString(), sha256, audioEntry, meta, bundleCues));
            currentSnapshot.add(new BundleSnapshotEntry(
                    sha256,
                    track.title(),
                    track.artist() != null ? track.artist().name() : ""));
        }

        List<BundleRemoval> removals = BundleSnapshot.computeRemovals(previousSnapshot, currentSnapshot);

        String bundleId = UUID.randomUUID().toString();
        BundleManifest manifest = new BundleManifest(BundleManifest.PLAYLIST_VERSION, bundleId, Instant.now(), playlistName, bundleTracks, removals);

        // Replaces anything outside letters, digits, dot, underscore, hyphen and space, so "A/B"
        // becomes "A_B".
        String safeName = playlistName.replaceAll("[^a-zA-Z0-9._\\- ]", "_");
        Files.createDirectories(exchangeDir);
        Path zipPath = exchangeDir.resolve(bundleId + "-" + safeName + ".zip");

        writeZip(zipPath, manifest, audioFiles);
        // The snapshot is saved only after the zip was written, so a failed write leaves the
        // previous baseline for the next export.
        BundleSnapshot.save(playlistId, currentSnapshot, snapshotDir);

        return new ExportResult(zipPath, missingTracks);
    }

    /**
     * Exports a soirée (multi-playlist collection) into a single {@code .diggo.zip} bundle.
     *
     * <ul>
     *   <li>{@code manifest.json} — {@link BundleManifest#soiree(String, java.time.Instant, String, java.util.List)}
     *       with one entry per playlist. Empty playlists are preserved.</li>
     *   <li>{@code audio/} — entries SHA-256-named (first 16 hex chars + extension) so that the
     *       same file shared across several playlists lands once in the ZIP, and only when
     *       {@code includeAudio} is set. Deduplication is driven by a {@link Map} keyed by
     *       {@code entryName}.</li>
     * </ul>
     *
     * <p>Tracks without a local file are returned in the result's missing list and are
     * recorded in the manifest as stub {@link BundleTrack} entries (no {@code audioEntry}).
     */
    public static ExportResult exportSoiree(String soireeName,
                                            List<SharedPlaylist> playlists,
                                            Function<String, List<Cue>> cueLoader,
                                            Path exchangeDir,
                                            boolean includeAudio) throws IOException {
        Map<String, Track> missing   = new LinkedHashMap<>();
        Map<String, AudioEntry> audio = new LinkedHashMap<>();
        // Hashing reads the whole file, so each distinct path is hashed at most once across the
        // whole soirée.
        Map<Path, String> shaCache   = new HashMap<>();

        // Single pass over the playlists: each track becomes a BundleTrack (with or without
        // audioEntry depending on file presence). We also collect the audio entries we will
        // actually write in the ZIP.
        List<BundleManifest.PlaylistData> data = new ArrayList<>();
        for (SharedPlaylist playlist : playlists) {
            List<BundleTrack> tracks = new ArrayList<>();
            for (Track track : playlist.tracks()) {
                Built built = build(track, cueLoader, shaCache, includeAudio);
                if (built.audio() != null) {
                    // First occurrence wins; later tracks with the same content reuse the
                    // already-queued entry.
                    audio.putIfAbsent(built.audio().entryName(), built.audio());
                } else if (built.missing()) {
                    // Keyed by track id, so a track in several playlists is reported missing once.
                    missing.putIfAbsent(track.id(), track);
                }
                tracks.add(built.track());
            }
            data.add(new BundleManifest.PlaylistData(playlist.name(), tracks));
        }

        BundleManifest manifest = BundleManifest.soiree(
                UUID.randomUUID().toString(),
                Instant.now(),
                soireeName,
                data);

        Files.createDirectories(exchangeDir);
        // Never overwrites an existing bundle; a blank sanitized name falls back to a default.
        Path zipPath = freeName(exchangeDir,
                PathSanitizer.sanitize(soireeName));

        writeZip(zipPath, manifest, List.copyOf(audio.values()));

        return new ExportResult(zipPath, List.copyOf(missing.values()));
    }

    private record AudioEntry(String entryName, Path source) {}

    /**
     * Result of packaging one track into a bundle.
     *
     * @param track   the {@link BundleTrack} placed in the manifest (stub if {@code audio == null})
     * @param audio   the audio entry to write in the ZIP, or {@code null} when the track has
     *                no local file or when audio inclusion was disabled
     * @param missing {@code true} when the track has no local file and must appear on the
     *                "missing files" list (not the same as "audio omitted on purpose")
     */
    private record Built(BundleTrack track, AudioEntry audio, boolean missing) {}

    /**
     * Builds the {@link BundleTrack} for one library track and, if it has a file and the
     * caller asks for audio inclusion, yields the {@link AudioEntry} to write in the ZIP.
     */
    private static Built build(Track track,
                               Function<String, List<Cue>> cueLoader,
                               Map<Path, String> shaCache,
                               boolean includeAudio) throws IOException {
        BundleTrackMetadata meta = metadata(track);
        List<BundleCue> cues = cues(cueLoader.apply(track.id()));

        boolean hasFile = track.filePath() != null && Files.exists(track.filePath());
        // Missing-file tracks are flagged even when includeAudio is off, because their
        // metadata-only hash cannot be matched by content.
        if (!hasFile) {
            // No file: stub entry with a pseudo-SHA-256 based on metadata.
            return new Built(
                    new BundleTrack(UUID.randomUUID().toString(), pseudoSha256(meta), null, meta, cues),
                    null,
                    true);
        }

        String sha = shaCache.get(track.filePath());
        if (sha == null) {
            sha = sha256(track.filePath());
            shaCache.put(track.filePath(), sha);
        }

        AudioEntry entry = null;
        // Without audio the manifest still carries the real SHA-256, letting the importer match by
        // content on the receiving side.
        if (includeAudio) {
            String ext = extensionOf(track.filePath());
            entry = new AudioEntry("audio/" + sha.substring(0, 16) + ext, track.filePath());
        }

        return new Built(
                new BundleTrack(UUID.randomUUID().toString(), sha,
                        entry == null ? null : entry.entryName(), meta, cues),
                entry,
                false);
    }

    private static BundleTrackMetadata metadata(Track track) {
        return new BundleTrackMetadata(
                track.title(),
                track.artist() != null ? track.artist().name() : null,
                track.genre() != null ? track.genre().name() : null,
                track.bpm(),
                track.key() != null ? track.key().name() : null,
                track.ratingStars(),
                track.comment(),
                (int) track.length().toSeconds());
    }

    private static List<BundleCue> cues(List<Cue> cues) {
        return cues.stream()
                .map(c -> new BundleCue(
                        (int) c.position().toMillis(),
                        c.kind(),
                        c.colorArgb(),
                        c.loopEnd() != null ? (int) c.loopEnd().toMillis() : null,
                        c.comment()))
                .toList();
    }

    /** Returns a free {@code <base>.diggo.zip} name, suffixing {@code " (N)"} on collision. */
    private static Path freeName(Path dir, String base) {
        // For example base "Friday" yields "Friday.diggo.zip", then "Friday (2).diggo.zip",
        // "Friday (3).diggo.zip" while names are taken.
        String safe = (base == null || base.isBlank()) ? "Soiree" : base;
        Path candidate = dir.resolve(safe + SOIREE_SUFFIX);
        int n = 2;
        while (Files.exists(candidate)) {
            candidate = dir.resolve(safe + " (" + n + ")" + SOIREE_SUFFIX);
            n++;
        }
        return candidate;
    }

    private static void writeZip(Path zipPath, BundleManifest manifest, List<AudioEntry> audio)
            throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(Files.newOutputStream(zipPath))) {
            // The manifest is written first so readers find it before the audio payload.
            zos.putNextEntry(new ZipEntry("manifest.json"));
            zos.write(manifest.toJson().getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();

            for (AudioEntry ae : audio) {
                zos.putNextEntry(new ZipEntry(ae.entryName()));
                Files.copy(ae.source(), zos);
                zos.closeEntry();
            }
        } catch (IOException e) {
            // Drop the half-written zip.
            Files.deleteIfExists(zipPath);
            throw e;
        } catch (Exception e) {
            Files.deleteIfExists(zipPath);
            // Non-IO failures are wrapped so callers only need to handle IOException.
            throw new IOException("Failed to write bundle ZIP: " + zipPath, e);
        }
    }

    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Reads the whole file into memory; the resulting hex string is always 64 lowercase
            // chars.
            byte[] hash = md.digest(Files.readAllBytes(file));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    private static String pseudoSha256(BundleTrackMetadata meta) {
        // Absent fields appear as "null" in the key, so two tracks with equal title, artist and
        // duration get the same pseudo hash.
        String key = meta.title() + "|" + meta.artist() + "|" + meta.durationSeconds();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(64);
            for (byte b : hash) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 not available", e);
        }
    }

    private static String extensionOf(Path path) {
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }
}
