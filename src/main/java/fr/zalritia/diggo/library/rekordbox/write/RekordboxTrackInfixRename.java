package fr.zalritia.diggo.library.rekordbox.write;

import fr.zalritia.diggo.lib.DiggoException;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.MovePlanner;
import fr.zalritia.diggo.lib.write.NamingTemplate;
import fr.zalritia.diggo.lib.write.TrackInfixResult;
import fr.zalritia.diggo.lib.write.apply.ApplyFailure;
import fr.zalritia.diggo.lib.write.apply.MoveReport;
import fr.zalritia.diggo.lib.write.apply.PlanDriftException;
import fr.zalritia.diggo.library.rekordbox.internal.WriteSession;
import fr.zalritia.diggo.library.rekordbox.write.apply.MovePlanExecutor;

import java.nio.file.Path;
import java.util.List;

/**
 * Rekordbox side of the single-track "fix path" rename: plans the one track against the naming
 * template and carries the move out through {@link MovePlanExecutor} (row update, file move and
 * artwork sibling in one step).
 *
 * <p>A track the template cannot place cleanly, or whose row no longer matches the plan, is
 * declined before anything is written. A failed move throws, so the caller's session rolls the
 * row back while the executor has already put the file back.
 */
public final class RekordboxTrackInfixRename {

    private RekordboxTrackInfixRename() {}

    public static TrackInfixResult apply(WriteSession session, Track track, NamingTemplate template, Path rootDir) {
        MovePlan plan = MovePlanner.plan(List.of(track), template, rootDir);
        // Only one clean move is carried out; zero or several moves decline before anything is
        // written.
        if (!plan.isClean() || plan.moves().size() != 1) {
            return TrackInfixResult.declined(null);
        }
        MoveReport report;
        try {
            report = MovePlanExecutor.apply(plan, session);
        } catch (PlanDriftException e) {
            // Drift is found before any write, so declining leaves nothing to roll back.
            return TrackInfixResult.declined(null);
        }
        // An empty applied list with no failure also throws, with "no move applied" as the reason.
        if (!report.isFullSuccess() || report.applied().isEmpty()) {
            // Only the first failure's message is reported.
            String reason = report.failed().stream().map(ApplyFailure::message).findFirst().orElse("no move applied");
            throw new DiggoException("Rename failed for " + track.id() + ": " + reason);
        }
        // The single applied move's target is the track's new path.
        return TrackInfixResult.applied(report.applied().getFirst().target());
    }
}
