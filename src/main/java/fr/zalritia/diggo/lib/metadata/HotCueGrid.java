package fr.zalritia.diggo.lib.metadata;

import fr.zalritia.diggo.lib.model.Cue;

import java.util.Arrays;
import java.util.List;

/**
 * Renders the 8 HotCue slots as a fixed-width row of exactly 8 colored glyphs
 * in slot order A→H, colored through {@link CuePalette}.
 * Empty slots are drawn as ⬜ so the row is always 8 cells wide and easy to compare.
 *
 * <p>Memory cues (non-HotCue) are ignored; only the A–H slots (1–8) are shown.</p>
 */
public final class HotCueGrid {

    private HotCueGrid() {
    }

    /**
     * @param cues the cues of one track
     * @return 8 glyphs, index 0 = HotCue A … index 7 = HotCue H; ⬜ for empty slots
     */
    public static List<String> slots(List<Cue> cues) {
        String[] slots = new String[8];
        Arrays.fill(slots, "⬜");
        for (Cue c : cues) {
            // Memory cues and slots outside 1..8 are skipped. A later cue for the same slot
            // overwrites an earlier one.
            if (!c.isHotCue()) {
                continue;
            }
            int slot = c.hotCueSlot();
            if (slot < 1 || slot > 8) {
                continue;
            }
            int rgb = CuePalette.resolveRgb(c.colorArgb(), c.colorTableIndex());
            // 0 is also returned for an invalid index and for black ARGB, so those cues get the
            // fallback colors.
            if (rgb == 0) {
                // No colorArgb and no colorTableIndex: fall back to a fixed color
                slots[slot - 1] = c.isLoop() ? "🟧" : "🟩"; // Loop = amber, Cue   = green
            } else {
                // Colors are resolved a second time through CueColors; the glyph follows the same
                // index-first rule as resolveRgb.
                slots[slot - 1] = CueColors.toEmoji(c.colorArgb(), c.colorTableIndex());
            }
        }
        return List.of(slots);
    }

    /** Same grid joined into a single string (8 glyphs concatenated, no separator). */
    public static String asString(List<Cue> cues) {
        return String.join("", slots(cues));
    }
}
