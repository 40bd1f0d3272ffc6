package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.core.soiree.SoireeCatalog;
import fr.zalritia.diggo.core.soiree.SoireeName;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * View models for the Soirées section: the card of a soirée, the playlist rows
 * scored for readiness, and the playlist picker. Pure values over the inputs.
 */
public final class SoireesView {

    private SoireesView() {}

    /** A soirée on the list. */
    public record SoireeCardView(String id,
                                 String title,
                                 /** The formatted date, or the no-date label. */
                                 String dateLabel,
                                 String meta,
                                 int percent,
                                 String percentLabel,
                                 String readyLabel,
                                 String tone,
                                 String href) {
    }

    /** One playlist of the detail page with its readiness. */
    public record PlaylistRowView(String id,
                                  String name,
                                  String path,
                                  String titles,
                                  int percent,
                                  String percentLabel,
                                  String tone,
                                  String cta,
                                  String href,
                                  /** Link to the playlist's tracks. */
                                  String tracksHref) {
    }

    /**
     * One node of the picker: a folder carrying how many titles it holds, or a
     * playlist with its readiness.
     */
    public record PickNode(String id,
                           String name,
                           boolean folder,
                           List<PickNode> children,
                           int count,
                           /** The title count label, for folders too. */
                           String titles,
                           String percentLabel,
                           String tone,
                           boolean inSoiree) {
    }

    /**
     * The picker tree: playlists that can be added (smart playlists are left
     * out) and the folders holding them. The soirées root folder is left out.
     *
     * @param namesInSoiree names of the soirée's playlists
     * @param readiness readiness per playlist id
     */
    public static List<PickNode> pickTree(PlaylistTree tree,
                                          List<String> namesInSoiree,
                                          Function<String, PlaylistReadiness> readiness) {
        // A missing tree or missing roots gives an empty picker rather than failing.
        if (tree == null || tree.roots() == null) {
            return List.of();
        }
        String rootId = SoireeCatalog.rootFolder(tree).map(PlaylistTreeNode::id).orElse(null);
        List<String> names = namesInSoiree == null ? List.of() : namesInSoiree;
        List<PickNode> picks = new ArrayList<>();
        for (PlaylistTreeNode node : tree.roots()) {
            // Only the top level is checked: the soirées root is skipped when it sits among the
            // roots.
            if (node.id().equals(rootId)) {
                continue;
            }
            PickNode pick = pickNode(node, names, readiness);
            if (pick != null) {
                picks.add(pick);
            }
        }
        // Returns an unmodifiable copy, so callers cannot alter the tree.
        return List.copyOf(picks);
    }

    /** Whether the picker has anything to propose at all. */
    public static boolean pickable(List<PickNode> tree) {
        for (PickNode node : tree) {
            // A folder is pickable only through its children; a playlist only while not already in
            // the soirée.
            if (node.folder() ? pickable(node.children()) : !node.inSoiree()) {
                return true;
            }
        }
        return false;
    }

    private static PickNode pickNode(PlaylistTreeNode node, List<String> namesInSoiree,
                                     Function<String, PlaylistReadiness> readiness) {
        if (node.isFolder()) {
            List<PickNode> children = new ArrayList<>();
            int count = 0;
            for (PlaylistTreeNode child : node.children()) {
                PickNode pick = pickNode(child, namesInSoiree, readiness);
                if (pick != null) {
                    children.add(pick);
                    // A folder's count sums only the proposed children, so smart playlists add
                    // nothing.
                    count += pick.count();
                }
            }
            // A folder with nothing to propose is hidden.
            return children.isEmpty() ? null
                    : new PickNode(node.id(), node.name(), true, List.copyOf(children),
                            count, Messages.t("soirees.titles_n", count), "", "", false);
        }
        if (node.isSmartPlaylist()) {
            return null;
        }
        PlaylistReadiness r = readiness.apply(node.id());
        // Membership is by name through SoireeCatalog's matching, not by id.
        boolean inSoiree = namesInSoiree.stream().anyMatch(name -> SoireeCatalog.sameName(name, node.name()));
        return new PickNode(node.id(), node.name(), false, List.of(), node.trackCount(),
                Messages.t("soirees.titles_n", node.trackCount()),
                Messages.t("soirees.percent", r.percent()), PlaylistReadinessView.toneClass(r), inSoiree);
    }

    /**
     * @param allReadiness the soirée's overall readiness
     * @param readinessByPlaylist playlist id → readiness
     */
    public static SoireeCardView card(Soiree soiree,
                                      PlaylistReadiness allReadiness,
                                      Map<String, PlaylistReadiness> readinessByPlaylist,
                                      Function<SoireeName, String> dateLabel) {
        int total = soiree.playlists().size();
        int ready = 0;
        for (PlaylistTreeNode playlist : soiree.playlists()) {
            PlaylistReadiness r = readinessByPlaylist.get(playlist.id());
            // A playlist without a readiness entry counts as not ready.
            if (r != null && r.complete()) {
                ready++;
            }
        }
        return new SoireeCardView(soiree.id(),
                soiree.name().title(),
                soiree.name().date().isPresent() ? dateLabel.apply(soiree.name()) : Messages.t("soirees.no_date"),
                Messages.t("soirees.meta", total, allReadiness.total()),
                allReadiness.percent(),
                Messages.t("soirees.percent", allReadiness.percent()),
                Messages.t("soirees.playlists_ready", ready, total),
                PlaylistReadinessView.toneClass(allReadiness),
                soireeHref(soiree.id()));
    }

    public static PlaylistRowView row(PlaylistTreeNode playlist, String path, PlaylistReadiness r) {
        return new PlaylistRowView(playlist.id(), playlist.name(), path == null ? "" : path,
                Messages.t("soirees.titles_n", r.cells().size()),
                r.percent(), Messages.t("soirees.percent", r.percent()),
                PlaylistReadinessView.toneClass(r), r.complete() ? Messages.t("soirees.see") : Messages.t("soirees.complete"),
                "/playlists/" + encode(playlist.id()) + "/readiness",
                PlaylistsWebHandler.tracksPlaylistLocation(playlist.id(), null));
    }

    /** The end-panel line for an exported folder: empty, ready, or how many are left. */
    public static String endSub(PlaylistReadiness ready) {
        if (ready.empty()) {
            return Messages.t("rekordbox.end.empty_sub");
        }
        if (ready.complete()) {
            return Messages.t("rekordbox.end.ready_sub");
        }
        // Shows the count left: 10 total with 7 ready gives 3.
        return Messages.t("rekordbox.end.todo_sub", ready.total() - ready.ready());
    }

    /**
     * The end-panel line for a playlist: like {@link #endSub}, with the
     * playlist wording for the empty and ready cases.
     */
    public static String endSubPlaylist(PlaylistReadiness ready) {
        if (ready.empty()) {
            return Messages.t("rekordbox.end.empty_sub_playlist");
        }
        if (ready.complete()) {
            return Messages.t("rekordbox.end.ready_sub_playlist");
        }
        return Messages.t("rekordbox.end.todo_sub", ready.total() - ready.ready());
    }

    /** The full folder path of a soirée. */
    public static String folderPath(String folderName) {
        return "Rekordbox › Soirées › " + folderName;
    }

    /** The folder of a soirée below the Rekordbox level. */
    public static String guideTarget(String folderName) {
        return "Soirées › " + folderName;
    }

    public static String soireeHref(String id) {
        return "/soirees/" + encode(id);
    }

    static List<String> ids(List<PlaylistTreeNode> playlists) {
        return playlists.stream().map(PlaylistTreeNode::id).toList();
    }

    private static String encode(String value) {
        // Same encoding as SoireeSharingView.encode: spaces become %20 rather than "+".
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
