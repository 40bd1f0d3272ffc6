package fr.zalritia.diggo.lib.write.apply;

/**
 * Progress of a rename apply: move {@code index} of {@code total}, with the
 * file name and title being moved. Index 0 is the preflight phase, before
 * the first move.
 */
public record MoveApplyProgress(int index, int total, String filename, String title) {

    /** The preflight (drift check) over {@code total} moves is running. */
    public static MoveApplyProgress checking(int total) {
        // File name and title are null because no single file is being moved yet.
        return new MoveApplyProgress(0, total, null, null);
    }
}
