package fr.zalritia.diggo.core.cleaning;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.PathSanitizer;
import fr.zalritia.diggo.lib.write.SkipReason;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Works out what a rename cleanup would do for a set of tracks.
 *
 * <p>Runs the same naming pipeline as the rename step
 * ({@link NamingTemplate} → {@link MovePlanner}) on the tracks under the root
 * directory. It answers how many files under {@code rootDir} would move under
 * {@code template}, which tracks sit outside the root, and which tracks the
 * template cannot name.
 */
public final class RenameCleanupAnalyzer {

    private RenameCleanupAnalyzer() {
    }

    /**
     * @param needsRename    number of moves planned for tracks under the root.
     * @param outsideRoot    number of tracks whose current path is not under the root.
     * @param renameBlocked  number of tracks the template cannot render.
     */
    public record Counts(int needsRename, int outsideRoot, int renameBlocked) {
        /** {@code needsRename} + {@code outsideRoot}. */
        public int pending() {
            return needsRename + outsideRoot;
        }
    }

    /**
     * A track whose template rendering was skipped.
     *
     * @param track  the offending track.
     * @param reason why the template could not produce a name.
     */
    public record BlockedTrack(Track track, SkipReason reason) {}

    /**
     * Per-track breakdown of {@link #analyze}.
     *
     * @param needsRename   the planned moves ({@code MovePlanner} output).
     * @param outsideRoot   tracks whose path is not under the root.
     * @param renameBlocked tracks the template cannot render.
     */
    public record Details(List<MoveOperation> needsRename,
                          List<Track> outsideRoot,
                          List<BlockedTrack> renameBlocked) {
        /** Counts derived from the three lists. */
        public Counts counts() {
            return new Counts(needsRename.size(), outsideRoot.size(), renameBlocked.size());
        }
    }

    /** Counts only; see {@link #details}. */
    public static Counts analyze(List<Track> tracks,
                                 NamingTemplate template,
                                 Path rootDir) {
        return details(tracks, template, rootDir).counts();
    }

    /**
     * Computes the per-track breakdown for {@code tracks}: which would move
     * (via {@code MovePlanner}), which are outside the root, and which the
     * template cannot render. Tracks without a file path are ignored; a
     * {@code null} root yields empty lists.
     */
    public static Details details(List<Track> tracks,
                                  NamingTemplate template,
                                  Path rootDir) {
        if (rootDir == null) {
            return new Details(List.of(), List.of(), List.of());
        }
        // Root and track paths are compared as NFC strings so NFD paths from disk still match the
        // stored root.
        String rootStr = PathSanitizer.nfc(rootDir.normalize().toString());
        List<Track> underRootForPlan = new ArrayList<>();
        List<BlockedTrack> renameBlocked = new ArrayList<>();
        List<Track> outsideRoot = new ArrayList<>();
        for (Track track : tracks) {
            Path filePath = track.filePath();
            if (filePath == null) continue;
            String actualStr = PathSanitizer.nfc(filePath.normalize().toString());
            // A case-insensitive prefix that must end at a path separator, so a root /music does
            // not admit /music2/x.
            String rootLower = rootStr.toLowerCase(Locale.ROOT);
            String actualLower = actualStr.toLowerCase(Locale.ROOT);
            String sep = rootDir.getFileSystem().getSeparator();
            if (!actualLower.startsWith(rootLower)
                    || (actualLower.length() != rootLower.length() && !rootLower.endsWith(sep)
                        && !actualLower.startsWith(sep, rootLower.length()))) {
                outsideRoot.add(track);
                continue;
            }
            // Blocked tracks are kept out of the plan so MovePlanner only sees tracks the template
            // can name.
            NamingTemplate.RenderResult result = template.render(track);
            if (!result.isOk()) {
                renameBlocked.add(new BlockedTrack(track, result.skipReason()));
                continue;
            }
            underRootForPlan.add(track);
        }
        MovePlan plan = MovePlanner.plan(underRootForPlan, template, rootDir);
        // needsRename holds only planned moves, so tracks already at their target name add nothing
        // to it.
        return new Details(plan.moves(), List.copyOf(outsideRoot), List.copyOf(renameBlocked));
    }

    /** IDs of tracks under {@code rootDir} that the template cannot render. */
    public static List<String> renameBlockedIds(List<Track> tracks,
                                                NamingTemplate template,
                                                Path rootDir) {
        return details(tracks, template, rootDir).renameBlocked().stream()
                .map(blocked -> blocked.track().id())
                .toList();
    }
}
