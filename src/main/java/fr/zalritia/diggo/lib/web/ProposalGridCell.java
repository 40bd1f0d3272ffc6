package fr.zalritia.diggo.lib.web;

/**
 * One cell of the {@link ProposalGrid} table.
 *
 * <p>{@code value} is the raw text (empty when the source brought nothing for the
 * column, never {@code null}); {@code kind} is the cell's delta against the track.
 */
public record ProposalGridCell(String value, GridCellKind kind) {

    /**
     * Null turns into "" so templates never have to test the value for null.
     */
    public ProposalGridCell {
        value = value == null ? "" : value;
    }
}
