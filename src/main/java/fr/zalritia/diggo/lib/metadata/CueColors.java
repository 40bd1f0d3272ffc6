package fr.zalritia.diggo.lib.metadata;

/**
 * Maps a cue's color (ARGB integer or Rekord Box 0–62 index) to the same
 * colored-square glyph set the cue grid uses, so the metadata preview renders
 * color consistently with the HotCue grid.
 */
public final class CueColors {

    private CueColors() {
    }

    /**
     * Resolve a cue color to a displayable glyph, preferring the {@code colorTableIndex}
     * (via {@link CuePalette}) and falling back to the raw {@code colorArgb}
     * when no index is available.
     *
     * @param colorArgb       ARGB color, or {@code null} when unknown/unmapped
     * @param colorTableIndex Rekord Box 0–62 color index, or {@code null} when colorless
     */
    public static String toEmoji(Integer colorArgb, Integer colorTableIndex) {
        // The index always wins when present, even if it is out of range (for example 0 or 99).
        // The result is then ⬜, and the ARGB value is not consulted.
        if (colorTableIndex != null) {
            return toEmojiFromIndex(colorTableIndex);
        }
        return toEmoji(colorArgb);
    }

    /**
     * Map a cue's Rekord Box color table index (0–62) to a colored-square glyph
     * via {@link CuePalette}.
     */
    public static String toEmojiFromIndex(Integer colorTableIndex) {
        int rgb = CuePalette.resolveRgb(null, colorTableIndex);
        // A resolved value of 0 means "no color", so ⬜ is returned. Pure black ARGB (0x000000)
        // also maps to ⬜ through this check.
        return rgb == 0 ? "⬜" : nearestEmoji(rgb);
    }

    /**
     * @param colorArgb ARGB color as encoded by Rekord Box; {@code null} when
     *                  the cue has no color (→ ⬜)
     */
    public static String toEmoji(Integer colorArgb) {
        // Only the low 24 bits of the ARGB value are kept, so the alpha is ignored.
        int rgb = CuePalette.resolveRgb(colorArgb, null);
        return rgb == 0 ? "⬜" : nearestEmoji(rgb);
    }

    private static String nearestEmoji(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        // Equal channels (black excluded earlier, whites and grays) have no hue, and the hue
        // formula would divide by zero.
        if (max == min) {
            return "⬜"; // gray
        }
        float h;
        float delta = max - min;
        if (max == r) {
            // Example for r=255, g=0, b=128: delta=255, (0-128)/255 ≈ -0.50, plus 6 gives 5.50,
            // times 60 gives 330°, which is purple.
            h = ((g - b) / delta) % 6;
            if (h < 0) {
                h += 6;
            }
        } else if (max == g) {
            h = (b - r) / delta + 2;
        } else {
            h = (r - g) / delta + 4;
        }
        h *= 60;
        // Red wraps around 0°, so it covers both [340, 360) and [0, 10).
        if (h < 10 || h >= 340) {
            return "🟥"; // red
        }
        if (h < 38) {
            return "🟧"; // orange
        }
        if (h < 75) {
            return "🟨"; // yellow
        }
        if (h < 165) {
            return "🟩"; // green
        }
        if (h < 255) {
            return "🟦"; // blue
        }
        return "🟪"; // purple
    }
}
