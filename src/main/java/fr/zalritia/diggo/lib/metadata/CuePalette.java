/*
 * Turns a cue's color into a 24-bit RGB value for the glyph helpers, which treat 0 as "no color".
 * A 63-slot table is filled once by the static initializer; slot 0 is never assigned, so it keeps
 * Java's default of 0. resolveRgb looks up the table index when one is given and otherwise masks
 * the raw ARGB value.
 */
package fr.zalritia.diggo.lib.metadata;

/**
 * The Rekord Box cue palette: maps a color table index (0–62) to its RGB.
 * Index 0 is reserved to mean "no color".
 */
public final class CuePalette {

    // colorTableIndex 0 = no color.
    static final int[] COLOR_TABLE_RGB = new int[63];

    static {
        // Each entry packs its three channels with rgb(). Entries run from 1 to 62, so the valid
        // indices match the range that resolveRgb accepts.
        COLOR_TABLE_RGB[1] = rgb(0x30, 0x5A, 0xFF);
        COLOR_TABLE_RGB[2] = rgb(0x50, 0x73, 0xFF);
        COLOR_TABLE_RGB[3] = rgb(0x50, 0x8C, 0xFF);
        COLOR_TABLE_RGB[4] = rgb(0x50, 0xA0, 0xFF);
        COLOR_TABLE_RGB[5] = rgb(0x50, 0xB4, 0xFF);
        COLOR_TABLE_RGB[6] = rgb(0x50, 0xB0, 0xF2);
        COLOR_TABLE_RGB[7] = rgb(0x50, 0xAE, 0xE8);
        COLOR_TABLE_RGB[8] = rgb(0x45, 0xAC, 0xDB);
        COLOR_TABLE_RGB[9] = rgb(0x00, 0xE0, 0xFF);
        COLOR_TABLE_RGB[10] = rgb(0x19, 0xDA, 0xF0);
        COLOR_TABLE_RGB[11] = rgb(0x32, 0xD2, 0xE6);
        COLOR_TABLE_RGB[12] = rgb(0x21, 0xB4, 0xB9);
        COLOR_TABLE_RGB[13] = rgb(0x20, 0xAA, 0xA0);
        COLOR_TABLE_RGB[14] = rgb(0x1F, 0xA3, 0x92);
        COLOR_TABLE_RGB[15] = rgb(0x19, 0xA0, 0x8C);
        COLOR_TABLE_RGB[16] = rgb(0x14, 0xA5, 0x84);
        COLOR_TABLE_RGB[17] = rgb(0x14, 0xAA, 0x7D);
        COLOR_TABLE_RGB[18] = rgb(0x10, 0xB1, 0x76);
        COLOR_TABLE_RGB[19] = rgb(0x30, 0xD2, 0x6E);
        COLOR_TABLE_RGB[20] = rgb(0x37, 0xDE, 0x5A);
        COLOR_TABLE_RGB[21] = rgb(0x3C, 0xEB, 0x50);
        COLOR_TABLE_RGB[22] = rgb(0x28, 0xE2, 0x14);
        COLOR_TABLE_RGB[23] = rgb(0x7D, 0xC1, 0x3D);
        COLOR_TABLE_RGB[24] = rgb(0x8C, 0xC8, 0x32);
        COLOR_TABLE_RGB[25] = rgb(0x9B, 0xD7, 0x23);
        COLOR_TABLE_RGB[26] = rgb(0xA5, 0xE1, 0x16);
        COLOR_TABLE_RGB[27] = rgb(0xA5, 0xDC, 0x0A);
        COLOR_TABLE_RGB[28] = rgb(0xAA, 0xD2, 0x08);
        COLOR_TABLE_RGB[29] = rgb(0xB4, 0xC8, 0x05);
        COLOR_TABLE_RGB[30] = rgb(0xB4, 0xBE, 0x04);
        COLOR_TABLE_RGB[31] = rgb(0xBA, 0xB4, 0x04);
        COLOR_TABLE_RGB[32] = rgb(0xC3, 0xAF, 0x04);
        COLOR_TABLE_RGB[33] = rgb(0xE1, 0xAA, 0x00);
        COLOR_TABLE_RGB[34] = rgb(0xFF, 0xA0, 0x00);
        COLOR_TABLE_RGB[35] = rgb(0xFF, 0x96, 0x00);
        COLOR_TABLE_RGB[36] = rgb(0xFF, 0x8C, 0x00);
        COLOR_TABLE_RGB[37] = rgb(0xFF, 0x75, 0x00);
        COLOR_TABLE_RGB[38] = rgb(0xE0, 0x64, 0x1B);
        COLOR_TABLE_RGB[39] = rgb(0xE0, 0x46, 0x1E);
        COLOR_TABLE_RGB[40] = rgb(0xE0, 0x30, 0x1E);
        COLOR_TABLE_RGB[41] = rgb(0xE0, 0x28, 0x23);
        COLOR_TABLE_RGB[42] = rgb(0xE6, 0x28, 0x28);
        COLOR_TABLE_RGB[43] = rgb(0xFF, 0x37, 0x6F);
        COLOR_TABLE_RGB[44] = rgb(0xFF, 0x2D, 0x6F);
        COLOR_TABLE_RGB[45] = rgb(0xFF, 0x12, 0x7B);
        COLOR_TABLE_RGB[46] = rgb(0xF5, 0x1E, 0x8C);
        COLOR_TABLE_RGB[47] = rgb(0xEB, 0x2D, 0xA0);
        COLOR_TABLE_RGB[48] = rgb(0xE6, 0x37, 0xB4);
        COLOR_TABLE_RGB[49] = rgb(0xDE, 0x44, 0xCF);
        COLOR_TABLE_RGB[50] = rgb(0xDE, 0x44, 0x8D);
        COLOR_TABLE_RGB[51] = rgb(0xE6, 0x30, 0xB4);
        COLOR_TABLE_RGB[52] = rgb(0xE6, 0x19, 0xDC);
        COLOR_TABLE_RGB[53] = rgb(0xE6, 0x00, 0xFF);
        COLOR_TABLE_RGB[54] = rgb(0xDC, 0x00, 0xFF);
        COLOR_TABLE_RGB[55] = rgb(0xCC, 0x00, 0xFF);
        COLOR_TABLE_RGB[56] = rgb(0xB4, 0x32, 0xFF);
        COLOR_TABLE_RGB[57] = rgb(0xB9, 0x3C, 0xFF);
        COLOR_TABLE_RGB[58] = rgb(0xC5, 0x42, 0xFF);
        COLOR_TABLE_RGB[59] = rgb(0xAA, 0x5A, 0xFF);
        COLOR_TABLE_RGB[60] = rgb(0xAA, 0x72, 0xFF);
        COLOR_TABLE_RGB[61] = rgb(0x82, 0x72, 0xFF);
        COLOR_TABLE_RGB[62] = rgb(0x64, 0x73, 0xFF);
    }

    /**
     * Only static members exist, so the class is never instantiated.
     */
    private CuePalette() {
    }

    /**
     * Resolve a cue color to an RGB integer, preferring the {@code colorTableIndex}
     * (table lookup) and falling back to the raw {@code colorArgb}.
     *
     * @return 24-bit color, or {@code 0} when no color information exists
     */
    public static int resolveRgb(Integer colorArgb, Integer colorTableIndex) {
        // A non-null index takes priority even when colorArgb is also set, and the ARGB value is
        // then ignored completely.
        if (colorTableIndex != null) {
            // Indices 0, negative, or above 62 return 0 instead of throwing. For example, index 70
            // with a valid colorArgb still yields 0, because the ARGB fallback is never reached.
            if (colorTableIndex >= 1 && colorTableIndex <= 62) {
                return COLOR_TABLE_RGB[colorTableIndex];
            }
            return 0;
        }
        // With neither an index nor an ARGB value, there is no color information, so the method
        // returns the same 0 that callers treat as colorless.
        if (colorArgb == null) {
            return 0;
        }
        // The mask drops the alpha byte, so 0xFF123456 becomes 0x123456. An ARGB whose RGB bits
        // are all zero also yields 0, which callers handle like no color.
        return colorArgb & 0xFFFFFF;
    }

    /**
     * Each channel is expected to be 0–255. A larger value would spill into the neighbouring
     * channel's bits. For example, rgb(0x12, 0x34, 0x56) packs to 0x123456.
     */
    private static int rgb(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }
}
