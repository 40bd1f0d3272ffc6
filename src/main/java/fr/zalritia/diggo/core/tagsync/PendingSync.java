package fr.zalritia.diggo.core.tagsync;

import fr.zalritia.diggo.lib.enrich.id3.Id3FieldMapping;
import fr.zalritia.diggo.lib.enrich.id3.TagValues;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.pending.PendingEdit;
import fr.zalritia.diggo.lib.pending.PendingFileEdits;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.jaudiotagger.tag.FieldKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classifies and reconciles the pending-edit journal against the library and
 * the file tags.
 *
 * <p>For each journaled field it compares three values — the base (the value
 * recorded in the journal), Diggo's current database value, and the file tag's
 * current value:</p>
 * <ul>
 *   <li><b>done</b> — the file and the database agree: the entry is cleared;</li>
 *   <li><b>apply</b> — the database still equals the base: the file value can
 *       be taken over without asking;</li>
 *   <li><b>conflict</b> — the database differs from both the base and the file:
 *       the field stays pending until it is explicitly forced;</li>
 *   <li><b>unreadable</b> — the file tags cannot be read now (missing or not
 *       readable): the entry is left untouched.</li>
 * </ul>
 */
public final class PendingSync {

    private static final Logger log = LoggerFactory.getLogger(PendingSync.class);

    /** Classification of one pending field. */
    public enum State { DONE, APPLY, CONFLICT, UNREADABLE }

    /**
     * The three values of one pending field plus its classification.
     *
     * @param field   the metadata field
     * @param base    the value recorded in the journal
     * @param file    the file tag's current value, or {@code null} when unreadable/absent
     * @param current Diggo's database value now
     * @param state   the classification
     */
    public record FieldState(MetadataField field, String base, String file,
                             String current, State state) { }

    /**
     * All classified pending fields of one track.
     *
     * @param trackId the track's id
     * @param track   the track behind the id
     * @param fields  the classified fields
     */
    public record TrackState(String trackId, Track track, List<FieldState> fields) { }

    /**
     * Tracks left with at least one apply or conflict field ({@code tracks}),
     * the fields that can be taken over without asking ({@code applicable}),
     * those waiting on a choice ({@code conflicts}), and the {@code done} fields
     * that were cleared from the journal.
     */
    public record Summary(int tracks, int applicable, int conflicts, int done) { }

    /**
     * Outcome of {@link #apply}: fields written ({@code applied}), conflicting
     * fields left pending ({@code conflicts}), and chosen fields whose write was
     * refused ({@code refused}).
     */
    public record ApplyReport(int applied, int conflicts, int refused) { }

    /** Applies typed decisions to one track. */
    @FunctionalInterface
    public interface Applier {
        /**
         * Applies the decisions to the given track.
         */
        MetadataApplyResult apply(String trackId, List<MetadataDecision> decisions);
    }

    private final PendingFileEdits journal;
    private final Function<String, Optional<Track>> tracks;
    private final TagFileIo io;
    private final Applier applier;

    /**
     * Creates a reconciler over the pending-edit journal.
     *
     * @param journal the journal to classify and clear
     * @param tracks  lookup from track id to track
     * @param io      tag reading access
     * @param applier the writer used to apply the resolutions
     */
    public PendingSync(PendingFileEdits journal, Function<String, Optional<Track>> tracks,
                       TagFileIo io, Applier applier) {
        this.journal = journal;
        this.tracks = tracks;
        this.io = io;
        this.applier = applier;
    }

    /** Classifies every journaled field of every track that can be found (read-only). */
    public List<TrackState> classify() {
        List<TrackState> states = new ArrayList<>();
        for (String id : journal.trackIds()) {
            // Journal entries whose track id no longer resolves are skipped silently. They stay in
            // the journal and are not reported.
            tracks.apply(id).ifPresent(track -> states.add(classifyTrack(id, track)));
        }
        return states;
    }

    /** Classifies one track's pending fields, or empty when it has none. */
    public Optional<TrackState> classify(String trackId) {
        // The journal check runs first, so a track with no pending edits yields empty even when
        // the lookup would find it.
        if (journal.of(trackId).isEmpty()) {
            return Optional.empty();
        }
        return tracks.apply(trackId).map(track -> classifyTrack(trackId, track));
    }

    /** Clears done entries and reports what is left. */
    public Summary reconcile() {
        int done = 0;
        int tracksLeft = 0;
        int applicable = 0;
        int conflicts = 0;
        for (String id : journal.trackIds()) {
            Optional<Track> track = tracks.apply(id);
            if (track.isEmpty()) {
                // UNREADABLE fields fall through the default branch below, so neither they nor an
                // unknown track count toward tracksLeft, applicable or conflicts.
                continue; // track not found: its entries are kept
            }
            boolean pending = false;
            for (FieldState f : classifyTrack(id, track.get()).fields()) {
                switch (f.state()) {
                    case DONE -> {
                        // Removing while iterating is safe here because classifyTrack returns an
                        // immutable copy of the fields, not a live view of the journal.
                        journal.remove(id, f.field());
                        done++;
                    }
                    case APPLY -> {
                        applicable++;
                        pending = true;
                    }
                    case CONFLICT -> {
                        conflicts++;
                        pending = true;
                    }
                    default -> { }
                }
            }
            if (pending) {
                tracksLeft++;
            }
        }
        return new Summary(tracksLeft, applicable, conflicts, done);
    }

    /**
     * Applies the file values of every {@code apply} field plus every forced
     * conflict, and clears them from the journal once the library write lands;
     * unforced conflicts stay pending. A field absent from the file becomes a
     * delete decision.
     */
    public ApplyReport apply(Map<String, Set<MetadataField>> forced) {
        int applied = 0;
        int conflicts = 0;
        int refused = 0;
        // classify() re-reads every file's tags, so the states acted on here are fresh rather than
        // those from an earlier reconcile. DONE fields are neither applied nor removed here; only
        // reconcile() clears them.
        for (TrackState state : classify()) {
            Set<MetadataField> force = forced.getOrDefault(state.trackId(), Set.of());
            List<MetadataDecision> decisions = new ArrayList<>();
            for (FieldState f : state.fields()) {
                // A forced field only matters when it is in CONFLICT. Forcing an APPLY field
                // changes nothing, and forcing a DONE or UNREADABLE field is ignored.
                boolean take = f.state() == State.APPLY
                        || (f.state() == State.CONFLICT && force.contains(f.field()));
                if (take) {
                    decisions.add(decision(f));
                } else if (f.state() == State.CONFLICT) {
                    conflicts++;
                }
            }
            if (decisions.isEmpty()) {
                continue;
            }
            // A track's decisions succeed or fail as a batch. Journal entries are removed only
            // after the library write lands, so a refused batch stays pending as a whole.
            MetadataApplyResult result = applier.apply(state.trackId(), decisions);
            if (result.libraryWritten()) {
                applied += decisions.size();
                decisions.forEach(d -> journal.remove(state.trackId(), d.field()));
            } else {
                refused += decisions.size();
            }
        }
        return new ApplyReport(applied, conflicts, refused);
    }

    private static MetadataDecision decision(FieldState f) {
        // A null file value means the tag is absent from the file, so taking the file's side
        // clears the database value instead of writing an empty string.
        return f.file() == null
                ? new MetadataDecision(f.field(), MetadataDecision.Resolution.DELETE)
                : new MetadataDecision(f.field(), MetadataDecision.Resolution.CUSTOM, f.file(), f.file());
    }

    private TrackState classifyTrack(String id, Track track) {
        Map<FieldKey, String> fileTags = readTags(track);
        List<FieldState> fields = new ArrayList<>();
        for (PendingEdit edit : journal.of(id)) {
            MetadataField field = edit.field();
            String current = TagValues.fromTrack(field, track);
            // When the file is unreadable, every field of the track is UNREADABLE with a null file
            // value. That null must not be read as "absent", which is why decision() is never
            // reached for these.
            if (fileTags == null) {
                fields.add(new FieldState(field, edit.base(), null, current, State.UNREADABLE));
                continue;
            }
            String file = TagValues.fromFile(field, fileTags.get(Id3FieldMapping.forField(field)));
            State state;
            // Order matters. DONE is checked first, so when current, file and base are all equal
            // the field is cleared rather than reported as APPLY. APPLY means only the file moved
            // since the base was recorded.
            if (PendingFileEdits.sameValue(field, current, file)) {
                state = State.DONE;
            } else if (PendingFileEdits.sameValue(field, current, edit.base())) {
                state = State.APPLY;
            } else {
                state = State.CONFLICT;
            }
            fields.add(new FieldState(field, edit.base(), file, current, state));
        }
        return new TrackState(id, track, List.copyOf(fields));
    }

    /** The file's tag values, or {@code null} when the file cannot be read now. */
    private Map<FieldKey, String> readTags(Track track) {
        Path file = track.filePath();
        // Missing or non-regular files count as unreadable, not as having no tags. Treating them
        // as having no tags would turn every field into a delete decision.
        if (file == null || !Files.isRegularFile(file)) {
            return null;
        }
        try {
            return io.read(file);
        } catch (IOException | RuntimeException e) {
            log.debug("Could not read tags of {}: {}", file, e.toString());
            return null;
        }
    }
}
