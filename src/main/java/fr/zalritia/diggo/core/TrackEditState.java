package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.metadata.MetadataDecision;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Editorial state for one open Track editor. A pure data type with no I/O.
 *
 * <p>Two concepts, deliberately distinct:</p>
 * <ul>
 *   <li>the <em>edited value</em> of a field equals the track's current value →
 *       no pending entry ("modified, then modified back" = no-op);</li>
 *   <li>the <em>pending change</em> of a field is either an {@code Edit} — an
 *       edited value differing from the current value — or a {@code Delete}.</li>
 * </ul>
 * Deleting the Title is forbidden.
 */
public class TrackEditState {

  private final Track track;
  /**
   * A LinkedHashMap keeps decisions in the order fields were first changed. Re-editing a field
   * keeps its slot, but removing and re-adding a field moves it to the end.
   */
  private final Map<MetadataField, PendingChange> pending = new LinkedHashMap<>();

  /**
   * The pending change recorded for one {@link MetadataField}.
   * An {@code Edit} keeps the display-format value alongside the value handed
   * to the writer.
   */
  public sealed interface PendingChange permits PendingChange.Edit, PendingChange.Delete {

    /**
     * A value that differs from the current value.
     *
     * @param displayValue   the value as typed
     * @param valueForWriter the value handed to the writer
     */
    public record Edit(String displayValue, String valueForWriter) implements PendingChange {
    }

    /** The field is marked for deletion. */
    public record Delete() implements PendingChange {
    }
  }

  public TrackEditState(Track track) {
    this.track = Objects.requireNonNull(track, "track must not be null");
  }

  /** @return the edited track */
  public Track track() {
    return track;
  }

  /** @return true when at least one field has a pending change */
  public boolean hasPending() {
    return !pending.isEmpty();
  }

  /** @return the number of fields with a pending change */
  public int pendingCount() {
    return pending.size();
  }

  /** @return the pending changes, in insertion order */
  public Map<MetadataField, PendingChange> pending() {
    return Collections.unmodifiableMap(pending);
  }

  /**
   * Applies the new value of a field. Records a {@link PendingChange.Edit}, unless
   * the value equals the current display value — then the field is unchanged and
   * any previous pending change is dismissed.
   *
   * @param field          the field whose value changed
   * @param displayValue   the value as typed
   * @param valueForWriter the value handed to the writer
   */
  public void applyEdit(MetadataField field, String displayValue, String valueForWriter) {
    // Only the display value is compared, so a different valueForWriter with an unchanged display
    // value still records nothing.
    if (Objects.equals(displayValue, field.displayValue(track))) {
      pending.remove(field);
    } else {
      // A new edit replaces a pending Delete for the same field.
      pending.put(field, new PendingChange.Edit(displayValue, valueForWriter));
    }
  }

  /**
   * Marks the field as deleted. Toggles: deleting a field already marked Delete
   * dismisses it. Refused for the Title.
   *
   * @throws IllegalArgumentException when the field is the Title
   */
  public void applyDelete(MetadataField field) {
    // TITLE is rejected before any state changes, so a refused call leaves pending untouched.
    if (field == MetadataField.TITLE) {
      throw new IllegalArgumentException("Title cannot be empty");
    }
    // A pending Edit is replaced by Delete, not toggled off.
    if (pending.get(field) instanceof PendingChange.Delete) {
      pending.remove(field);
    } else {
      pending.put(field, new PendingChange.Delete());
    }
  }

  /**
   * Converts the pending changes into one {@link MetadataDecision} per field
   * (CUSTOM for an edited value, DELETE for a removed one, insertion order).
   * Display-format values are kept on the decision.
   *
   * @return the decisions for the pending changes
   */
  public List<MetadataDecision> buildDecisions() {
    List<MetadataDecision> decisions = new ArrayList<>(pending.size());
    for (Map.Entry<MetadataField, PendingChange> entry : pending.entrySet()) {
      MetadataField field = entry.getKey();
      // The interface is sealed, so this switch covers both cases without a default, and a new
      // subtype would fail to compile here.
      switch (entry.getValue()) {
        case PendingChange.Edit edit -> decisions.add(new MetadataDecision(field,
                MetadataDecision.Resolution.CUSTOM, edit.valueForWriter(), edit.displayValue()));
        case PendingChange.Delete ignored -> decisions.add(new MetadataDecision(field, MetadataDecision.Resolution.DELETE));
      }
    }
    return decisions;
  }
}
