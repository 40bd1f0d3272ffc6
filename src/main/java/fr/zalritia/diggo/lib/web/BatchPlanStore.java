package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.download.importplan.ImportPlan;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory store of the batch import plans, keyed by batch id.
 *
 * <p>Process-local and unbounded: a plan lives until it is removed or the process ends.
 */
final class BatchPlanStore {

	/**
	 * Concurrent map because handlers on different HTTP threads put, read and remove plans.
	 */
	private final Map<String, ImportPlan> plans = new ConcurrentHashMap<>();

	void put(String batchId, ImportPlan plan) {
		plans.put(batchId, plan);
	}

	Optional<ImportPlan> get(String batchId) {
		return Optional.ofNullable(plans.get(batchId));
	}

	/** Forgets a plan. */
	void remove(String batchId) {
		plans.remove(batchId);
	}
}
