package fr.zalritia.diggo.lib.web;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * In-progress duplicate merge review for the cleanup wizard.
 * Loop invariant: {@code leftTrackId} is the current keeper; the UI merges
 * {@code leftTrackId} (keeper) ← {@code rightId}.
 */
public final class DuplicateMergeSession {

    public enum Source {
        CLEANUP,
        TRACK
    }

    private final String id;
    private final Source source;
    private final List<List<String>> allGroups;
    private int groupIndex;
    private List<String> currentGroupIds;
    /** Keeper track (left side on the merge page). */
    private String leftTrackId;
    private final Instant createdAt;

    public DuplicateMergeSession(String id, Source source, List<List<String>> allGroups) {
        this.id = id;
        this.source = source;
        // The group list is copied once here; the inner lists are not, so later changes to the
        // caller's group lists still show through when a group is reached.
        this.allGroups = List.copyOf(allGroups);
        this.groupIndex = 0;
        // Works on a mutable copy of the first group so removals never touch the stored groups; an
        // empty list of groups leaves it empty, which the handler treats as done.
        this.currentGroupIds = new ArrayList<>(allGroups.isEmpty() ? List.of() : allGroups.get(0));
        this.leftTrackId = null;
        this.createdAt = Instant.now();
    }

    public String id() {
        return id;
    }

    public Source source() {
        return source;
    }

    public int groupIndex() {
        return groupIndex;
    }

    public int groupCount() {
        return allGroups.size();
    }

    public List<String> currentGroupIds() {
        return List.copyOf(currentGroupIds);
    }

    public String leftTrackId() {
        return leftTrackId;
    }

    public void setLeftTrackId(String leftTrackId) {
        this.leftTrackId = leftTrackId;
    }

    public Instant createdAt() {
        return createdAt;
    }

    public boolean hasMoreGroups() {
        return groupIndex < allGroups.size();
    }

    /**
     * The group is exhausted once one id or none is left, because a lone keeper has nothing to
     * merge with.
     */
    public void advanceAfterMerge(String mergedAwayId) {
        currentGroupIds.remove(mergedAwayId);
        advanceGroupIfExhausted();
    }

    /** Skip the current right only (keep tracking within the group). */
    public void skipCurrentPair(String rightId) {
        currentGroupIds.remove(rightId);
        advanceGroupIfExhausted();
    }

    /** Advance to the next group when merging is impossible or the group is exhausted. */
    public void skipCurrentGroup() {
        // groupIndex may end equal to groupCount, which is what makes hasMoreGroups false.
        groupIndex++;
        // The keeper is cleared so the handler picks a fresh keeper for the new group.
        leftTrackId = null;
        if (groupIndex < allGroups.size()) {
            currentGroupIds = new ArrayList<>(allGroups.get(groupIndex));
        } else {
            currentGroupIds = new ArrayList<>();
        }
    }

    /**
     * Makes the current right the keeper and returns the former keeper.
     */
    public String swapLeftAndRight(String currentRightId) {
        // No id is removed from the group, so both tracks stay in review and only their sides
        // swap.
        String formerLeft = leftTrackId;
        leftTrackId = currentRightId;
        return formerLeft;
    }

    private void advanceGroupIfExhausted() {
        // Reaching one id or none moves to the next group, which resets the keeper and reloads the
        // ids.
        if (currentGroupIds.size() <= 1) {
            skipCurrentGroup();
        }
    }
}
