package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.Track;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A group-wide aggregate of several tracks' cover art paths.
 *
 * <p>{@link #anyCover()} tells whether any sampled track has a cover.
 *
 * <p>Paths are compared in NFC form, so two spellings (NFC and NFD) of the same file name count
 * as one cover.
 */
public record CoverAggregate(
        List<String> paths,          // normalized cover path per sampled track, "" when none
        boolean mixed,               // more than one distinct path, the empty one included
        String common,               // the shared path when !mixed ("" for no tracks), null when mixed
        List<String> stackTrackIds,  // up to 3 track ids with distinct covers, first-seen order
        String firstCoverTrackId     // first sampled track with a cover, else null
) {
    /**
     * Cap on stackTrackIds; later distinct covers are still counted in paths and mixed but add no
     * id.
     */
    private static final int STACK_SIZE = 3;

    public CoverAggregate {
        // Defensive copies keep the record immutable. List.copyOf rejects null elements, and
        // pathOf never yields null.
        paths = List.copyOf(paths);
        stackTrackIds = List.copyOf(stackTrackIds);
    }

    /**
     * Builds the aggregate from raw tracks. A no-cover track keeps its (empty) entry in {@code paths}
     * and counts as a distinct value for {@link #mixed()}.
     */
    public static CoverAggregate of(List<Track> tracks) {
        List<String> paths = new ArrayList<>();
        Set<String> distinct = new LinkedHashSet<>();
        Set<String> stackSeen = new LinkedHashSet<>();
        List<String> stack = new ArrayList<>();
        String first = null;
        for (Track t : tracks) {
            String p = pathOf(t);
            paths.add(p);
            // The empty path goes into distinct too, so one covered track plus one uncovered track
            // makes the group mixed.
            distinct.add(p);
            if (p.isEmpty()) continue;
            if (first == null) {
                first = t.id();
            }
            // The size check runs first, so once three ids are held, stackSeen stops growing.
            if (stack.size() < STACK_SIZE && stackSeen.add(p)) {
                stack.add(t.id());
            }
        }
        boolean mixed = distinct.size() > 1;
        // For an empty track list, distinct is empty, so the group is not mixed and common is "".
        // For a single shared path, common is that path, which may be "".
        String common = mixed ? null : (paths.isEmpty() ? "" : paths.get(0));
        return new CoverAggregate(paths, mixed, common, stack, first);
    }

    /** Whether any sampled track has a cover. */
    public boolean anyCover() {
        return firstCoverTrackId != null;
    }

    private static String pathOf(Track t) {
        if (t.artworkPath() == null) return "";
        // NFC normalization makes an NFD spelling of "é" (e plus combining accent) equal to the
        // precomposed one.
        String s = Normalizer.normalize(t.artworkPath().toString(), Normalizer.Form.NFC);
        // A blank path counts as no cover, the same as a null one.
        return s.isBlank() ? "" : s;
    }
}
