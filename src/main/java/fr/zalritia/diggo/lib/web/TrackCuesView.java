package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Cue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import static fr.zalritia.diggo.lib.web.Messages.t;

/**
 * View-model for the track editor's CUES section. Pure mapping from
 * {@link Cue} rows (hot cues / loops) to what the template
 * renders: the 8-slot pill bar (deduplicated so only the
 * first cue per slot shows), the
 * positioned markers overlaid on the mini waterfall, and the table rows.
 *
 * <p>Percent positions are pre-rendered with a locale-stable format
 * ({@code String.format(Locale.ROOT, ...)}) so the markup never carries a
 * locale-dependent decimal separator.</p>
 */
public record TrackCuesView(
        boolean showCues,
        List<PillView> pills,
        List<RowView> rows
) {

    /** Hot-cue bank size (A..H). */
    private static final int SLOTS = 8;

    /** 8-slot pill-bar entry: a colored swatch, the slot letter, and the
     *  native tooltip text. Only the first cue per slot is pinned. */
    public record PillView(String slot, boolean loop, String color,
                           long positionMs, String tooltip, Long loopEndMs) {
    }

    public record MarkerView(String leftPercent, String widthPercent, String color,
                             long positionMs, Long loopEndMs, String endLeftPercent) {
    }

    /** One pill-bar slot: its letter and its pill, or no pill when the slot is unused. */
    public record SlotView(String letter, PillView pill) {
        public boolean empty() {
            return pill == null;
        }
    }

    /** One table row: hex color for the Color chip, the "3:02.500" display
     *  style, the raw millisecond instant for the Position input, and the
     *  per-row loop end (display + field) when the cue is a loop. */
    public record RowView(String label, String color, String positionText,
                          long positionMs, Long loopEndMs, String loopEndText,
                          String comment, boolean loop) {
    }

    /** Map cues to view rows (position order) and the first-cue-per-slot pills.
     *  {@code showCues} false or empty input
     *  renders the "no cues" empty state. */
    public static TrackCuesView of(List<Cue> cues, boolean showCues) {
        if (!showCues || cues == null || cues.isEmpty()) {
            return new TrackCuesView(showCues, List.of(), List.of());
        }

        // Sorted by position so rows and the first-cue-per-slot choice both follow track order.
        List<Cue> sorted = cues.stream()
                .sorted(java.util.Comparator.comparing(Cue::position))
                .toList();

        // Pills: canonical first cue per slot.
        Cue[] firstInSlot = new Cue[SLOTS];
        for (Cue c : sorted) {
            if (!c.isHotCue()) continue;
            int slot = c.hotCueSlot();
            // Slots outside 1..8 get no pill but still appear as rows.
            if (slot >= 1 && slot <= SLOTS && firstInSlot[slot - 1] == null) {
                firstInSlot[slot - 1] = c;
            }
        }
        List<PillView> pills = new ArrayList<>();
        for (int i = 0; i < SLOTS; i++) {
            Cue c = firstInSlot[i];
            if (c != null) {
                pills.add(new PillView(slotLetter(i + 1), c.isLoop(),
                        CueDataJson.cueHexColor(c), c.position().toMillis(),
                        pillTooltip(i + 1, c),
                        c.isLoop() ? c.loopEnd().toMillis() : null));
            }
        }

        List<RowView> rows = new ArrayList<>();
        for (Cue c : sorted) {
            rows.add(new RowView(rowLabel(c), CueDataJson.cueHexColor(c),
                    precise(c.position()), c.position().toMillis(),
                    c.isLoop() ? c.loopEnd().toMillis() : null,
                    c.isLoop() ? precise(c.loopEnd()) : null,
                    c.comment() == null ? "" : c.comment(), c.isLoop()));
        }
        // showCues is known true here; the early return handles the false case.
        return new TrackCuesView(true, List.copyOf(pills), List.copyOf(rows));
    }

    /** Markers scaled to {@code durationMs} for the waterfall overlay.
     *  Cues past the end are dropped;
     *  loops are clipped to the track end. No duration / no cues → none. */
    public List<MarkerView> markers(long durationMs) {
        if (durationMs <= 0) return List.of();
        List<MarkerView> markers = new ArrayList<>();
        for (RowView row : rows) {
            // A cue exactly at durationMs is kept and lands at 100.00%.
            if (row.positionMs() > durationMs) continue;
            String left = percent(row.positionMs(), durationMs);
            String width = null;
            Long loopEnd = null;
            if (row.loop()) {
                // Loop end is clipped to the track end; a loop ending before its start gets width
                // 0.
                long end = Math.min(durationMs, row.loopEndMs());
                width = percent(Math.max(0L, end - row.positionMs()), durationMs);
                loopEnd = end;
            }
            String endLeft = loopEnd == null ? null : percent(loopEnd, durationMs);
            markers.add(new MarkerView(left, width, row.color(), row.positionMs(), loopEnd, endLeft));
        }
        return List.copyOf(markers);
    }

    /** The pill bar: 8 slots A..H, unused slots without a pill.
     *  Empty when the track has no hot-cue pills. */
    public List<SlotView> slots() {
        // Without any hot-cue pill the bar is hidden entirely instead of showing eight empty
        // slots.
        if (pills.isEmpty()) return List.of();
        List<SlotView> slots = new ArrayList<>();
        for (int i = 1; i <= SLOTS; i++) {
            String letter = slotLetter(i);
            PillView pill = pills.stream()
                    .filter(p -> p.slot().equals(letter))
                    .findFirst().orElse(null);
            slots.add(new SlotView(letter, pill));
        }
        return List.copyOf(slots);
    }

    public boolean hasCues() {
        return !rows.isEmpty();
    }

    /** "3:02" — the brief clock used in the pill-bar tooltip. */
    public static String clock(Duration d) {
        // Negative durations clamp to 0:00. Example: 182500 ms gives "3:02".
        long ms = Math.max(0, d.toMillis());
        long secs = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", secs / 60, secs % 60);
    }

    /** "3:02.500" — the millisecond display style. */
    public static String precise(Duration d) {
        long ms = Math.max(0, d.toMillis());
        // Minutes are not wrapped into hours: 3725000 ms gives "62:05.000".
        return String.format(Locale.ROOT, "%d:%02d.%03d",
                ms / 60_000, (ms / 1000) % 60, ms % 1000);
    }

    private static String slotLetter(int slot) {
        return String.valueOf((char) ('A' + slot - 1));
    }

    private static String percent(long ms, long durationMs) {
        // Callers ensure durationMs > 0. Example: 45000 of 180000 gives "25.00".
        return String.format(Locale.ROOT, "%.2f", ms * 100.0 / durationMs);
    }

    private static String pillTooltip(int slot, Cue c) {
        StringBuilder sb = new StringBuilder(t("track_editor.cues.hot_slot", slotLetter(slot)))
                .append(" · ").append(clock(c.position()));
        if (c.comment() != null && !c.comment().isBlank()) {
            sb.append(" · ").append(c.comment().strip());
        }
        return sb.toString();
    }

    private static String rowLabel(Cue c) {
        int slot = c.hotCueSlot();
        // A valid slot labels the row as a hot cue even when the cue is a loop.
        if (slot >= 1 && slot <= SLOTS) {
            return t("track_editor.cues.hot_slot", slotLetter(slot));
        }
        return t(c.isLoop() ? "track_editor.cues.loop" : "track_editor.cues.memory");
    }
}
