package fr.zalritia.diggo.library.rekordbox.exchange;

import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleFieldDiff;
import fr.zalritia.diggo.lib.exchange.BundleTrack;
import fr.zalritia.diggo.lib.exchange.BundleTrackStatus;
import fr.zalritia.diggo.lib.exchange.MetadataSide;
import fr.zalritia.diggo.lib.exchange.SoireeReceivePlan;
import fr.zalritia.diggo.lib.exchange.SoireeReceiveResult;
import fr.zalritia.diggo.library.rekordbox.playlist.PlaylistWriter;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.Normalizer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies a received soirée bundle ({@link SoireeReceivePlan}) to the Rekordbox database.
 *
 * <p>The soirée is a folder under the "Soirées" root folder; both are created when the plan has
 * no id for them. Each bundle playlist either enriches its local twin or becomes a new playlist in
 * the soirée folder (one per name, even when the bundle repeats it). Titles already in the
 * library join the playlist, and their empty genre/comment/rating fields are completed from the
 * bundle, while a field that differs keeps the local value unless the receiver took the sender's.
 * New titles are imported from the bundle's audio into the plan's audio directory; new titles
 * without audio are skipped.
 *
 * <p>Runs on the caller's connection and never commits.
 */
public final class SoireeBundleApplier {

    private SoireeBundleApplier() {}

    public static SoireeReceiveResult apply(SoireeReceivePlan plan, Connection conn) throws Exception {
        String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        List<String> warnings = new ArrayList<>();

        // A null or blank id means the soirée folder is created; the root folder is created too
        // only when its id is also missing.
        boolean soireeCreated = plan.soireeId() == null || plan.soireeId().isBlank();
        String soireeId = plan.soireeId();
        if (soireeCreated) {
            String rootId = plan.rootFolderId();
            if (rootId == null || rootId.isBlank()) {
                rootId = PlaylistWriter.createFolder(conn, plan.rootFolderName(), null);
            }
            soireeId = PlaylistWriter.createFolder(conn, plan.soireeFolderName(), rootId);
        }

        int playlistsCreated = 0;
        int titlesAdded = 0;
        // Distinct existing playlists that received at least one title.
        Set<String> enriched = new HashSet<>();
        // A name repeated in the bundle lands in the one playlist made for its first occurrence.
        Map<String, String> createdByName = new HashMap<>();
        // A bundle title is imported once even when several playlists carry it.
        Map<String, String> importedBySha = new LinkedHashMap<>();
        // Keyed by sha256, so a title without audio counts once; it is tried again in every
        // playlist that carries it, and its warning can repeat.
        Set<String> skipped = new HashSet<>();
        Set<String> completed = new HashSet<>();
        // A local title's fields are completed only on its first appearance, even when several
        // playlists carry it.
        Set<String> seenTitles = new HashSet<>();

        try (ZipFile zip = new ZipFile(plan.bundleZip().toFile())) {
            for (SoireeReceivePlan.Playlist playlist : plan.playlists()) {
                String playlistId = playlist.targetPlaylistId();
                // Taken before playlistId is reassigned below, so a playlist created in this run
                // never counts as enriched.
                boolean existing = playlistId != null && !playlistId.isBlank();
                for (AnalyzedTrack at : playlist.tracks()) {
                    BundleTrack bt = at.bundleTrack();
                    String contentId;
                    if (at.status() == BundleTrackStatus.NEW) {
                        contentId = importedBySha.get(bt.sha256());
                        if (contentId == null) {
                            contentId = importTrack(conn, zip, plan.audioDir(), bt, now, warnings);
                            if (contentId == null) {
                                skipped.add(bt.sha256());
                                continue;
                            }
                            importedBySha.put(bt.sha256(), contentId);
                        }
                    } else if (at.libraryMatch() != null) {
                        contentId = at.libraryMatch().id();
                        // The add comes first in the condition, so completion runs at most once
                        // per title; the title counts as completed only when a field was written.
                        if (seenTitles.add(contentId)
                                && completeFields(conn, at, plan.takeTheirs().get(contentId), now)) {
                            completed.add(contentId);
                        }
                    } else {
                        // A title neither new nor matched is left out without being counted as
                        // skipped.
                        continue;
                    }
                    // A new playlist is made lazily, at its first title that can be added, and
                    // reused for every later playlist with the same folded name.
                    if (playlistId == null || playlistId.isBlank()) {
                        String key = fold(playlist.name());
                        playlistId = createdByName.get(key);
                        if (playlistId == null) {
                            playlistId = PlaylistWriter.createPlaylist(conn, playlist.name(), soireeId);
                            createdByName.put(key, playlistId);
                            playlistsCreated++;
                        }
                    }
                    // Titles and enriched playlists count only when the writer reports the add.
                    if (PlaylistWriter.addTrackToPlaylist(conn, contentId, playlistId)) {
                        titlesAdded++;
                        if (existing) {
                            enriched.add(playlistId);
                        }
                    }
                }
                // A new playlist whose titles were all skipped is still created, so the soirée
                // shows every playlist the sender shared.
                if (!existing && !createdByName.containsKey(fold(playlist.name()))) {
                    createdByName.put(fold(playlist.name()),
                            PlaylistWriter.createPlaylist(conn, playlist.name(), soireeId));
                    playlistsCreated++;
                }
            }
        }
        // Imported counts distinct bundle titles, not playlist entries.
        return new SoireeReceiveResult(soireeId, soireeCreated, playlistsCreated, enriched.size(),
                titlesAdded, importedBySha.size(), completed.size(), skipped.size(), warnings);
    }

    /** Copies the title's audio out of the bundle and inserts it; null when there is no audio. */
    private static String importTrack(Connection conn, ZipFile zip, Path audioDir, BundleTrack bt,
                                      String now, List<String> warnings) throws Exception {
        // A title with no audio file and one whose entry is absent from the ZIP both return null;
        // only the absent entry warns.
        ZipEntry entry = bt.audioFile() != null ? zip.getEntry(bt.audioFile()) : null;
        if (entry == null) {
            if (bt.audioFile() != null) {
                warnings.add("Missing audio entry in ZIP: " + bt.audioFile());
            }
            return null;
        }
        Path target = RekordboxBundleImporter.resolveImportPath(audioDir, bt, bt.metadata());
        Files.createDirectories(target.getParent());
        try (InputStream in = zip.getInputStream(entry)) {
            // A file already at the target path is overwritten.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
        String id = RekordboxBundleImporter.insertTrack(conn, bt, bt.metadata(), target, now);
        RekordboxBundleImporter.insertCues(conn, id, bt.cues(), now);
        return id;
    }

    /**
     * Writes the sender's value for every field the local title lacks, and for every differing
     * field the receiver chose to take. Returns true when at least one field was written.
     */
    private static boolean completeFields(Connection conn, AnalyzedTrack at, Set<String> takeTheirs, String now)
            throws Exception {
        Map<String, MetadataSide> choices = new LinkedHashMap<>();
        for (BundleFieldDiff.FieldChange change : BundleFieldDiff.of(at.libraryMatch(), at.bundleTrack().metadata())) {
            // A non-conflicting change is always taken; a conflict is taken only when the receiver
            // listed that field, and a null set takes none.
            if (!change.conflict() || (takeTheirs != null && takeTheirs.contains(change.field()))) {
                choices.put(change.field(), MetadataSide.BUNDLE);
            }
        }
        // Nothing to write: the title is not counted as completed.
        if (choices.isEmpty()) {
            return false;
        }
        RekordboxBundleImporter.applyFieldChoices(conn, at.libraryMatch().id(), at.bundleTrack().metadata(), choices, now);
        return true;
    }

    /** Accents stripped and case lowered, as the reception groups repeated names. */
    private static String fold(String name) {
        // NFD splits accented letters into base plus mark and the marks are removed, e.g. "
        // Électro " becomes "electro"; null folds to "", so every unnamed playlist shares one key.
        return name == null ? "" : Normalizer.normalize(name.strip(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
