package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.CoverAggregate;
import fr.zalritia.diggo.core.FieldAggregate;
import fr.zalritia.diggo.core.TrackEditorFields;
import fr.zalritia.diggo.core.TrackEditorPlaylists;
import fr.zalritia.diggo.core.TrackEditorService;
import fr.zalritia.diggo.core.TrackEditorState;
import fr.zalritia.diggo.core.ValueCount;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.metadata.TrackPatchResult;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Everything the metadata editor page needs to render, built from a
 * {@link TrackEditorState} and turned into display data here.
 * <ul>
 *   <li>more than one track → the editor edits the <b>common</b>
 *       metadata; a field whose value differs per track is shown as mixed,
 *       with a <i>N values</i> pill and a popover of the values.</li>
 *   <li>one track → the single form with that track's values.</li>
 *   <li>the selected ids not found in the library are counted in
 *       {@link #missingCount} and described in {@link #missingText}.</li>
 * </ul>
 *
 * <p>Posted expected values override the library's ones when present.
 * {@link FieldView#expectedJson} carries, per selected track, the value each
 * field displayed: the baseline used to detect conflicts on save.
 */
public record TrackEditorView(
        boolean empty,
        boolean multi,
        int total,
        List<String> ids,
        String idsCsv,
        String idsJson,
        String countText,
        String title,
        String subtitle,
        String coverTrackId,
        List<String> coverStack,
        SingleFacts single,
        MultiFacts multiFacts,
        List<FieldView> fields,
        int missingCount,
        String missingText,
        String errorMessage,
        boolean hasFieldErrors,
        List<String> conflictLines,
        boolean hasConflicts,
        boolean hasPending,
        String saveLabel,
        String reloadUrl,
        CoverView cover,
        PlaylistsView playlists,
        TrackFileView file,
        TrackCuesView cues,
        TabBadges tabWarn,
        List<FileFlag> fileFlags) {

    /**
     * Google search link for artist and title. Null unless a single track is
     * shown, or when both are empty.
     */
    public String googleHref() {
        if (empty || multi) return null;
        // Artist goes before title; strip() removes the joining space when either part is empty.
        String query = ((subtitle == null ? "" : subtitle) + " " + (title == null ? "" : title)).strip();
        if (query.isEmpty()) return null;
        return "https://www.google.com/search?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
    }

    /**
     * Label of the discuss action: {@code title — artist}, or just the title
     * when there is no artist. Empty unless a single track is shown.
     */
    public String discussLabel() {
        if (empty || multi) return "";
        String t = title == null ? "" : title;
        return (subtitle == null || subtitle.isBlank()) ? t : t + " \u2014 " + subtitle;
    }

    /** The discuss action is disabled for selections of more than 10 tracks. */
    public boolean discussDisabled() {
        return total > 10;
    }

    /** One editor tab, by code. */
    public record TabView(String code) {}

    /** The tabs for this selection, cues included only when they are shown. */
    public List<TabView> tabs() {
        return EditorRouting.tabs(multi, cues.showCues());
    }

    /** URL encoding for a track id, writing a space as {@code %20} instead of {@code +}. */
    private static String encodeId(String id) {
        // URLEncoder follows form encoding, where a space becomes "+"; replacing it keeps spaces
        // intact in contexts that do not decode "+" as a space.
        return java.net.URLEncoder
                .encode(id, java.nio.charset.StandardCharsets.UTF_8)
                .replace("+", "%20");
    }

    /**
     * What to write on save: the fields to set, the fields to empty, a staged
     * cover ({@link #artworkId}) or the removal of the covers
     * ({@link #clearArtwork}), and the playlist membership toggles
     * ({@link #playlistsAdd} / {@link #playlistsRemove}).
     */
    public record Pending(Map<MetadataField, String> set, Set<MetadataField> clear,
                          String artworkId, boolean clearArtwork,
                          Set<String> playlistsAdd, Set<String> playlistsRemove) {
        public static final Pending NONE = new Pending(Map.of(), Set.of());

        public Pending {
            // The maps and sets are copied into insertion-ordered, unmodifiable collections, so
            // later changes to the caller's arguments do not leak into a Pending; null becomes
            // empty.
            set = set == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(set));
            clear = clear == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(clear));
            // A blank artwork id counts as none, so any() and the cover status see no staged
            // cover.
            artworkId = artworkId == null || artworkId.isBlank() ? null : artworkId.strip();
            // Blank ids are dropped; insertion order is kept.
            playlistsAdd = cleanIds(playlistsAdd);
            playlistsRemove = cleanIds(playlistsRemove);
        }

        /** Fields and cover, no playlist changes. */
        public Pending(Map<MetadataField, String> set, Set<MetadataField> clear,
                       String artworkId, boolean clearArtwork) {
            this(set, clear, artworkId, clearArtwork, null, null);
        }

        /** Fields only: no cover, no playlists. */
        public Pending(Map<MetadataField, String> set, Set<MetadataField> clear) {
            this(set, clear, null, false);
        }

        private static Set<String> cleanIds(Set<String> raw) {
            Set<String> out = new LinkedHashSet<>();
            if (raw != null) raw.stream()
                    .filter(id -> id != null && !id.isBlank())
                    .forEach(out::add);
            return Collections.unmodifiableSet(out);
        }

        public boolean any() {
            // True when anything at all would be written on save, including a playlist toggle
            // whose playlist is not listed.
            return !set.isEmpty() || !clear.isEmpty() || artworkId != null || clearArtwork
                    || !playlistsAdd.isEmpty() || !playlistsRemove.isEmpty();
        }
    }

    /**
     * One row of the editor's playlist tree: a folder line, or a playlist
     * line with its membership state.
     * <ul>
     *   <li>{@code state}: how many selected tracks belong ({@code all} /
     *       {@code some} / {@code none}); {@code badge}: "have/total" when more
     *       than one track is selected, "" otherwise.</li>
     *   <li>{@code checked}: the rendered checkbox — "true" / "false" /
     *       "mixed"; a pending add forces "true", a pending remove "false".</li>
     *   <li>{@code change}: the pending direction ("add"/"remove"/"").</li>
     *   <li>{@code open}: the folder renders expanded.</li>
     * </ul>
     */
    public record PlaylistRowView(String id, String name, int depth, boolean folder,
                                  String folderPath, int have, int total,
                                  String state, String badge, String checked, String change,
                                  boolean open) {}

    /**
     * The playlists panel. {@code pendingAdd}/{@code pendingRemove} count the
     * pending toggles on playlists listed for this selection.
     */
    public record PlaylistsView(List<PlaylistRowView> rows, int editableCount,
                                int pendingAdd, int pendingRemove) {}

    /** One tree line from a membership read + the pending toggle. */
    public static PlaylistRowView rowView(TrackEditorPlaylists.Row row, Pending pending) {
        String state = row.state().name().toLowerCase(Locale.ROOT);
        if (row.folder()) {
            return new PlaylistRowView(row.id(), row.name(), row.depth(), true,
                    row.folderPath(), 0, 0, state, "", "", "", false);
        }
        // An id in both the add and remove sets reads as "add", because add is checked first.
        String change = pending.playlistsAdd().contains(row.id()) ? "add"
                : pending.playlistsRemove().contains(row.id()) ? "remove" : "";
        // A pending toggle wins over the library state; only an untouched row shows the three-way
        // all/some/none checkbox.
        String checked = switch (change) {
            case "add" -> "true";
            case "remove" -> "false";
            default -> switch (row.state()) {
                case ALL -> "true";
                case SOME -> "mixed";
                case NONE -> "false";
            };
        };
        // With a single selected track the have/total fraction would only ever be 0/1 or 1/1, so
        // no badge is shown.
        String badge = row.total() > 1 ? row.have() + "/" + row.total() : "";
        return new PlaylistRowView(row.id(), row.name(), row.depth(), false,
                row.folderPath(), row.have(), row.total(), state, badge, checked, change, false);
    }

    /**
     * Opens every folder on the ancestor path of a checked or mixed playlist;
     * other folders stay collapsed. Rows are expected in tree order, with
     * depths.
     */
    static List<PlaylistRowView> withOpenAncestors(List<PlaylistRowView> rows) {
        boolean[] open = new boolean[rows.size()];
        java.util.List<Integer> ancestors = new java.util.ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            PlaylistRowView row = rows.get(i);
            // The stack holds only folder rows; pop every entry at the same depth or deeper than
            // this row, so what remains is exactly this row's ancestor chain. Rows out of tree
            // order would open the wrong folders.
            while (!ancestors.isEmpty() && rows.get(ancestors.getLast()).depth() >= row.depth()) {
                ancestors.removeLast();
            }
            if (row.folder()) {
                ancestors.add(i);
            } else if (!"false".equals(row.checked())) {
                // mixed counts too: at least one selected track is in it
                ancestors.forEach(a -> open[a] = true);
            }
        }
        java.util.List<PlaylistRowView> out = new java.util.ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            PlaylistRowView r = rows.get(i);
            // Records are immutable, so an opened folder is rebuilt with open = true; every other
            // row is passed through unchanged.
            out.add(r.folder() && open[i]
                    ? new PlaylistRowView(r.id(), r.name(), r.depth(), true, r.folderPath(),
                            r.have(), r.total(), r.state(), r.badge(), r.checked(), r.change(), true)
                    : r);
        }
        return java.util.List.copyOf(out);
    }

    private static PlaylistsView playlistsView(TrackEditorState state, Pending pend) {
        List<PlaylistRowView> rows = new ArrayList<>();
        Set<String> present = new LinkedHashSet<>();
        for (TrackEditorPlaylists.Row r : state.playlists()) {
            rows.add(rowView(r, pend));
            if (!r.folder()) present.add(r.id());
        }
        // Only toggles on playlists listed for this selection are counted.
        int add = (int) pend.playlistsAdd().stream().filter(present::contains).count();
        int remove = (int) pend.playlistsRemove().stream().filter(present::contains).count();
        return new PlaylistsView(withOpenAncestors(rows), present.size(), add, remove);
    }

    /** Facts shown for a single track. */
    public record SingleFacts(
            String bpmText,
            String keyName,
            String durationText,
            String formatText,
            String bitrateText,
            AudioQuality quality,
            String qualityTitle,
            boolean playable,
            long durationMs) {
        /** The player's initial text: zero elapsed over the track length. */
        public String playerText() { return elapsedText() + " / " + totalText(); }
        public String elapsedText() { return TrackCuesView.clock(Duration.ZERO); }
        public String totalText() { return TrackCuesView.clock(Duration.ofMillis(durationMs)); }
    }

    /** Multi-track facts: total duration + the low-quality count. */
    public record MultiFacts(String totalDurationText, String lowQualityText) {}

    /**
     * One row of a multi-value popover: the value, its label, its count, and
     * whether it is the empty value.
     */
    public record ValueItem(String value, String text, String countText, boolean empty) {}

    /**
     * Cover-art section state.
     * <ul>
     *   <li>{@code status} — UNCHANGED/MODIFIED/CLEARED, as for fields.</li>
     *   <li>{@code mixed} — the selection's covers differ; {@code stack}
     *       then holds the cover pile.</li>
     *   <li>{@code hasCover} — there is a common cover, shown from the track
     *       {@code imageTrackId}.</li>
     *   <li>{@code artworkId}/{@code previewUrl} — the staged replacement
     *       (null after an artwork error).</li>
     *   <li>{@code conflict} — a cover changed on disk since the editor
     *       loaded.</li>
     *   <li>{@code score} — the cover's score hint, if any.</li>
     * </ul>
     */
    public record CoverView(String status, boolean mixed, boolean hasCover,
                            String imageTrackId, List<String> stack, String artworkId,
                            String previewUrl, String expectedJson, String errorText,
                            boolean conflict, ScoreHintView score) {
        public static final CoverView NONE =
                new CoverView("UNCHANGED", false, false, null, List.of(), null, null, "[]", null, false, null);
    }

    /**
     * One editor field on screen. {@code comboSource}: the suggestion
     * endpoint (genre only). {@code full}: the field takes the full width
     * (Title and Comment). {@code control}:
     * text|textarea|genre|year|bpm|key|rating. {@code items}: the popover
     * rows of a mixed field. {@code placeholder}: the "multiple" hint of a
     * mixed field, or the cleared hint.
     *
     * <p>{@code status} MODIFIED|CLEARED|UNCHANGED, with {@code statusText}
     * when modified or cleared. {@code expectedJson}: the value displayed per
     * selected track, aligned with {@code ids}. {@code clearable}: every
     * field but Title. {@code score}: the field's score hint, if any.
     */
    public record FieldView(
            String code,
            String slug,
            String label,
            String control,
            boolean full,
            String comboSource,
            String comboItemsJson,
            boolean mixed,
            String orig,
            String value,
            String status,
            String statusText,
            String expectedJson,
            int distinct,
            String pillText,
            String popoverLabel,
            List<ValueItem> items,
            int hiddenOthers,
            String moreText,
            String placeholder,
            String errorText,
            boolean conflict,
            String valuesHeader,
            String valuesHint,
            boolean clearable,
            ScoreHintView score) {}

    /**
     * Tab badge counts: {@code infos} = UNCHANGED fields with a score hint,
     * {@code cover} = 1 when the unchanged cover has a score hint,
     * {@code file} = the number of file hints.
     */
    public record TabBadges(int infos, int cover, int file) {}

    /** One flag shown with the file facts (single mode). */
    public record FileFlag(String text, String tooltip, String kind) {}

    /** A score hint: kind ("fix" or "missing"), text and tooltip. */
    public record ScoreHintView(String kind, String text, String tooltip) {}

    /** Build without artwork error, artwork conflicts or score hints. */
    public static TrackEditorView build(
            TrackEditorState state,
            DisplayFormats formats,
            Pending pending,
            Map<MetadataField, TrackEditorService.FieldError> errors,
            List<TrackPatchResult.Conflict> conflicts,
            Map<MetadataField, Map<String, String>> postedExpected,
            String errorMessage) {

        return build(state, formats, pending, errors, conflicts, postedExpected, errorMessage,
                null, List.of(), Map.of(), Map.of());
    }

    /**
     * Build with the artwork error (shown as the cover section's error) and
     * the artwork conflicts (marking the cover section); no score hints.
     */
    public static TrackEditorView build(
            TrackEditorState state,
            DisplayFormats formats,
            Pending pending,
            Map<MetadataField, TrackEditorService.FieldError> errors,
            List<TrackPatchResult.Conflict> conflicts,
            Map<MetadataField, Map<String, String>> postedExpected,
            String errorMessage,
            TrackEditorService.FieldError artworkError,
            List<TrackPatchResult.ArtworkConflict> artworkConflicts,
            Map<String, String> postedExpectedArtwork) {

        return build(state, formats, pending, errors, conflicts, postedExpected, errorMessage,
                artworkError, artworkConflicts, postedExpectedArtwork, Map.of());
    }

    /** The complete variant — score hints per track (empty = none). */
    public static TrackEditorView build(
            TrackEditorState state,
            DisplayFormats formats,
            Pending pending,
            Map<MetadataField, TrackEditorService.FieldError> errors,
            List<TrackPatchResult.Conflict> conflicts,
            Map<MetadataField, Map<String, String>> postedExpected,
            String errorMessage,
            TrackEditorService.FieldError artworkError,
            List<TrackPatchResult.ArtworkConflict> artworkConflicts,
            Map<String, String> postedExpectedArtwork,
            Map<String, TrackScoreHints> scoreHints) {

        // Null arguments are normalised here so that the rest of the build can iterate and look up
        // without null checks.
        artworkConflicts = artworkConflicts == null ? List.of() : artworkConflicts;
        pending = pending == null ? Pending.NONE : pending;
        errors = errors == null ? Map.of() : errors;
        conflicts = conflicts == null ? List.of() : conflicts;
        postedExpected = postedExpected == null ? Map.of() : postedExpected;
        List<Track> tracks = state.tracks();
        int total = tracks.size();
        boolean multi = total > 1;
        List<String> ids = state.ids();
        String idsCsv = String.join(",", ids);

        Set<MetadataField> conflictFields = new LinkedHashSet<>();
        for (TrackPatchResult.Conflict c : conflicts) conflictFields.add(c.field());

        EditorScoreHints hints = EditorScoreHints.of(
                tracks, scoreHints == null ? Map.of() : scoreHints);
        List<FieldView> fields = new java.util.ArrayList<>();
        for (MetadataField f : TrackEditorFields.EDITABLE_FIELDS) {
            fields.add(fieldView(
                    f,
                    state.fields().get(f),
                    ids,
                    total,
                    pending,
                    errors.get(f),
                    conflictFields.contains(f),
                    postedExpected.get(f),
                    scoreView(hints.forField(f))));
        }

        // first stays null only when no tracks were found; the single branch then shows empty
        // title and artist.
        Track first = tracks.isEmpty() ? null : tracks.get(0);
        String title;
        String subtitle;
        if (multi) {
            title = Messages.t("track_editor.heading_many", total);
            subtitle = String.join(" · ", state.distinctTitles());
        } else {
            title = first != null && first.title() != null ? first.title() : "";
            subtitle = first != null && first.artist() != null && first.artist().name() != null
                    ? first.artist().name() : "";
        }
        // Header image: the first track that has artwork.
        String cover = null;
        for (Track t : tracks) {
            if (t.artworkPath() != null) {
                cover = t.id();
                break;
            }
        }

        boolean showCues = LibraryViewSupport.showCues(WebLayoutInfo.libraryCapabilities());

        List<String> conflictLines = conflictLines(conflicts, artworkConflicts, tracks);
        List<String> encodedIds = new java.util.ArrayList<>();
        // Ids are encoded one by one and joined with a raw comma, so a comma inside an id cannot
        // split it.
        for (String id : ids) encodedIds.add(java.net.URLEncoder.encode(id, java.nio.charset.StandardCharsets.UTF_8));
        // Ids that were selected but not found are reported separately and do not count in total.
        int missing = state.missingIds().size();
        return new TrackEditorView(
                false, multi, total, ids, idsCsv, json(ids),
                multi ? titles(total) : "",
                title, subtitle, cover,
                multi ? coverStack(tracks) : List.of(),
                multi ? null : (first != null ? singleFacts(first, formats) : null),
                multi ? multiFacts(state) : null,
                List.copyOf(fields),
                missing,
                missing == 0 ? null
                        : Messages.t(missing == 1 ? "track_editor.missing_one" : "track_editor.missing_other", missing),
                errorMessage,
                !errors.isEmpty() || artworkError != null, conflictLines,
                !conflicts.isEmpty() || !artworkConflicts.isEmpty(),
                pending.any(),
                multi ? Messages.t("track_editor.footer.save_many", total) : Messages.t("action.save"),
                "/tracks/editor?part=body&ids=" + String.join(",", encodedIds),
                coverView(state, pending, artworkError, !artworkConflicts.isEmpty(), postedExpectedArtwork,
                        scoreView(hints.forCover())),
                playlistsView(state, pending),
                TrackFileView.of(state.file(), formats, showCues),
                TrackCuesView.of(state.cues(), showCues),
                tabBadges(fields, hints, coverStatus(state, pending, artworkError)),
                multi ? java.util.List.of()
                      : hints.fileFlags(EditorScoreHints.renameReachable(SettingsHolder.get())));
    }

    /** Cover status exactly as {@link #coverView} resolves it. */
    private static String coverStatus(TrackEditorState state, Pending pending,
                                      TrackEditorService.FieldError artworkError) {
        // Must stay identical to the staged test in coverView, or the cover tab badge would
        // disagree with the cover section's status.
        boolean modified = artworkError == null && pending.artworkId() != null
                && UUID.matcher(pending.artworkId()).matches();
        // A valid staged cover takes precedence over clearArtwork when both are set.
        return modified ? "MODIFIED" : pending.clearArtwork() ? "CLEARED" : "UNCHANGED";
    }

    private static TabBadges tabBadges(List<FieldView> fields, EditorScoreHints hints, String coverStatus) {
        int infos = 0;
        for (FieldView f : fields) {
            if (f.score() != null && "UNCHANGED".equals(f.status())) infos++;
        }
        int cover = hints.forCover().isPresent() && "UNCHANGED".equals(coverStatus) ? 1 : 0;
        return new TabBadges(infos, cover, hints.fileCount());
    }

    /** The view of a score hint; null when there is none. */
    private static ScoreHintView scoreView(Optional<EditorScoreHints.FieldHint> hint) {
        if (hint.isEmpty()) return null;
        EditorScoreHints.FieldHint h = hint.get();
        return new ScoreHintView(h.missing() ? "missing" : "fix",
                Messages.t(h.missing() ? "track_editor.status.missing" : "track_editor.status.fix"),
                h.tooltip());
    }

    /**
     * Cover section: the common image when the selection agrees, the
     * staged replacement when one was chosen, the clear mark otherwise.
     */
    private static CoverView coverView(TrackEditorState state, Pending pending,
                                       TrackEditorService.FieldError artworkError, boolean conflict,
                                       Map<String, String> postedExpectedArtwork, ScoreHintView score) {
        CoverAggregate agg = state.cover();
        // Baselines per selected track: the library paths, overridden by the
        // posted values when present.
        java.util.List<String> paths = new java.util.ArrayList<>(agg.paths());
        List<String> ids = state.ids();
        if (postedExpectedArtwork != null) {
            // Bounded by both lists, so a posted map with extra ids, or a paths list shorter than
            // ids, cannot index out of range; ids without a posted value keep the library path.
            for (int i = 0; i < ids.size() && i < paths.size(); i++) {
                String posted = postedExpectedArtwork.get(ids.get(i));
                if (posted != null) paths.set(i, posted);
            }
        }
        boolean hasCover = !agg.mixed() && agg.common() != null && !agg.common().isEmpty();
        // Nothing is staged after an artwork error or when the id is not a UUID.
        String staged = artworkError == null && pending.artworkId() != null
                && UUID.matcher(pending.artworkId()).matches() ? pending.artworkId() : null;
        String status = staged != null ? "MODIFIED" : pending.clearArtwork() ? "CLEARED" : "UNCHANGED";
        return new CoverView(status, agg.mixed(),
                hasCover, agg.mixed() ? null : agg.firstCoverTrackId(),
                agg.mixed() ? coverStack(state.tracks()) : List.of(),
                staged, staged == null ? null : "/tracks/editor/artwork/" + staged,
                json(paths),
                artworkError == null ? null : Messages.t(artworkError.messageKey(), artworkError.args().toArray()),
                conflict, score);
    }

    /** Plain build: nothing pending, no errors, no conflicts. */
    public static TrackEditorView build(TrackEditorState state, DisplayFormats formats) {
        return build(state, formats, Pending.NONE, Map.of(), List.of(), Map.of(), null);
    }

    /** The empty state: no tracks selected. */
    public static TrackEditorView none() {
        return new TrackEditorView(true, false, 0, List.of(), "", "[]", "", "", "", null,
                List.of(), null, null, List.of(), 0, null, null,
                false, List.of(), false, false, Messages.t("action.save"), "", CoverView.NONE,
                new PlaylistsView(List.of(), 0, 0, 0), TrackFileView.none(),
                new TrackCuesView(false, List.of(), List.of()), new TabBadges(0, 0, 0), List.of());
    }

    /**
     * One field on screen. A field whose values differ across the selection
     * gets the mixed treatment (multiple placeholder, values pill, popover
     * rows); otherwise it shows the aggregate's common value.
     */
    private static FieldView fieldView(MetadataField f, FieldAggregate agg, List<String> ids,
                                       int total, Pending pending,
                                       TrackEditorService.FieldError error, boolean conflict,
                                       Map<String, String> postedExpected, ScoreHintView score) {
        String slug = f.name().toLowerCase(Locale.ROOT);
        String label = Messages.t("common." + slug);
        // With one track a field is never mixed, even if the aggregate says otherwise, so the
        // single form always shows a plain value.
        boolean mixed = total > 1 && agg.mixed();
        String orig = mixed ? "" : nullToEmpty(agg.common());
        boolean set = pending.set().containsKey(f);
        // A field both set and cleared counts as MODIFIED; the set value wins.
        boolean cleared = !set && pending.clear().contains(f);
        String status = set ? "MODIFIED" : cleared ? "CLEARED" : "UNCHANGED";
        String value = set ? nullToEmpty(pending.set().get(f)) : (cleared ? "" : orig);
        String statusText = set ? Messages.t("track_editor.status.modified")
                : cleared ? Messages.t("track_editor.status.cleared") : "";
        // Expected baseline per selected track: the aggregate's values,
        // overridden by the posted ones when present.
        List<String> expected = new java.util.ArrayList<>(agg.expected());
        if (postedExpected != null)
            for (int i = 0; i < ids.size() && i < expected.size(); i++) {
                String posted = postedExpected.get(ids.get(i));
                if (posted != null) expected.set(i, posted);
            }
        // Counts the listed values plus those left out of the popover, so the pill reports every
        // distinct value, e.g. 5 listed + 3 hidden gives "8 values".
        int distinct = agg.counts().size() + agg.hiddenOthers();
        // Popover rows of a mixed field, one per counted value.
        List<ValueItem> items = new java.util.ArrayList<>();
        if (mixed) {
            for (ValueCount vc : agg.counts()) {
                boolean empty = vc.value().isEmpty();
                // An empty title is not listed.
                if (empty && f == MetadataField.TITLE) continue;
                String text = empty ? Messages.t("track_editor.values.empty")
                        : f == MetadataField.RATING
                        ? "★".repeat(Integer.parseInt(vc.value())) : vc.value();
                items.add(new ValueItem(vc.value(), text, titles(vc.count()), empty));
            }
        }
        // A mixed field shows the "multiple" placeholder; a cleared field
        // shows the cleared hint instead.
        String placeholder = mixed ? Messages.t("track_editor.field.multiple") : "";
        // The cleared hint replaces the "multiple" placeholder, because a cleared mixed field no
        // longer has differing values to show.
        if (cleared)
            placeholder = total == 1
                    ? Messages.t("track_editor.field.cleared_hint_one")
                    : Messages.t("track_editor.field.cleared_hint_many", total);
        String control = switch (f) {
            case GENRE -> "genre";
            case YEAR -> "year";
            case BPM -> "bpm";
            case KEY -> "key";
            case COMMENT -> "textarea";
            case RATING -> "rating";
            default -> "text";
        };
        return new FieldView(
                f.name(),
                slug,
                label,
                control,
                f == MetadataField.TITLE || f == MetadataField.COMMENT,
                f == MetadataField.GENRE ? "/metadata/genres" : null,
                null,
                mixed,
                orig,
                value,
                status,
                statusText,
                json(expected),
                distinct,
                mixed ? Messages.t("track_editor.field.values_pill", distinct) : "",
                Messages.t("track_editor.values.title", label),
                List.copyOf(items),
                agg.hiddenOthers(),
                agg.hiddenOthers() > 0 ? Messages.t("track_editor.values.more", agg.hiddenOthers()) : null,
                placeholder,
                error == null ? null : Messages.t(error.messageKey(), error.args().toArray()),
                conflict,
                mixed ? Messages.t("track_editor.values.header", label) : "",
                mixed ? Messages.t("track_editor.values.hint", total) : "",
                f != MetadataField.TITLE,
                score);
    }

    /** Bpm keeps one decimal only when the tag has one (78.0 → 78). */
    private static SingleFacts singleFacts(Track t, DisplayFormats formats) {
        double bpm = t.bpm();
        String bpmText = "";
        if (bpm > 0) {
            // Rounds to tenths first, so 78.0 and 78.04 print as 78 while 78.5 prints one decimal;
            // this avoids showing float noise such as 77.9999.
            boolean fractional = Math.rint(bpm * 10) % 10 != 0;
            bpmText = formats.number(bpm, fractional ? 1 : 0);
        }
        int kbps = t.bitRate();
        AudioQuality quality = AudioQuality.of(t);
        return new SingleFacts(
                bpmText,
                t.key() != null ? t.key().name() : null,
                t.length() != null ? DurationFormat.format(t.length()) : "",
                extension(t.filePath()),
                kbps > 0 ? Messages.t("common.bitrate_kbps", kbps) : "—",
                quality,
                AudioQualityView.tooltip(quality, kbps > 0 ? kbps : null),
                BrowserPlaybackAudio.isPlayable(t.filePath()),
                t.length() != null ? t.length().toMillis() : 0L);
    }

    /**
     * The cover pile shown when the selection's covers differ: one slot per
     * distinct cover, first-seen order, capped at 3; a covered slot carries
     * its track id, an uncovered one the empty string. Padded with empty
     * slots up to three (or the track count).
     */
    private static java.util.List<String> coverStack(List<Track> tracks) {
        java.util.List<String> stack = new java.util.ArrayList<>();
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (Track t : tracks) {
            // Capped at three slots; the tracks after that are not inspected.
            if (stack.size() == 3) break;
            // Tracks without artwork share the "" key, so all uncovered tracks together take at
            // most one empty slot.
            String key = t.artworkPath() == null ? "" : t.artworkPath().toString();
            if (seen.add(key)) stack.add(key.isEmpty() ? "" : t.id());
        }
        while (stack.size() < Math.min(3, tracks.size())) stack.add("");
        return java.util.List.copyOf(stack);
    }

    private static MultiFacts multiFacts(TrackEditorState state) {
        int low = state.lowQualityCount();
        return new MultiFacts(
                state.totalDurationMs() > 0
                        ? DurationFormat.formatMs(state.totalDurationMs()) : "",
                low == 0 ? null : Messages.t(
                        low == 1 ? "track_editor.fact.low_quality_one" : "track_editor.fact.low_quality_other",
                        low));
    }

    /** Cap the conflict list at 10 lines + an overflow line. */
    private static final int MAX_CONFLICT_LINES = 10;

    /**
     * One line per conflict, field conflicts first, then cover conflicts; an
     * empty value reads as the popover's empty-value label.
     */
    private static List<String> conflictLines(List<TrackPatchResult.Conflict> conflicts,
                                              List<TrackPatchResult.ArtworkConflict> artworkConflicts,
                                              List<fr.zalritia.diggo.lib.model.Track> tracks) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        String emptyText = Messages.t("track_editor.values.empty");
        for (TrackPatchResult.Conflict c : conflicts) {
            // Field conflicts fill the first lines; cover conflicts only get the room that is
            // left.
            if (lines.size() == MAX_CONFLICT_LINES) break;
            lines.add(Messages.t("track_editor.conflict.item",
                    Messages.t("common." + c.field().name().toLowerCase(Locale.ROOT)),
                    trackLabel(c.trackId(), tracks), shown(c.expected(), emptyText), shown(c.actual(), emptyText)));
        }
        for (TrackPatchResult.ArtworkConflict c : artworkConflicts) {
            if (lines.size() == MAX_CONFLICT_LINES) break;
            lines.add(Messages.t("track_editor.conflict.artwork_item", trackLabel(c.trackId(), tracks)));
        }
        // The overflow line counts every conflict beyond ten, of both kinds, e.g. 12 field + 3
        // cover conflicts gives ten lines plus "5 more".
        int total = conflicts.size() + artworkConflicts.size();
        if (total > MAX_CONFLICT_LINES)
            lines.add(Messages.t("track_editor.values.more", total - MAX_CONFLICT_LINES));
        return List.copyOf(lines);
    }

    private static final Pattern UUID = Pattern.compile(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");

    private static String trackLabel(String trackId, List<fr.zalritia.diggo.lib.model.Track> tracks) {
        for (fr.zalritia.diggo.lib.model.Track t : tracks)
            if (t.id().equals(trackId))
                return t.title() != null && !t.title().isBlank() ? t.title() : t.id();
        return trackId;
    }

    private static String shown(String v, String emptyText) {
        return v == null || v.isEmpty() ? emptyText : v;
    }

    /** Uppercase extension of the audio file. */
    private static String extension(Path path) {
        if (path == null || path.getFileName() == null) return "";
        String name = path.getFileName().toString();
        int dot = name.lastIndexOf('.');
        // A name with no dot or a trailing dot yields ""; "a.b.mp3" yields "MP3".
        return dot < 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    private static final JsonMapper JSON = JsonMapper.builder().build();

    private static String titles(int n) {
        return Messages.t(n == 1 ? "track_editor.n_titles_one" : "track_editor.n_titles_other", n);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    private static String json(Object o) {
        try {
            return JSON.writeValueAsString(o);
        } catch (JacksonException e) {
            // Serialising strings and lists of strings is not expected to fail, so a failure is
            // rethrown unchecked instead of being declared by every caller.
            throw new IllegalStateException(e);
        }
    }
}
