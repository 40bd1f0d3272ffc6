package fr.zalritia.diggo.lib.web;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The track-editor tab set and the deep-link routing decisions.
 *
 * <p>Eight tabs: infos, cover, fill, versions, similar, cues, playlists and file.
 * The single-only tabs (fill, versions, similar, cues) are hidden on a multi-track
 * selection, and cues is shown only when the caller allows it.</p>
 *
 * <p>An inbound {@code ?tab=} must match a tab code; otherwise it degrades to infos,
 * or to versions when an {@code ?alt=} hand-off targets a single track. A single-only
 * tab requested for several tracks collapses to infos. A single soft-deleted track
 * is redirected to the legacy page.</p>
 *
 * <p>The {@code ?versions=} filter (or {@code ?alt=} as a fallback) resolves only to a
 * known {@link VersionMatrix#FILTERS} value other than {@code all}. Tab switches carry
 * the current query minus a drop-list.</p>
 *
 * <p>These decisions are kept as pure logic so they can be tested without a template
 * or a server.</p>
 */
final class EditorRouting {

    /** One editor tab: its code (URL slug and {@code data-tab} value), capability constraints. */
    record Tab(String code, boolean singleOnly, boolean needsCues) {}

    /**
     * The ordered tab bar: infos, cover, fill, versions, similar, cues, playlists, file.
     */
    static final List<Tab> TABS = List.of(
            new Tab("infos",     false, false),
            new Tab("cover",     false, false),
            new Tab("fill",      true,  false),
            new Tab("versions",  true,  false),
            new Tab("similar",   true,  false),
            new Tab("cues",      true,  true),
            new Tab("playlists", false, false),
            new Tab("file",      false, false));

    /**
     * Query keys that never carry over to a sibling tab; every other key, fill included, is kept
     * with all its values.
     */
    private static final Set<String> NAV_DROPPED = Set.of(
            "ids", "tab", "edit", "highlight",
            "page", "from", "alt", "versions");

    private EditorRouting() {}

    /** The tab registered under {@code code}, or {@code null}. */
    static Tab find(String code) {
        // First match in bar order wins; codes are unique, so the order only matters for speed.
        for (Tab t : TABS) {
            if (t.code().equals(code)) {
                return t;
            }
        }
        // A null or unregistered code lands here; resolve turns the normalised empty string into
        // this null as well.
        return null;
    }

    /** The tab bar for this selection/capability set — the one filter every builder shares. */
    static List<TrackEditorView.TabView> tabs(boolean multi, boolean showCues) {
        // Both filters must pass: on a multi selection single-only tabs drop out, and without cues
        // permission the cues tab drops out. Bar order is kept.
        return TABS.stream()
                .filter(t -> !multi || !t.singleOnly())
                .filter(t -> showCues || !t.needsCues())
                .map(t -> new TrackEditorView.TabView(t.code()))
                .toList();
    }

    /** Where an inbound request lands: the editor (with its active tab) or the legacy redirect. */
    enum Outcome { EDITOR, REDIRECT_LEGACY }

    record Decision(Outcome outcome, String tab) {}

    /**
     * Resolves the selection size, the soft-deleted check, the inbound {@code ?tab=} and the
     * presence of an {@code ?alt=} hand-off into a landing.
     *
     * <ul>
     *   <li>exactly one deleted track → {@link Outcome#REDIRECT_LEGACY};</li>
     *   <li>a single-only tab under several tracks → infos;</li>
     *   <li>missing or unknown tab → versions for a single track with {@code ?alt=}, infos otherwise.</li>
     * </ul>
     */
    static Decision resolve(int idCount, boolean softDeleted, String tabParam, boolean hasAlt) {
        // Null becomes the empty string, which matches no tab. " Versions " normalises to
        // "versions".
        String tab = tabParam == null ? "" : tabParam.strip().toLowerCase(Locale.ROOT);
        // The deleted check comes before tab matching, so a deleted single track redirects
        // whatever tab was asked for.
        if (idCount == 1 && softDeleted) {
            return new Decision(Outcome.REDIRECT_LEGACY, "infos");
        }
        Tab known = find(tab);
        if (known == null) {
            // The alt hand-off only targets versions for exactly one track; with zero or several
            // ids it falls back to infos.
            return new Decision(Outcome.EDITOR, hasAlt && idCount == 1 ? "versions" : "infos");
        }
        // A known single-only tab is kept for zero or one id and collapses only when idCount
        // exceeds one.
        return new Decision(Outcome.EDITOR,
                known.singleOnly() && idCount > 1 ? "infos" : known.code());
    }

    /**
     * The effective versions filter: a non-blank {@code ?versions=} wins, {@code ?alt=} is
     * the fallback. Only {@link VersionMatrix#FILTERS} values other than {@code all}
     * resolve; anything else yields an empty string.
     */
    static String versionsFilter(String versionsParam, String altParam) {
        // A blank versions value counts as absent, so alt is consulted; alt may itself be null or
        // blank.
        String raw = versionsParam != null && !versionsParam.isBlank() ? versionsParam : altParam;
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String f = raw.strip().toLowerCase(Locale.ROOT);
        // "all" is excluded even though it is a known filter, so it reads the same as no filter.
        return VersionMatrix.FILTERS.contains(f) && !"all".equals(f) ? f : "";
    }

    /**
     * The query string carried onto a sibling tab — the current params minus the
     * drop-list. {@code fill} is not dropped.
     */
    static String navQuery(Map<String, List<String>> queryParams) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : queryParams.entrySet()) {
            if (NAV_DROPPED.contains(e.getKey())) {
                continue;
            }
            for (String v : e.getValue()) {
                // The separator goes before every pair except the first, so the result has no
                // leading '?' or trailing '&'.
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Key and value are form-encoded in UTF-8, so spaces become '+'. A key with an
                // empty value list adds nothing.
                sb.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                        .append('=')
                        .append(URLEncoder.encode(v, StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }
}
