/*
 * Builds the Camelot wheel as one SVG string. render normalises null arguments and writes the root
 * element. appendRing then emits twelve slot groups for the B ring and twelve for the A ring, and
 * a hub circle closes the drawing. Each slot takes its shape and label position from
 * CamelotWheelGeometry and its colour class from CamelotColors. Its count and highlight state come
 * from countFor and containsIgnoreCase, which accept bare codes or full key tags. The mode decides
 * which data attributes and ARIA attributes each slot receives.
 */
package fr.zalritia.diggo.lib.stats;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Renders the 24-slot Camelot wheel (12A + 12B) as inline SVG. */
public final class CamelotWheelSvg {

    public enum Mode {
        /** Interactive filter slots. */
        FILTER,
        /** Read-only distribution for stats preferences. */
        DISPLAY,
        /** Key picker: slots carry {@code data-pick-key}. */
        PICKER
    }

    private CamelotWheelSvg() {}

    /**
     * Renders the wheel.
     *
     * @param mode interaction affordances
     * @param counts keyed by Camelot code (1A…12B); full names are resolved on the fly
     * @param selected slots to visually highlight
     * @param excluded slots to visually dim / cross out
     * @param ariaLabel widget label ({@code aria-label})
     */
    public static String render(
            Mode mode,
            Map<String, Integer> counts,
            Set<String> selected,
            Set<String> excluded,
            String ariaLabel) {
        // A null mode falls back to read-only display. Null maps and sets become empty, so every
        // slot still renders, with count 0 and no highlight.
        if (mode == null) {
            mode = Mode.DISPLAY;
        }
        var keyCounts = counts == null ? Map.<String, Integer>of() : counts;
        var inKeys = selected == null ? Set.<String>of() : selected;
        var outKeys = excluded == null ? Set.<String>of() : excluded;

        var svg = new StringBuilder(8192);
        // role and aria-label are written only when a non-blank label is given. FILTER mode is
        // announced as a group of buttons, and the other modes as one image.
        svg.append(
                        "<svg class=\"camelot-wheel\" viewBox=\"0 0 200 200\" width=\"100%\""
                                + " overflow=\"visible\"")
                .append(
                        ariaLabel == null || ariaLabel.isBlank()
                                ? ""
                                : (mode == Mode.FILTER ? " role=\"group\"" : " role=\"img\"")
                                        + " aria-label=\""
                                        + escape(ariaLabel)
                                        + '"')
                .append('>');

        // The B ring is emitted first, so the A ring and the hub come later in document order and
        // are painted above it.
        appendRing(svg, mode, keyCounts, inKeys, outKeys, 'B',
                CamelotWheelGeometry.INNER_B, CamelotWheelGeometry.OUTER_B, false);
        appendRing(svg, mode, keyCounts, inKeys, outKeys, 'A',
                CamelotWheelGeometry.INNER_A, CamelotWheelGeometry.OUTER_A, true);

        svg.append("<circle class=\"camelot-hub\" cx=\"")
                .append(100)
                .append("\" cy=\"")
                .append(100)
                .append("\" r=\"")
                .append((int) CamelotWheelGeometry.HUB_R)
                .append("\" pointer-events=\"none\"/>")
                .append("</svg>");
        return svg.toString();
    }

    private static void appendRing(
            StringBuilder svg,
            Mode mode,
            Map<String, Integer> counts,
            Set<String> selected,
            Set<String> excluded,
            char letter,
            double innerR,
            double outerR,
            boolean innerLabels) {
        for (int n = 1; n <= 12; n++) {
            var code = n + String.valueOf(letter);
            int count = countFor(counts, code);
            boolean picker = mode == Mode.PICKER;
            // A slot is empty when it has no tracks. PICKER slots are never empty, so every key
            // stays pickable even with a zero count.
            boolean empty = !picker && count <= 0;
            boolean isIn = containsIgnoreCase(selected, code);
            boolean isOut = containsIgnoreCase(excluded, code);
            boolean interactive = (mode == Mode.FILTER || picker) && !empty;

            svg.append("<g class=\"camelot-slot ").append(CamelotColors.cssClass(code));
            if (empty) {
                svg.append(" is-empty");
            }
            if (isIn) {
                svg.append(" is-in");
            }
            if (isOut) {
                svg.append(" is-out");
            }
            svg.append("\" data-camelot-key=\"").append(code).append('"');
            if (mode == Mode.FILTER) {
                svg.append(" data-filter-key=\"").append(code).append('"');
            }
            if (picker) {
                svg.append(" data-pick-key=\"").append(code).append('"');
            }
            if (interactive) {
                // aria-pressed is "true" when the slot is either selected or excluded, so both
                // states read as pressed.
                svg.append(" role=\"button\" tabindex=\"0\" aria-pressed=\"")
                        .append(isIn || isOut ? "true" : "false")
                        .append('"');
            } else if (mode == Mode.FILTER && empty) {
                // In FILTER mode a slot with no tracks is not a button and is marked disabled
                // instead.
                svg.append(" aria-disabled=\"true\"");
            }
            svg.append('>');

            svg.append("<title>").append(code);
            // Titles read e.g. "8A · 12". Picker titles show only the code.
            if (!picker) {
                svg.append(" · ").append(count);
            }
            svg.append("</title>");

            svg.append("<path class=\"camelot-wedge\" d=\"")
                    .append(
                            CamelotWheelGeometry.annularPath(
                                    innerR,
                                    outerR,
                                    CamelotWheelGeometry.startDeg(n),
                                    CamelotWheelGeometry.endDeg(n)))
                    .append("\"/>");

            var p = CamelotWheelGeometry.labelPoint(innerR, outerR, n);
            svg.append("<text class=\"camelot-label")
                    .append(innerLabels ? " is-inner" : "")
                    .append("\" x=\"")
                    .append(n(p.x()))
                    .append("\" y=\"")
                    .append(n(p.y()))
                    .append("\" pointer-events=\"none\">")
                    .append(code)
                    .append("</text>");
            svg.append("</g>");
        }
    }

    /**
     * An exact key hit wins. Otherwise the first entry, in the map's iteration order, whose key
     * equals the code ignoring case or whose tag parses to it supplies the value, e.g. {"8A
     * (Am)"=5} gives 5 for "8A". No match gives 0.
     */
    static int countFor(Map<String, Integer> counts, String code) {
        Integer direct = counts.get(code);
        if (direct != null) {
            return direct;
        }
        for (var e : counts.entrySet()) {
            var extracted = CamelotWheel.extractCode(e.getKey());
            if (code.equalsIgnoreCase(extracted) || code.equalsIgnoreCase(e.getKey())) {
                return e.getValue();
            }
        }
        return 0;
    }

    /**
     * Matches an entry equal to the code ignoring case, or a full tag whose parsed code matches. A
     * null element fails both tests without throwing, because extractCode(null) is null.
     */
    private static boolean containsIgnoreCase(Set<String> values, String code) {
        for (var value : values) {
            if (code.equalsIgnoreCase(value)
                    || code.equalsIgnoreCase(CamelotWheel.extractCode(value))) {
                return true;
            }
        }
        return false;
    }

    private static String n(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    private static String escape(String s) {
        // "&" is replaced first, so the ampersands inside the entities added afterwards are not
        // escaped again.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
