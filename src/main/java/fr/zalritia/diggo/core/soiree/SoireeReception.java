package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.exchange.AnalyzedTrack;
import fr.zalritia.diggo.lib.exchange.BundleFieldDiff;
import fr.zalritia.diggo.lib.exchange.BundleManifest;
import fr.zalritia.diggo.lib.exchange.BundleTrack;
import fr.zalritia.diggo.lib.exchange.BundleTrackStatus;
import fr.zalritia.diggo.lib.exchange.SoireeReceivePlan;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * A bundle prepared for import: every playlist of the bundle matched to one of mine —
 * or to none, which creates it. This class adds the decisions to the analysis: which
 * playlists receive, which field values the sender imposes on titles I already have,
 * and which ones I keep.
 *
 * <p>Immutable: the UI shows {@link #preview()}, the user arbitrates, then {@link #plan}
 * yields the {@link SoireeReceivePlan} to execute.
 */
public final class SoireeReception {

    public enum RowKind { NEW_PLAYLIST, ENRICHED }

    /**
     * One line of the preview: a playlist that receives tracks.
     * @param kind  {@link #NEW_PLAYLIST} creates it, {@link #ENRICHED} completes it
     * @param name  the sender's name for a new playlist, mine for an enriched one
     * @param count {@code NEW_PLAYLIST}: tracks it will receive; {@code ENRICHED}: titles added
     */
    public record PlaylistRow(RowKind kind, String name, int count) {}

    /** One field-level divergence to arbitrate — never decided for the user. */
    public record Conflict(String trackId, String title, String field, String mine, String theirs) {}

    /**
     * Everything the dialog needs to render, fixed at preparation time.
     * @param soireeName display name
     * @param createsSoiree {@code true} when no target soirée exists yet
     * @param rows the playlists that receive tracks, bundle order
     * @param conflicts divergences to arbitrate, one per (title, field)
     * @param complements count of field values the sender completes as-is
     * @param imported count of tracks that add a file to the library
     * @param skippedWithoutAudio count of new tracks whose audio is missing in the bundle
     * @param nothingToDo an existing soirée has nothing to receive, complete or arbitrate
     */
    public record Preview(String soireeName,
                          boolean createsSoiree,
                          List<PlaylistRow> rows,
                          List<Conflict> conflicts,
                          int complements,
                          int imported,
                          int skippedWithoutAudio,
                          boolean nothingToDo) {}

    private final Path bundleZip;
    private final Optional<Soiree> target;
    private final Optional<PlaylistTreeNode> root;
    private final String folderName;
    private final List<SoireeReceivePlan.Playlist> playlists;
    private final Preview preview;

    private SoireeReception(Path bundleZip, Optional<Soiree> target, Optional<PlaylistTreeNode> root,
                            String folderName, List<SoireeReceivePlan.Playlist> playlists, Preview preview) {
        this.bundleZip = bundleZip;
        this.target = target;
        this.root = root;
        this.folderName = folderName;
        this.playlists = playlists;
        this.preview = preview;
    }

    /**
     * Matches the bundle against my soirée: same name → twin playlist (it receives),
     * otherwise it creates one. Titles are known by their library id when matched,
     * otherwise as {@code new:<sha256>}.
     *
     * @param analyses   the analyzed tracks, in playlist order
     * @param target     the soirée being enriched, empty when the bundle creates it
     * @param root       the root node, where {@code folderName} will be created
     * @param members    the tracks already in an existing twin, by playlist id
     */
    public static SoireeReception prepare(Path bundleZip, BundleManifest manifest, Optional<Soiree> target,
                                          Optional<PlaylistTreeNode> root, String folderName,
                                          List<List<AnalyzedTrack>> analyses,
                                          Function<String, Set<String>> members) {
        List<BundleManifest.PlaylistData> data = manifest.allPlaylists();
        List<SoireeReceivePlan.Playlist> plans = new ArrayList<>();
        List<PlaylistRow> rows = new ArrayList<>();
        Map<String, Conflict> conflicts = new LinkedHashMap<>();
        Set<String> complements = new HashSet<>();
        Set<String> imported = new HashSet<>();
        Set<String> skipped = new HashSet<>();
        // divergences are per title, not per row: the same track sits in two playlists,
        // and the dialog must ask once
        Set<String> completedTitles = new HashSet<>();
        // members of playlists this reception creates, by folded name: a name repeated
        // in the bundle shares one set
        Map<String, Set<String>> createdMembers = new HashMap<>();

        for (int i = 0; i < data.size(); i++) {
            String name = data.get(i).name();
            // A playlist with no matching analysis list receives nothing rather than failing on
            // the index.
            List<AnalyzedTrack> tracks = i < analyses.size() ? analyses.get(i) : List.of();
            Optional<PlaylistTreeNode> ours = target.flatMap(s -> s.playlists().stream()
                    .filter(p -> SoireeCatalog.sameName(p.name(), name)).findFirst());
            String targetId = ours.map(PlaylistTreeNode::id).orElse(null);
            // a twin is counted from its real tracks; a playlist we make ourselves from
            // what the preparation has already decided
            Set<String> inIt = targetId != null
                    ? new HashSet<>(members.apply(targetId))
                    : createdMembers.computeIfAbsent(fold(name), k -> new HashSet<>());
            // A second bundle playlist with a name already made by this reception shares its
            // member set, so it is not shown as another new row; its tracks still add to that set.
            boolean newPlaylist = targetId == null && inIt.isEmpty() && !hasRow(rows, name);
            int added = 0;
            Set<String> seenSha = new LinkedHashSet<>();

            for (AnalyzedTrack at : tracks) {
                BundleTrack bt = at.bundleTrack();
                // seenSha is per playlist; the same track in two playlists is still counted in
                // each, while imported and skipped sets count it once overall.
                if (!seenSha.add(bt.sha256())) continue; // a track twice in one playlist lands once
                if (at.status() == BundleTrackStatus.NEW) {
                    if (bt.audioFile() == null) {
                        // A new track without audio cannot be imported, so it joins no playlist
                        // and is only reported as skipped.
                        skipped.add(bt.sha256());
                        continue;
                    }
                    imported.add(bt.sha256());
                    // New tracks have no library id yet; the "new:" prefix keeps their hash from
                    // colliding with a real id in the same set.
                    if (inIt.add("new:" + bt.sha256())) added++;
                } else if (at.libraryMatch() != null) { // already in my library; no match: ignored
                    String id = at.libraryMatch().id();
                    if (inIt.add(id)) added++;
                    // Diffs are taken only on the first sighting of a title, so a track in several
                    // playlists yields each conflict and complement once.
                    if (completedTitles.add(id)) {
                        for (BundleFieldDiff.FieldChange c :
                                BundleFieldDiff.of(at.libraryMatch(), bt.metadata())) {
                            if (c.conflict()) {
                                // Keyed by id and field: a later put for the same pair would
                                // replace, and insertion order fixes the dialog's order.
                                conflicts.put(id + "|" + c.field(), new Conflict(id,
                                        at.libraryMatch().title(), c.field(), c.mine(), c.theirs()));
                            } else {
                                complements.add(id + "|" + c.field());
                            }
                        }
                    }
                }
            }
            if (targetId != null) {
                // An existing twin that gains nothing gets no row, which keeps nothingToDo true
                // when only duplicates arrive.
                if (added > 0) rows.add(new PlaylistRow(RowKind.ENRICHED, ours.get().name(), added));
            } else if (newPlaylist) {
                rows.add(new PlaylistRow(RowKind.NEW_PLAYLIST, name, added));
            }
            // Every bundle playlist gets a plan entry, even one with no row, carrying all its
            // analyzed tracks; targetId null means create.
            plans.add(new SoireeReceivePlan.Playlist(name, targetId, tracks));
        }
        boolean createsSoiree = target.isEmpty();
        String soireeName = target.map(Soiree::folderName).orElse(folderName);
        // A new soirée is never "nothing to do", even with no rows, since the folder itself is
        // created.
        boolean nothing = !createsSoiree && rows.isEmpty()
                && conflicts.isEmpty() && complements.isEmpty();
        Preview preview = new Preview(soireeName, createsSoiree, List.copyOf(rows),
                List.copyOf(conflicts.values()), complements.size(), imported.size(),
                skipped.size(), nothing);
        return new SoireeReception(bundleZip, target, root, folderName, List.copyOf(plans), preview);
    }

    private static boolean hasRow(List<PlaylistRow> rows, String name) {
        return rows.stream().anyMatch(r -> SoireeCatalog.sameName(r.name(), name));
    }

    /**
     * Accents are stripped and case lowered, so "Apéro" and "apero" share one created member set.
     */
    private static String fold(String name) {
        return name == null ? "" : Normalizer
                .normalize(name.strip(), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    public Preview preview() {
        return preview;
    }

    /**
     * The plan to execute.
     * @param takeTheirs titles whose sender value prevails: trackId → accepted fields.
     *                   Every other divergence keeps mine.
     */
    public SoireeReceivePlan plan(Path audioDir, Map<String, Set<String>> takeTheirs) {
        Map<String, Set<String>> picked = new HashMap<>();
        for (Conflict c : preview.conflicts()) {
            // Only fields that were really offered as conflicts are kept; extra ids or fields in
            // takeTheirs are ignored, and a null map keeps mine everywhere.
            Set<String> fields = takeTheirs == null ? null : takeTheirs.get(c.trackId());
            if (fields != null && fields.contains(c.field())) {
                picked.computeIfAbsent(c.trackId(), k -> new HashSet<>()).add(c.field());
            }
        }
        return new SoireeReceivePlan(bundleZip, audioDir,
                target.map(Soiree::id).orElse(null),
                root.map(PlaylistTreeNode::id).orElse(null),
                "Soirées", folderName, playlists, picked);
    }
}
