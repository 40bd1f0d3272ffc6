/*
 * Renders the HTML for the artwork field of the track editor from a CoverView and the number of
 * tracks being edited. render writes the outer field div, whose class modifiers and data
 * attributes come from the cover's status, mixed flag, error text, conflict flag and score. Inside
 * it are a header with status and score pills, the control area with file, URL, clear and reset
 * actions, and a message area. The preview is drawn twice by Jte_cover_previewGenerated.render:
 * once with a mode derived from the status, and once with "orig" inside a template element.
 * renderMap reads the same two inputs from a parameter map and hands them to render.
 */
package gg.jte.generated.precompiled.tracks.editor;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_coverGenerated {
	public static final String JTE_NAME = "tracks/editor/_cover.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,7,7,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,12,12,12,13,13,14,14,14,14,14,14,14,15,15,16,16,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,17,18,18,21,21,24,24,24,25,25,25,25,25,25,25,25,25,26,26,26,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,30,30,30,32,32,34,34,34,36,36,39,39,39,39,39,39,39,39,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,40,43,43,44,44,44,45,45,47,47,49,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView.CoverView c, int total) {
		jteOutput.writeContent("\n");
		// Maps the status to a preview mode: "MODIFIED" gives "new", "CLEARED" gives "none", and
		// any other status gives "orig". Calling equals on the literal means a null status also
		// lands on "orig" without throwing.
		var mode = "MODIFIED".equals(c.status()) ? "new"
        : "CLEARED".equals(c.status()) ? "none" : "orig";
		jteOutput.writeContent("\n");
		// Built as a whole attribute with its leading space and quotes, so it can be appended as
		// it stands once the other attributes are written; it is empty when there is no score.
		var scoreAttr = c.score() == null ? "" : " data-score=\"" + c.score().kind() + "\"";
		jteOutput.writeContent("\n<div class=\"te-field te-field--cover te-field--full");
		// Each class modifier is written in the div's class context, and the context is reset to
		// null afterwards. Every modifier carries its own leading space or is empty, so the class
		// list stays space-separated. For example, a mixed, MODIFIED cover gives "te-field
		// te-field--cover te-field--full te-field--mixed te-field--modified".
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(c.mixed() ? " te-field--mixed" : "");
		jteOutput.setContext("div", null);
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent("MODIFIED".equals(c.status()) ? " te-field--modified" : "");
		jteOutput.setContext("div", null);
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent("CLEARED".equals(c.status()) ? " te-field--cleared" : "");
		jteOutput.setContext("div", null);
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(c.errorText() != null ? " te-field--error" : "");
		jteOutput.setContext("div", null);
		jteOutput.setContext("div", "class");
		jteOutput.writeUserContent(c.conflict() ? " te-field--conflict" : "");
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
		jteOutput.writeContent("\n     data-field=\"ARTWORK\" data-kind=\"cover\"");
		// data-orig is "cover" only when the track has a cover. The attribute name, the quotes and
		// the value are all written inside the isAttributeRendered check, so a rejected value
		// leaves no part of the attribute behind.
		var jte1 = c.hasCover() ? "cover" : "";
		if (TemplateUtils.isAttributeRendered(jte1)) {
			jteOutput.writeContent(" data-orig=\"");
			jteOutput.setContext("div", "data-orig");
			jteOutput.writeUserContent(jte1);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// The boolean becomes the text "true" or "false", so the attribute carries a string value
		// in place of a bare flag.
		var jte2 = String.valueOf(c.mixed());
		if (TemplateUtils.isAttributeRendered(jte2)) {
			jteOutput.writeContent(" data-mixed=\"");
			jteOutput.setContext("div", "data-mixed");
			jteOutput.writeUserContent(jte2);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		var jte3 = c.status();
		if (TemplateUtils.isAttributeRendered(jte3)) {
			jteOutput.writeContent(" data-status=\"");
			jteOutput.setContext("div", "data-status");
			jteOutput.writeUserContent(jte3);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// data-distinct is always written with the fixed value "0".
		jteOutput.writeContent("\n     data-distinct=\"0\"");
		var jte4 = c.expectedJson();
		if (TemplateUtils.isAttributeRendered(jte4)) {
			jteOutput.writeContent(" data-expected=\"");
			jteOutput.setContext("div", "data-expected");
			jteOutput.writeUserContent(jte4);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		var jte5 = c.artworkId();
		if (TemplateUtils.isAttributeRendered(jte5)) {
			jteOutput.writeContent(" data-artwork-id=\"");
			jteOutput.setContext("div", "data-artwork-id");
			jteOutput.writeUserContent(jte5);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		var jte6 = c.previewUrl();
		if (TemplateUtils.isAttributeRendered(jte6)) {
			jteOutput.writeContent(" data-preview-url=\"");
			jteOutput.setContext("div", "data-preview-url");
			jteOutput.writeUserContent(jte6);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// Written with writeUnsafeContent because scoreAttr is already a complete attribute with
		// its own quotes. It has to come before the '>' that closes the div tag.
		jteOutput.writeUnsafeContent(scoreAttr);
		jteOutput.writeContent(">\n    <div class=\"te-field__head\">\n        <span class=\"te-field__label\" id=\"te-label-cover\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("common.artwork"));
		jteOutput.writeContent("</span>\n        ");
		// Any status other than "UNCHANGED" shows a pill, and null counts as changed here. The
		// pill reads "modified" only for "MODIFIED", and any other changed status is labelled
		// cleared. For example, a null status shows the cleared pill.
		if (!"UNCHANGED".equals(c.status())) {
			jteOutput.writeContent("\n        <span class=\"te-pill te-pill--");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent("MODIFIED".equals(c.status()) ? "modified" : "cleared");
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\" data-pill=\"status\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("MODIFIED".equals(c.status()) ? "track_editor.status.modified" : "track_editor.status.cleared"));
			jteOutput.writeContent("</span>\n        ");
		}
		jteOutput.writeContent("\n        ");
		// Every score accessor used below (kind, tooltip, text) depends on this null check. The
		// pill is marked hidden whenever the status pill is shown, so the page shows only one of
		// the two.
		if (c.score() != null) {
			jteOutput.writeContent("\n        <span class=\"te-pill te-pill--score te-pill--score-");
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(c.score().kind());
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\" data-pill=\"score\"");
			var jte7 = c.score().tooltip();
			if (TemplateUtils.isAttributeRendered(jte7)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("span", "title");
				jteOutput.writeUserContent(jte7);
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"");
			}
			if (!"UNCHANGED".equals(c.status())) {
				jteOutput.writeContent(" hidden");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(c.score().text());
			jteOutput.writeContent("</span>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div class=\"te-field__control te-cover-control\" role=\"group\" aria-labelledby=\"te-label-cover\">\n        <div class=\"te-cover-preview\" data-cover-preview>");
		// The visible preview uses the mode derived from the status, so a MODIFIED cover shows
		// previewUrl and a CLEARED one shows the no-cover label.
		gg.jte.generated.precompiled.tracks.editor.Jte_cover_previewGenerated.render(jteOutput, jteHtmlInterceptor, c, mode);
		jteOutput.writeContent("</div>\n        <div class=\"te-cover-actions\">\n            <div class=\"te-cover-actions__row\">\n                <button type=\"button\" class=\"btn-secondary btn-sm\" data-action=\"pick-file\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.choose"));
		jteOutput.writeContent("</button>\n                <input type=\"file\" accept=\"image/*\" hidden tabindex=\"-1\" data-cover-file");
		var jte8 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.aria_file");
		if (TemplateUtils.isAttributeRendered(jte8)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("input", "aria-label");
			jteOutput.writeUserContent(jte8);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                <span class=\"te-cover-hint\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.hint"));
		jteOutput.writeContent("</span>\n            </div>\n            <div class=\"te-cover-actions__row\">\n                <input type=\"text\" class=\"field-input te-cover-url\" data-no-autosave=\"1\" data-cover-url inputmode=\"url\" autocomplete=\"off\"");
		var jte9 = fr.zalritia.diggo.lib.web.Messages.t("artwork.image_url");
		if (TemplateUtils.isAttributeRendered(jte9)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(jte9);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		var jte10 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.aria_url");
		if (TemplateUtils.isAttributeRendered(jte10)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("input", "aria-label");
			jteOutput.writeUserContent(jte10);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                <button type=\"button\" class=\"btn-secondary btn-sm\" data-action=\"use-url\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.use_url"));
		jteOutput.writeContent("</button>\n            </div>\n            ");
		// The link to the proposals tab appears only when exactly one track is being edited.
		if (total == 1) {
			jteOutput.writeContent("\n            <div class=\"te-cover-actions__row\">\n                <button type=\"button\" class=\"btn-secondary btn-sm\" data-te-goto-tab=\"fill\"><i class=\"fa-solid fa-images\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.see_proposals"));
			jteOutput.writeContent("</button>\n            </div>\n            ");
		}
		// The status paragraph starts empty. Its aria-live setting makes screen readers announce
		// any text placed in it later.
		jteOutput.writeContent("\n            <p class=\"te-cover-status\" data-cover-status aria-live=\"polite\"></p>\n        </div>\n        <button type=\"button\" class=\"te-icon-btn\" data-action=\"clear\"");
		// The clear button's aria-label and title use the same message key, which is looked up
		// twice.
		var jte11 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.field.clear");
		if (TemplateUtils.isAttributeRendered(jte11)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(jte11);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var jte12 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.field.clear");
		if (TemplateUtils.isAttributeRendered(jte12)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jte12);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-delete-left\" aria-hidden=\"true\"></i></button>\n        <button type=\"button\" class=\"te-icon-btn\" data-action=\"reset\"");
		var jte13 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.field.reset");
		if (TemplateUtils.isAttributeRendered(jte13)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(jte13);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var jte14 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.field.reset");
		if (TemplateUtils.isAttributeRendered(jte14)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jte14);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The reset button's hidden condition is the exact opposite of the status pill's: it
		// appears only when the status differs from "UNCHANGED", including when the status is
		// null.
		if ("UNCHANGED".equals(c.status())) {
			jteOutput.writeContent(" hidden");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-rotate-left\" aria-hidden=\"true\"></i></button>\n    </div>\n    <div class=\"te-field__msg\" id=\"te-msg-cover\" aria-live=\"polite\">\n        ");
		// Uses the same condition as the te-field--error class on the outer div, so the error
		// modifier and the alert paragraph always appear together.
		if (c.errorText() != null) {
			jteOutput.writeContent("\n        <p class=\"te-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(c.errorText());
			jteOutput.writeContent("</p>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <template data-cover-orig>");
		// Always renders the "orig" preview, whatever the status. Browsers do not display template
		// content, so this keeps the original preview markup in the page without showing it.
		gg.jte.generated.precompiled.tracks.editor.Jte_cover_previewGenerated.render(jteOutput, jteHtmlInterceptor, c, "orig");
		jteOutput.writeContent("</template>\n</div>\n");
	}
	/**
	 * A missing "c" passes null, and render then throws at the first status lookup. The (int) cast
	 * unboxes the stored object, so a missing "total" throws a NullPointerException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.TrackEditorView.CoverView c = (fr.zalritia.diggo.lib.web.TrackEditorView.CoverView)params.get("c");
		int total = (int)params.get("total");
		render(jteOutput, jteHtmlInterceptor, c, total);
	}
}
