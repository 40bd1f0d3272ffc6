/*
 * Renders the empty shell of a genre mapping dialog: a dialog element holding a method="dialog"
 * form. The form has id-marked placeholders for the title, intro, label choices, from/to boxes,
 * search field, pick list, scope block and error, followed by the action buttons. Only fixed
 * localized strings from Messages.t are written, and no genre data. The onSettings flag swaps the
 * source caption and the submit text for settings wording, and it drops the closing note.
 * renderMap reads onSettings from the map and delegates.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_genre_map_dialogGenerated {
	public static final String JTE_NAME = "tracks/_genre_map_dialog.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,12,12,12,13,13,13,13,13,13,13,13,13,16,16,16,18,18,18,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,22,22,22,22,22,22,22,22,22,24,24,24,31,31,31,32,32,32,34,34,35,35,35,36,36,39,0,0,2,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, boolean onSettings) {
		jteOutput.writeContent("\n");
		// Title, intro, from, to, scope hint, error and keep button are written with no text in
		// this method, so their ids are the only handles for filling them. The labels fieldset and
		// the error div start hidden.
		jteOutput.writeContent("\n<dialog class=\"diggo-confirm-dialog genre-map-dialog\" id=\"genre-map-dialog\" aria-labelledby=\"genre-map-title\" aria-describedby=\"genre-map-intro\">\n    <form method=\"dialog\" class=\"diggo-confirm-form genre-map-form\" id=\"genre-map-form\">\n        <p class=\"diggo-confirm-message\" id=\"genre-map-title\"></p>\n        <p class=\"diggo-confirm-detail\" id=\"genre-map-intro\"></p>\n        <fieldset class=\"genre-map-labels\" id=\"genre-map-labels\" hidden>\n            <legend class=\"genre-map-labels-title\">");
		jteOutput.setContext("legend", null);
		jteOutput.writeUserContent(Messages.t("enrich.grid.genre_map.labels_title"));
		jteOutput.writeContent("</legend>\n            <div class=\"genre-map-labels-list\" id=\"genre-map-labels-list\" role=\"radiogroup\"");
		// This uses the same key as the legend just written, so the radiogroup's aria-label
		// repeats the legend text. If the lookup returns null, the attribute is left out instead
		// of being written empty.
		var labelsTitle = Messages.t("enrich.grid.genre_map.labels_title");
		if (TemplateUtils.isAttributeRendered(labelsTitle)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(labelsTitle);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("></div>\n        </fieldset>\n        <div class=\"genre-map-flow\" aria-hidden=\"true\">\n            <div class=\"genre-map-box\"><small>");
		jteOutput.setContext("small", null);
		// With onSettings true this caption reads from settings.genre_mappings.col_source, and
		// with false from enrich.grid.genre_map.from. The target box caption below is the same in
		// both modes.
		jteOutput.writeUserContent(onSettings ? Messages.t("settings.genre_mappings.col_source") : Messages.t("enrich.grid.genre_map.from"));
		jteOutput.writeContent("</small><strong id=\"genre-map-from\"></strong></div>\n            <span class=\"genre-map-arrow\">→</span>\n            <div class=\"genre-map-box genre-map-box--target\"><small>");
		jteOutput.setContext("small", null);
		jteOutput.writeUserContent(Messages.t("enrich.grid.genre_map.to"));
		// The search input's start tag stays open here. The placeholder and aria-label attributes
		// are appended only when their lookups are non-null, and the tag closes at the next write.
		jteOutput.writeContent("</small><strong id=\"genre-map-to\" class=\"is-empty\"></strong></div>\n        </div>\n        <input type=\"search\" class=\"field-input genre-map-search\" id=\"genre-map-search\" autocomplete=\"off\" data-no-autosave=\"true\"\n              ");
		var placeholder = Messages.t("enrich.grid.genre_map.search");
		if (TemplateUtils.isAttributeRendered(placeholder)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(placeholder);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		var searchLabel = Messages.t("enrich.grid.genre_map.search_label");
		if (TemplateUtils.isAttributeRendered(searchLabel)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("input", "aria-label");
			jteOutput.writeUserContent(searchLabel);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The pick list is an empty radiogroup, and its only content here is an optional
		// aria-label.
		jteOutput.writeContent(">\n        <div class=\"genre-map-pick\" id=\"genre-map-pick\" role=\"radiogroup\"");
		var pickLabel = Messages.t("enrich.grid.genre_map.pick_label");
		if (TemplateUtils.isAttributeRendered(pickLabel)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(pickLabel);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("></div>\n        <div class=\"genre-map-scope-block\" id=\"genre-map-scope-block\">\n            <p class=\"genre-map-scope-title\" id=\"genre-map-scope-title\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("enrich.grid.genre_map.scope_title"));
		jteOutput.writeContent("</p>\n            <div id=\"genre-map-scope\" aria-labelledby=\"genre-map-scope-title\"></div>\n            <p class=\"genre-scope-hint\" id=\"genre-map-scope-hint\"></p>\n        </div>\n        <div class=\"genre-map-error\" id=\"genre-map-error\" role=\"alert\" hidden></div>\n        <div class=\"diggo-confirm-actions genre-map-actions\">\n            <button type=\"button\" class=\"btn-link genre-map-keep\" id=\"genre-map-keep\" data-genre-map-keep></button>\n            <button type=\"button\" class=\"btn-secondary\" data-genre-map-close>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("enrich.grid.genre_map.cancel"));
		// The submit button is written disabled, and nothing in this method enables it.
		jteOutput.writeContent("</button>\n            <button type=\"submit\" class=\"btn-primary\" id=\"genre-map-ok\" disabled>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(onSettings ? Messages.t("settings.genre_mappings.map_apply") : Messages.t("enrich.grid.genre_map.ok"));
		jteOutput.writeContent("</button>\n        </div>\n        ");
		// The note paragraph appears only when onSettings is false, so the settings dialog ends
		// right after the action buttons.
		if (!onSettings) {
			jteOutput.writeContent("\n        <p class=\"genre-map-note\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("enrich.grid.genre_map.note"));
			jteOutput.writeContent("</p>\n        ");
		}
		jteOutput.writeContent("\n    </form>\n</dialog>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The cast unboxes into a primitive boolean, so a missing onSettings key throws
		// NullPointerException rather than defaulting to false.
		var onSettings = (boolean)params.get("onSettings");
		render(jteOutput, jteHtmlInterceptor, onSettings);
	}
}
