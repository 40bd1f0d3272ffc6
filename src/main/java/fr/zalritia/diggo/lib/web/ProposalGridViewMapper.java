package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.TrackFieldDisplay;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.proposal.ProposalSource;
import fr.zalritia.diggo.lib.proposal.TrackProposal;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Maps a track's {@link TrackProposal}s onto the {@link ProposalGrid} the deep-search
 * spreadsheet renders: one {@link ProposalGridRow} per proposal.
 *
 * <p>Every cell is classified against the track's library value
 * (empty / add / same / replace — see {@link ProposalGridCell}). Each row also carries
 * its raw duration and its {@link DurationMatch} against the track's length.
 */
public final class ProposalGridViewMapper {

    /** The music fields the grid has columns for, in column order. */
    public static final List<String> GRID_FIELDS =
            List.of("title", "artist", "genre", "year", "album", "label");

    /** Duration-match tolerance in millis: within it, a source counts as the same version. */
    public static final long SAME_VERSION_TOLERANCE_MS = 3_000L;

    /**
     * Static helpers only; never instantiated.
     */
    private ProposalGridViewMapper() {
    }

    /**
     * Builds the grid from a track's proposals, in the order given.
     *
     * <p>{@code hiddenSourceIds} are echoed, sorted, into {@link ProposalGrid#hiddenSourceIds()}
     * and set each row's {@link ProposalGridRow#hidden()} flag.
     *
     * @param track           the library track the proposals enrich
     * @param proposals       the proposals to classify, one row each
     * @param takes           the persisted per-field take values, index-aligned with
     *                        {@code proposals}; may be {@code null}, shorter, or hold
     *                        {@code null} entries (no persisted take)
     * @param hiddenSourceIds the source ids the user has removed from the view —
     *                        {@code null} for none
     */
    public static ProposalGrid toGrid(Track track,
                                      List<TrackProposal> proposals,
                                      List<Map<String, String>> takes,
                                      Set<String> hiddenSourceIds) {
        // A null hidden set means nothing is hidden.
        Set<String> hidden = hiddenSourceIds == null ? Set.of() : hiddenSourceIds;
        // A zero or negative length counts as unknown, and every row's duration match is then
        // UNKNOWN.
        Long libraryMs = track.length() != null && track.length().toMillis() > 0
                ? Long.valueOf(track.length().toMillis()) : null;
        List<ProposalGridRow> rows = new ArrayList<>();
        // The rank is the index in the given list; the list is not re-sorted here.
        for (int i = 0; i < proposals.size(); i++) {
            TrackProposal proposal = proposals.get(i);
            Map<String, ProposalGridCell> cells = new LinkedHashMap<>();
            for (String field : GRID_FIELDS) {
                cells.put(field, cell(TrackFieldDisplay.value(track, field), proposal.fields().get(field)));
            }
            // A missing, short or null takes entry gives an empty take map, never a failure.
            Map<String, String> take = takes != null && i < takes.size() && takes.get(i) != null
                    ? takes.get(i) : Map.of();
            ProposalSource src = proposal.source();
            // The local-file source is recognized by its icon class alone.
            boolean isLocal = "fa-solid fa-file-audio".equals(src.iconClass());
            // Reuses the source view's Spotify URI logic.
            String spotifyUri = new ProposalSourceView(src.name(), src.iconClass(), src.pageUrl(),
                    src.externalId(), src.id()).spotifyUri();
            rows.add(new ProposalGridRow(
                    i,
                    src.id(),
                    src.name(),
                    src.iconClass(),
                    src.pageUrl(),
                    TrackProposalViewMapper.resolveArtworkUrl(track, proposal, isLocal),
                    proposal.previewUrl(),
                    spotifyUri,
                    proposal.durationMs(),
                    durationMatch(libraryMs, proposal.durationMs()),
                    proposal.score(),
                    cells,
                    take,
                    hidden.contains(src.id())));
        }
        // Sorted so the output order does not depend on the set's iteration order.
        return new ProposalGrid(List.copyOf(rows), libraryMs, hidden.stream().sorted().toList());
    }

    private static ProposalGridCell cell(String library, String proposed) {
        // A blank proposal is EMPTY with an empty value, whatever the library holds.
        if (proposed == null || proposed.isBlank()) {
            return new ProposalGridCell("", GridCellKind.EMPTY);
        }
        String value = proposed.trim();
        GridCellKind kind;
        // A blank library value is ADD even if the proposal is the same text.
        if (library == null || library.isBlank()) {
            kind = GridCellKind.ADD;
        } else if (same(library, value)) {
            kind = GridCellKind.SAME;
        } else {
            kind = GridCellKind.REPLACE;
        }
        return new ProposalGridCell(value, kind);
    }

    /** Compares after NFC normalization, trimming and lowercasing. */
    private static boolean same(String a, String b) {
        return norm(a).equals(norm(b));
    }

    private static String norm(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFC).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * How a source's duration compares with the track's: the same version when within
     * {@link #SAME_VERSION_TOLERANCE_MS}, unknown when either duration is missing.
     */
    private static DurationMatch durationMatch(Long libraryMs, Long proposalMs) {
        // Rechecks the library value because the parameter can be passed directly.
        if (libraryMs == null || libraryMs <= 0 || proposalMs == null || proposalMs <= 0) {
            return DurationMatch.UNKNOWN;
        }
        // Inclusive: a 3,000 ms gap is still SAME_VERSION, 3,001 ms is OTHER.
        return Math.abs(libraryMs - proposalMs) <= SAME_VERSION_TOLERANCE_MS
                ? DurationMatch.SAME_VERSION : DurationMatch.OTHER;
    }
}
