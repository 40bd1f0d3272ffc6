package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * The whole deep-search grid — one {@link ProposalGridRow} per source, against the
 * {@link ProposalGridViewMapper#GRID_FIELDS} columns.
 *
 * <p>Besides the rows it carries the track's own {@link #libraryDurationMs()} and the
 * sorted {@link #hiddenSourceIds()} the user has filtered out.
 */
public record ProposalGrid(List<ProposalGridRow> rows, Long libraryDurationMs, List<String> hiddenSourceIds) {
}
