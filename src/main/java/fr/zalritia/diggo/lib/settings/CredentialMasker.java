package fr.zalritia.diggo.lib.settings;

/**
 * Masks a saved credential for display: only its last characters stay readable, so the user can
 * tell which key is saved without the page ever showing it.
 */
public final class CredentialMasker {

    /** Number of trailing characters left readable. */
    static final int VISIBLE = 4;

    /** Shown in place of every hidden character run. */
    static final String MASK = "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022";

    private CredentialMasker() {
    }

    /**
     * The masked form of {@code value}, or {@code null} when nothing is saved ({@code null} or
     * blank). A value too short to hide anything behind its last characters is masked whole.
     */
    public static String masked(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // The value is stripped first, so trailing whitespace never takes up one of the visible
        // characters.
        String stripped = value.strip();
        // With two visible characters per hidden one at most, a short key would be readable.
        if (stripped.length() <= VISIBLE * 2) {
            return MASK;
        }
        // For example, a 12-character key shows the mask and then its last 4 characters, while a
        // key of 8 characters or fewer shows only the mask.
        return MASK + stripped.substring(stripped.length() - VISIBLE);
    }
}
