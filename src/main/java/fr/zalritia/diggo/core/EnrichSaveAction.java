package fr.zalritia.diggo.core;

import java.util.Locale;

/**
 * What the enrichment flow does after persisting the current track's selection.
 *
 * <ul>
 *   <li>{@link #SAVE} stays on the same track.</li>
 *   <li>{@link #SAVE_AND_NEXT} advances to the next track once the save lands.</li>
 * </ul>
 *
 * <p>{@link #parse(String)} maps {@code save-and-next} (any case, dashes or underscores) to
 * {@link #SAVE_AND_NEXT}; any other or missing value falls back to {@link #SAVE}.</p>
 */
public enum EnrichSaveAction {
    SAVE,
    SAVE_AND_NEXT;

    public static EnrichSaveAction parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return SAVE;
        }
        // "save-and-next", " Save_And_Next " and "SAVE-AND_NEXT" all normalize to SAVE_AND_NEXT.
        // Locale.ROOT keeps the upper-casing independent of the default locale.
        String normalized = raw.strip().toUpperCase(Locale.ROOT).replace('-', '_');
        if ("SAVE_AND_NEXT".equals(normalized)) {
            return SAVE_AND_NEXT;
        }
        return SAVE;
    }

    public boolean advances() {
        return this == SAVE_AND_NEXT;
    }
}
