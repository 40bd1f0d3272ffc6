/*
 * Builds per-track score hints for one page of tracks, keyed by track id, each hint listing why
 * the track loses points and which field is affected. forPage replaces null arguments with
 * defaults, runs the rename/relocation analysis once for the whole page, then calls hintsFor on
 * each track. hintsFor checks each family that the inclusion enables, in a fixed order. It reads
 * two shared stores through their get() accessors: the genre mapping store and the low-bitrate
 * dismissal store. Relocation reasons come from the precomputed RelocationSets, so the analyzer
 * never runs per track.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.GenreMappingStore;
import fr.zalritia.diggo.core.LowBitrateDeezerDismissalStore;
import fr.zalritia.diggo.core.RenameOfferService;
import fr.zalritia.diggo.core.cleaning.DiggoscoreFamily;
import fr.zalritia.diggo.core.cleaning.DiggoscoreInclusion;
import fr.zalritia.diggo.core.cleaning.RenameCleanupAnalyzer;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.stats.CamelotWheel;
import fr.zalritia.diggo.lib.write.MoveOperation;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds inline-score {@link TrackScoreHints} from a page of tracks.
 */
public final class TrackScoreHintsResolver {

    /**
     * Maps naming-template placeholder names to message keys, so a blocked rename can name its
     * missing fields in the user's language; placeholders not listed here are shown raw by
     * fieldLabel.
     */
    private static final Map<String, String> FIELD_LABEL_KEYS = Map.of(
            "title", "common.title",
            "artist", "common.artist",
            "genre", "common.genre",
            "bpm", "common.bpm",
            "key", "common.key",
            "rating", "common.rating",
            "year", "common.year",
            "album", "common.album",
            "label", "common.label");

    private TrackScoreHintsResolver() {}

    /**
     * Returns an immutable map from track id to hints, built with Map.copyOf; if two tracks share
     * an id, the later track's hints overwrite the earlier ones.
     */
    public static Map<String, TrackScoreHints> forPage(
            Collection<Track> tracks,
            DiggoscoreInclusion inclusion,
            NamingTemplate template,
            Path rootDir,
            Set<String> duplicateTrackIds,
            Set<String> missingArtworkTrackIds) {
        // A null inclusion enables every family, so callers can pass null to get the full score.
        DiggoscoreInclusion inc = inclusion != null ? inclusion : DiggoscoreInclusion.ALL;
        Set<String> dupes = duplicateTrackIds == null ? Set.of() : duplicateTrackIds;
        Set<String> noArt = missingArtworkTrackIds == null ? Set.of() : missingArtworkTrackIds;
        NamingTemplate naming = template != null ? template : NamingTemplate.defaultTemplate();
        // One snapshot of the input feeds both the relocation analysis and the loop, so both see
        // the same tracks.
        List<Track> page = tracks == null ? List.of() : List.copyOf(tracks);
        // Computed before the loop because RenameCleanupAnalyzer takes the whole page at once; the
        // resulting id sets are then looked up per track.
        RelocationSets relocation = relocationSets(page, naming, rootDir, inc);

        Map<String, TrackScoreHints> out = new LinkedHashMap<>();
        for (Track track : page) {
            // The id is the map key, so tracks without one cannot be reported and are skipped.
            if (track == null || track.id() == null) {
                continue;
            }
            out.put(track.id(), hintsFor(track, inc, rootDir, dupes, noArt, relocation, naming));
        }
        return Map.copyOf(out);
    }

    /**
     * Every check is independent, so one track can collect several reasons, and the FILE field can
     * carry both a missing-file and a relocation reason.
     */
    private static TrackScoreHints hintsFor(
            Track track,
            DiggoscoreInclusion inc,
            Path rootDir,
            Set<String> duplicateTrackIds,
            Set<String> missingArtworkTrackIds,
            RelocationSets relocation,
            NamingTemplate template) {
        List<TrackScoreHints.Reason> reasons = new ArrayList<>();

        if (inc.includes(DiggoscoreFamily.MISSING_FILES) && TrackFilePresence.isMissing(track)) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.MISSING_FILES,
                    TrackScoreHints.Field.FILE,
                    Messages.t("tracks.file_missing")));
        }

        if (inc.includes(DiggoscoreFamily.TITLE) && isBlank(track.title())) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.TITLE,
                    TrackScoreHints.Field.TITLE,
                    Messages.t("tracks.missing_title")));
        }
        if (inc.includes(DiggoscoreFamily.ARTIST)
                && (track.artist() == null || isBlank(track.artist().name()))) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.ARTIST,
                    TrackScoreHints.Field.ARTIST,
                    Messages.t("tracks.missing_artist")));
        }
        if (inc.includes(DiggoscoreFamily.DUPLICATES) && duplicateTrackIds.contains(track.id())) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.DUPLICATES,
                    TrackScoreHints.Field.DUPLICATES,
                    Messages.t("tracks.duplicate_group")));
        }
        if (inc.includes(DiggoscoreFamily.GENRE)
                && (track.genre() == null || isBlank(track.genre().name()))) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.GENRE,
                    TrackScoreHints.Field.GENRE,
                    Messages.t("tracks.missing_genre")));
        }
        // Zero or negative BPM counts as missing; the year and rating checks below use the same
        // rule.
        if (inc.includes(DiggoscoreFamily.BPM) && track.bpm() <= 0) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.BPM,
                    TrackScoreHints.Field.BPM,
                    Messages.t("tracks.missing_bpm")));
        }
        // Keys already in Camelot form pass. Any other key name is flagged, and its lowercase form
        // is looked up in the traditional-to-Camelot table.
        if (inc.includes(DiggoscoreFamily.KEY)
                && track.key() != null
                && !CamelotWheel.isCamelot(track.key().name())) {
            String target = CamelotWheel.TRADITIONAL_TO_CAMELOT.get(
                    track.key().name().toLowerCase(Locale.ROOT));
            // When the table has a match, the message offers the Camelot target; otherwise the
            // message repeats the current key name.
            if (target != null) {
                reasons.add(new TrackScoreHints.Reason(
                        DiggoscoreFamily.KEY,
                        TrackScoreHints.Field.KEY,
                        Messages.t("tracks.normalize_to", target)));
            } else {
                reasons.add(new TrackScoreHints.Reason(
                        DiggoscoreFamily.KEY,
                        TrackScoreHints.Field.KEY,
                        Messages.t("tracks.normalize_to", track.key().name())));
            }
        }
        if (inc.includes(DiggoscoreFamily.GENRE_CONSISTENCY)
                && track.genre() != null
                && track.genre().name() != null) {
            String current = track.genre().name();
            // Emits a reason only when the mapping resolver returns a target for the current
            // genre; no target means no hint.
            GenreMappingStore.get().resolver().diggoTarget(current).ifPresent(target -> reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.GENRE_CONSISTENCY,
                    TrackScoreHints.Field.GENRE,
                    Messages.t("tracks.genre_normalize", current, target))));
        }
        if (inc.includes(DiggoscoreFamily.YEAR) && track.year() <= 0) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.YEAR,
                    TrackScoreHints.Field.YEAR,
                    Messages.t("tracks.missing_year")));
        }
        if (inc.includes(DiggoscoreFamily.RATING) && track.ratingStars() <= 0) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.RATING,
                    TrackScoreHints.Field.RATING,
                    Messages.t("tracks.missing_rating")));
        }
        if (inc.includes(DiggoscoreFamily.ARTWORK) && missingArtworkTrackIds.contains(track.id())) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.ARTWORK,
                    TrackScoreHints.Field.ARTWORK,
                    Messages.t("artwork.missing")));
        }
        // A low-quality track is reported unless its id was dismissed in the shared dismissal
        // store.
        if (inc.includes(DiggoscoreFamily.AUDIO_QUALITY)
                && AudioQuality.of(track).isLow()
                && !LowBitrateDeezerDismissalStore.get().isDismissed(track.id())) {
            reasons.add(new TrackScoreHints.Reason(
                    DiggoscoreFamily.AUDIO_QUALITY,
                    TrackScoreHints.Field.BITRATE,
                    Messages.t("tracks.low_bitrate")));
        }

        // The else-if chain gives at most one relocation reason per track. Being outside the root
        // takes priority over a blocked rename, which takes priority over a needed rename.
        if (inc.includes(DiggoscoreFamily.RELOCATION) && rootDir != null) {
            if (relocation.outsideRoot().contains(track.id())) {
                reasons.add(new TrackScoreHints.Reason(
                        DiggoscoreFamily.RELOCATION,
                        TrackScoreHints.Field.FILE,
                        Messages.t("tracks.file_outside_root", rootDir)));
            } else if (relocation.renameBlocked().contains(track.id())) {
                reasons.add(new TrackScoreHints.Reason(
                        DiggoscoreFamily.RELOCATION,
                        TrackScoreHints.Field.FILE,
                        renameBlockedMessage(template, track)));
            } else if (relocation.needsRename().containsKey(track.id())) {
                // The expected path was already made relative to rootDir in relocationSets, so the
                // message shows a root-relative path.
                Path expected = relocation.needsRename().get(track.id());
                reasons.add(new TrackScoreHints.Reason(
                        DiggoscoreFamily.RELOCATION,
                        TrackScoreHints.Field.FILE,
                        Messages.t("tracks.bad_path", expected)));
            }
        }

        // Tracks with no reasons get the shared none() value instead of a hints object with an
        // empty list.
        return reasons.isEmpty() ? TrackScoreHints.none() : new TrackScoreHints(reasons);
    }

    /**
     * Lists the template placeholders this track cannot fill, turns each into a label, and joins
     * them with ", ". If none can be named, it falls back to the generic blocked message.
     */
    private static String renameBlockedMessage(NamingTemplate template, Track track) {
        List<String> labels = RenameOfferService.missingPlaceholders(template, track).stream()
                .map(TrackScoreHintsResolver::fieldLabel)
                .toList();
        if (labels.isEmpty()) {
            return Messages.t("cleanup.issue.rename_blocked");
        }
        return Messages.t("cleanup.issue.rename_blocked_missing", String.join(", ", labels));
    }

    /**
     * A known placeholder such as "artist" is translated through its message key; an unknown one
     * is returned unchanged.
     */
    private static String fieldLabel(String placeholder) {
        String key = FIELD_LABEL_KEYS.get(placeholder);
        return key == null ? placeholder : Messages.t(key);
    }

    /**
     * Turns the analyzer's details into id lookups. It returns empty sets without calling the
     * analyzer when there is no root, relocation is excluded, or the page is empty.
     */
    private static RelocationSets relocationSets(
            List<Track> page,
            NamingTemplate template,
            Path rootDir,
            DiggoscoreInclusion inc) {
        if (rootDir == null
                || !inc.includes(DiggoscoreFamily.RELOCATION)
                || page.isEmpty()) {
            return RelocationSets.empty();
        }
        RenameCleanupAnalyzer.Details details = RenameCleanupAnalyzer.details(page, template, rootDir);
        Set<String> outside = new HashSet<>();
        // Tracks without an id are left out, matching forPage, which never produces hints for
        // them.
        for (Track t : details.outsideRoot()) {
            if (t.id() != null) {
                outside.add(t.id());
            }
        }
        Set<String> blocked = new HashSet<>();
        for (RenameCleanupAnalyzer.BlockedTrack b : details.renameBlocked()) {
            if (b.track().id() != null) {
                blocked.add(b.track().id());
            }
        }
        Map<String, Path> needs = new HashMap<>();
        for (MoveOperation move : details.needsRename()) {
            // Moves without an id or a target cannot be matched to a track or shown, so they are
            // dropped.
            if (move.trackId() != null && move.target() != null) {
                // Normalizing first collapses dot segments. For example, with root /music and
                // target /music/a/../b/x.mp3 the stored path is b/x.mp3.
                Path tip = rootDir.relativize(move.target().normalize());
                needs.put(move.trackId(), tip);
            }
        }
        return new RelocationSets(outside, blocked, needs);
    }

    /**
     * A null string counts as blank, so null and whitespace-only values are treated alike.
     */
    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /**
     * Holds the per-page relocation results: ids outside the root, ids whose rename is blocked,
     * and ids mapped to their expected root-relative path.
     */
    private record RelocationSets(
            Set<String> outsideRoot,
            Set<String> renameBlocked,
            Map<String, Path> needsRename) {

        /**
         * Used whenever relocation is skipped, so hintsFor can still do lookups without null
         * checks.
         */
        static RelocationSets empty() {
            return new RelocationSets(Set.of(), Set.of(), Map.of());
        }
    }
}
