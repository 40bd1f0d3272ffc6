/*
 * Computes coordinates for drawing the Camelot wheel centred at (100, 100). Slot n (1–12) is a 30°
 * sector whose middle lies (n-1)·30° clockwise from twelve o'clock. The A ring lies between radii
 * 36 and 66, the B ring between 68 and 98, and the hub inside 32. polar turns a radius and angle
 * into a point, and annularPath joins four such points into an SVG path string for one ring
 * sector.
 */
package fr.zalritia.diggo.lib.stats;

import java.util.Locale;

/** Shared geometry for the Camelot wheel SVG (filter, stats, picker modal). */
public final class CamelotWheelGeometry {

    public static final double CX = 100.0;
    public static final double CY = 100.0;
    public static final double HUB_R = 32.0;
    public static final double INNER_A = 36;
    public static final double OUTER_A = 66;
    public static final double INNER_B = 68;
    public static final double OUTER_B = 98;
    public static final double GAP_DEG = 0.4;

    public record Point(double x, double y) {}

    private CamelotWheelGeometry() {}

    public static double midDeg(int n) {
        return (n - 1) * 30.0;
    }

    /**
     * GAP_DEG trims both edges of each slot, leaving 0.8° between neighbours: slot 1 spans -14.6°
     * to 14.6°.
     */
    public static double startDeg(int n) {
        return midDeg(n) - 15.0 + GAP_DEG;
    }

    public static double endDeg(int n) {
        return midDeg(n) + 15.0 - GAP_DEG;
    }

    public static Point polar(double r, double degFromTop) {
        // Subtracting 90° puts zero at the top. Because SVG's y axis points down, growing angles
        // then run clockwise, e.g. polar(98, 90) gives (198, 100).
        var a = Math.toRadians(degFromTop - 90.0);
        return new Point(CX + r * Math.cos(a), CY + r * Math.sin(a));
    }

    public static Point labelPoint(double innerR, double outerR, int n) {
        return polar((innerR + outerR) / 2.0, midDeg(n));
    }

    public static String annularPath(
            double innerR, double outerR, double startDeg, double endDeg) {
        var p0 = polar(outerR, startDeg);
        var p1 = polar(outerR, endDeg);
        var p2 = polar(innerR, endDeg);
        var p3 = polar(innerR, startDeg);
        // Sets the SVG large-arc flag. A slot from startDeg/endDeg spans 29.2°, so the flag is 0
        // for those.
        var large = endDeg - startDeg > 180.0;
        var laf = large ? 1 : 0;
        // Draws the outer arc from start to end with sweep flag 1 (clockwise), a line inward, then
        // the inner arc back with sweep flag 0, and closes the sector.
        return "M" + n(p0.x()) + " " + n(p0.y()) //
                + " A" + n(outerR) + " " + n(outerR) + " 0 " + laf + " 1 " + n(p1.x()) + " "
                + n(p1.y()) //
                + " L" + n(p2.x()) + " " + n(p2.y()) //
                + " A" + n(innerR) + " " + n(innerR) + " 0 " + laf + " 0 " + n(p3.x()) + " "
                + n(p3.y()) //
                + " Z";
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the default locale is, as SVG
     * numbers require.
     */
    private static String n(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }
}
