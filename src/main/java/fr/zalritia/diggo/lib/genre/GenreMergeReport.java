package fr.zalritia.diggo.lib.genre;

/**
 * Outcome of merging one genre into another.
 *
 * @param sourceId      id of the genre that was merged away
 * @param targetId      id of the surviving genre
 * @param tracksMerged  number of tracks merged into the survivor
 */
public record GenreMergeReport(String sourceId, String targetId, int tracksMerged) {}
