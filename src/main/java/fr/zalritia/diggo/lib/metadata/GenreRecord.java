package fr.zalritia.diggo.lib.metadata;

/**
 * One row in the wizard's report: a genre with its cleanup-relevant flags.
 *
 * @param id           genre id
 * @param name         genre name as displayed
 * @param trackCount   number of tracks referencing this genre
 * @param isOrphan     {@code true} when {@code trackCount == 0}
 * @param similarGroupId index of the {@link GenreStats#similarGroups()} group
 *                     this genre belongs to, or {@code -1} when not similar
 */
public record GenreRecord(String id, String name, int trackCount, boolean isOrphan, int similarGroupId) {

    /**
     * Grouped genres are those with an index of 0 or more; -1 means the genre is not in any group.
     */
    public boolean isSimilar() {
        return similarGroupId >= 0;
    }
}
