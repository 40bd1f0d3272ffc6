package fr.zalritia.diggo.lib.mir;

/**
 * Result of an optional MIR-based enrichment pass applied to a track.
 *
 * @param bpmOrNull structured {@code bpm} value; {@code null} if MIR has no tempo.
 * @param camelotKeyOrNull structured Camelot key; {@code null} when there is none.
 * @param diggoCommentBlock pre-rendered comment block content; {@code null} if there
 *                   is nothing display-worthy.
 * @param keyUnsure {@code true} when the detected key is flagged as unsure.
 */
public record MirMappedFields(
        Double bpmOrNull,
        String camelotKeyOrNull,
        String diggoCommentBlock,
        boolean keyUnsure) {

    /** Human-readable summary for CLI output. */
    public String describe() {
        // A null block renders as "labels=[]", the same as an empty one, so the two cases cannot
        // be told apart from this output.
        return "bpm=" + (bpmOrNull == null ? "-" : bpmOrNull)
                + ", camelot=" + (camelotKeyOrNull == null ? "-" : camelotKeyOrNull)
                + ", keyUnsure=" + keyUnsure
                + ", labels=[" + (diggoCommentBlock == null ? "" : diggoCommentBlock) + "]";
    }
}
