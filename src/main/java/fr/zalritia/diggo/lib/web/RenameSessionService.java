package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.write.MovePlan;
import fr.zalritia.diggo.lib.write.apply.DriftCheck;
import fr.zalritia.diggo.lib.write.apply.MoveApplyProgress;
import fr.zalritia.diggo.lib.write.apply.MoveReport;

/**
 * Shared rename-session state for rename preview and review in Cleanup.
 *
 * <p>The service owns the browser-polled rename model: the computed plan sent to
 * review, the last completed apply result, the current page step, and transient
 * progress / failure details.</p>
 *
 * <p>Plan and result are separate values: an apply failure keeps the plan in place
 * so the review can be shown again.</p>
 */
public class RenameSessionService {

	/** The step currently shown in the rename page. */
	public enum RenameStep {
		PLAN,
		REVIEW,
		APPLY_RESULT,
		UNDO_RESULT
	}

	/**
	 * Progress of the apply phase, exposed to the live status panel.
	 * {@code phase} is {@code idle} when no apply runs, {@code checking} before the first file
	 * moves, {@code renaming} while files move, {@code done} when it succeeded (carrying the
	 * location), and {@code failed} when it aborted (carrying the error and where the user can
	 * review the plan again).
	 */
	public record ApplyProgress(String phase, int index, int total, String filename, String title,
			String location, String error) {

		static ApplyProgress idle() {
			return new ApplyProgress("idle", 0, 0, null, null, null, null);
		}
	}

	/**
	 * Each field is volatile so polling threads see the latest value. A run of assignments is not
	 * atomic as a group, so a reader may see some fields updated and others not.
	 */
	private volatile MovePlan currentPlan = null;
	private volatile MoveReport lastResult = null;
	private volatile RenameStep step = RenameStep.PLAN;
	private volatile ApplyProgress progress = ApplyProgress.idle();
	private volatile String lastError = null;
	private volatile DriftCheck lastDrift = null;

	public RenameSessionService() {
	}

	/** Stores a fresh plan, returns the page to the review step and the apply progress to idle. */
	public void storePlan(MovePlan plan) {
		// A fresh plan drops everything from the previous run: result, error, drift and progress.
		this.currentPlan = plan;
		this.step = RenameStep.REVIEW;
		this.lastError = null;
		this.lastDrift = null;
		this.lastResult = null;
		this.progress = ApplyProgress.idle();
	}

	/** Stores the result of a completed apply or undo phase. */
	public void storeResult(MoveReport report, RenameStep resultStep) {
		// The plan is left in place, so the review can still be reached after a result.
		this.lastResult = report;
		this.step = resultStep;
	}

	/** Resets the whole rename session back to the initial "no plan" state. */
	public void reset() {
		this.currentPlan = null;
		this.lastResult = null;
		this.step = RenameStep.PLAN;
		this.lastError = null;
		this.lastDrift = null;
		this.progress = ApplyProgress.idle();
	}

	/** Clears the plan, result and error context, keeping the apply progress. */
	public void clearPlan() {
		// Progress is kept so the status panel still shows the last done or failed state.
		this.currentPlan = null;
		this.lastResult = null;
		this.step = RenameStep.PLAN;
		this.lastError = null;
		this.lastDrift = null;
	}

	public MovePlan currentPlan() {
		return currentPlan;
	}

	public MoveReport lastResult() {
		return lastResult;
	}

	public RenameStep step() {
		return step;
	}

	public ApplyProgress progress() {
		return progress;
	}

	public String lastError() {
		return lastError;
	}

	public DriftCheck lastDrift() {
		return lastDrift;
	}

	public void beginApply(int total) {
		this.progress = new ApplyProgress("checking", 0, total, null, null, null, null);
	}

	public void reportProgress(MoveApplyProgress p) {
		if (p == null) {
			return;
		}
		// Index 0 means no file has moved yet, so this reports checking rather than renaming.
		String phase = p.index() == 0 ? "checking" : "renaming";
		this.progress = new ApplyProgress(phase, p.index(), p.total(), p.filename(), p.title(), null, null);
	}

	public void finishSuccess(int moved, String location) {
		// The total announced by beginApply is preferred. Without one the moved count is used:
		// finishSuccess(3, ...) from idle gives 3 of 3.
		int total = progress != null && progress.total() > 0 ? progress.total() : moved;
		this.progress = new ApplyProgress("done", moved, total, null, null, location, null);
	}

	public void finishFailure(String error, DriftCheck drift) {
		this.lastError = error;
		this.lastDrift = drift;
		// Back to the review step so the user can re-validate and see the error.
		if (this.currentPlan != null) {
			this.step = RenameStep.REVIEW;
		}
		// progress is never null here since it starts idle and is only ever replaced. The last
		// index, file and title are kept so the panel shows where the apply stopped.
		ApplyProgress prev = this.progress;
		this.progress = new ApplyProgress("failed", prev.index(), prev.total(), prev.filename(),
				prev.title(), "/cleanup/rename", error);
	}
}
