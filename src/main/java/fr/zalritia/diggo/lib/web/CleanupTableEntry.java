package fr.zalritia.diggo.lib.web;

import java.util.List;

/** One row entry in the cleanup hub table — a plain row or a grouped pair of rows. */
public sealed interface CleanupTableEntry {

	/**
	 * A row with no shared tools menu.
	 */
	record Single(CleaningItem item) implements CleanupTableEntry {}

	/** Two rows under a shared tools menu. */
	record SharedToolsPair(
			CleaningItem top,
			CleaningItem bottom,
			List<ToolAction> tools) implements CleanupTableEntry {

		public SharedToolsPair {
			// Copies the tools into an unmodifiable list, so later changes to the caller's list do
			// not leak in; a null list or null element throws.
			tools = List.copyOf(tools);
		}
	}
}
