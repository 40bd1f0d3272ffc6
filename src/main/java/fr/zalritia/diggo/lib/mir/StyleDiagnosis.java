package fr.zalritia.diggo.lib.mir;

import java.util.List;
import java.util.Objects;

/**
 * Measured phases of one style inference. {@link #styles} carries the suggestions;
 * {@link #UNKNOWN} marks a value the backend did not report.
 *
 * @param patches the number of patches fed to the model, {@link #UNKNOWN} when unreported
 * @param totalMs the total wall time
 */
public record StyleDiagnosis(List<StyleSuggestion> styles,
                             int patches,
                             long decodeMs,
                             long melMs,
                             long inferMs,
                             long totalMs) {

    /** A phase the backend did not measure. */
    public static final int UNKNOWN = -1;

    public StyleDiagnosis {
        // The copy makes the record immutable; List.copyOf also throws on a null element.
        styles = List.copyOf(Objects.requireNonNull(styles, "styles"));
    }
}
