package fr.zalritia.diggo.core.soiree;

import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * The "Soirées" contract, pure and testable: which Rekordbox folder this application
 * calls a soirée, and which playlists may be offered for copying.
 *
 * <p>The "Soirées" folder is looked up among the roots of the tree. Names are folded
 * before comparison (case, accents, surrounding whitespace), so a folder named
 * "soirees " is found too.</p>
 */
public final class SoireeCatalog {

    /** The folder name carrying the contract (French accent). */
    public static final String ROOT_FOLDER_NAME = "Soirées";

    private SoireeCatalog() {
    }

    /** The "Soirées" folder, when the library has one. */
    public static Optional<PlaylistTreeNode> rootFolder(PlaylistTree tree) {
        if (tree == null || tree.roots() == null) {
            return Optional.empty();
        }
        String wanted = fold(ROOT_FOLDER_NAME);
        // Only top-level folders are considered, and the first folded match wins.
        return tree.roots().stream()
            .filter(PlaylistTreeNode::isFolder)
            .filter(n -> wanted.equals(fold(n.name())))
            .findFirst();
    }

    /**
     * Every soirée: the direct subfolders of the root folder, each one named and
     * flattened. Leaves sitting directly at the root are playlists, not soirées,
     * and stay out of this view.
     */
    public static List<Soiree> soirees(PlaylistTree tree) {
        Optional<PlaylistTreeNode> root = rootFolder(tree);
        if (root.isEmpty()) {
            return List.of();
        }
        List<Soiree> out = new ArrayList<>();
        // Direct leaves under the root are skipped here but still count as inside it for
        // copyCandidates.
        for (PlaylistTreeNode child : root.get().children()) {
            if (child.isFolder()) {
                out.add(toSoiree(child));
            }
        }
        return List.copyOf(out);
    }

    /** The soirée whose folder carries this ID. */
    public static Optional<Soiree> find(PlaylistTree tree, String id) {
        if (id == null) {
            return Optional.empty();
        }
        return soirees(tree).stream().filter(s -> id.equals(s.id())).findFirst();
    }

    /**
     * The soirée matching a folder name, folded exactly like the root folder —
     * folders sharing a name resolve to the first one found.
     */
    public static Optional<Soiree> findByName(PlaylistTree tree, String name) {
        if (name == null || name.isBlank()) {
            return Optional.empty();
        }
        return soirees(tree).stream().filter(s -> sameName(s.folderName(), name)).findFirst();
    }

    /**
     * Whether two names designate the same folder, case and diacritics apart
     * ({@code soirees} finds {@code Soirées}, and vice versa).
     */
    public static boolean sameName(String a, String b) {
        return a != null && b != null && fold(a).equals(fold(b));
    }

    /**
     * Every playlist that may be copied: smart playlists and anything inside the
     * "Soirées" folder are left out.
     */
    public static List<PlaylistTreeNode> copyCandidates(PlaylistTree tree) {
        if (tree == null) {
            return List.of();
        }
        Set<String> inside = new HashSet<>();
        // Every descendant id of the root, folders and nested playlists alike, is excluded from
        // copying.
        rootFolder(tree).ifPresent(root -> collectIds(root, inside));
        return tree.allPlaylists().stream()
            .filter(p -> !p.isSmartPlaylist())
            .filter(p -> !inside.contains(p.id()))
            .toList();
    }

    private static void collectIds(PlaylistTreeNode node, Set<String> acc) {
        for (PlaylistTreeNode child : node.children()) {
            acc.add(child.id());
            collectIds(child, acc);
        }
    }

    private static Soiree toSoiree(PlaylistTreeNode folder) {
        List<PlaylistTreeNode> playlists = new ArrayList<>();
        // Leaves are collected depth-first in tree order, so nested subfolders flatten in the
        // order they appear.
        collectLeaves(folder, playlists);
        return new Soiree(folder.id(), folder.name(), SoireeName.parse(folder.name()), playlists);
    }

    private static void collectLeaves(PlaylistTreeNode node, List<PlaylistTreeNode> acc) {
        for (PlaylistTreeNode child : node.children()) {
            if (child.isFolder()) {
                collectLeaves(child, acc);
            } else {
                acc.add(child);
            }
        }
    }

    /**
     * Folds a folder name for comparison: trimmed, Unicode-decomposed, accents
     * dropped, lower case.
     */
    private static String fold(String s) {
        if (s == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(s.strip(), Normalizer.Form.NFD);
        // Example: " Soirées " strips to "Soirées", NFD splits the é into e plus a combining mark,
        // the mark is dropped, and the result is "soirees".
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
