/*
 * Renders the form for local filename-pattern settings. It draws a translated heading and hint,
 * one row per saved pattern and two inert HTML templates, then an input with an add button, a bar
 * of clickable token buttons, and reset and save actions. Every row comes from the shared
 * pattern-row renderer, so saved rows, the blank row and the default rows share one markup. The
 * element ids, the templates and the data-token attributes are picked up by the deferred
 * local-patterns.js script, and the form posts to /settings/plugins/local/patterns. renderMap
 * unpacks the two lists by name and delegates to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jte_local_patternsGenerated {
	public static final String JTE_NAME = "settings/_local_patterns.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,10,10,10,13,13,13,14,14,14,15,15,15,16,16,16,19,19,20,20,21,21,24,24,27,27,28,28,29,29,33,33,33,33,33,33,33,33,33,34,34,34,36,36,36,38,38,39,39,39,39,39,39,39,39,39,39,39,39,40,40,43,43,43,43,43,43,43,43,43,44,44,44,46,46,46,50,0,0,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<FilenamePattern> patterns, List<FilenamePattern> defaultPatterns) {
		jteOutput.writeContent("\n<form id=\"local-patterns-form\" class=\"card settings-hub-card plugin-section local-patterns\" method=\"post\"\n      action=\"/settings/plugins/local/patterns\" hx-boost=\"false\">\n    <header>\n        <h3>");
		// Each setContext call before writeUserContent tells the jte output which element or
		// attribute the next text lands in. The translated string is then escaped for that spot
		// rather than written raw.
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(Messages.t("settings.section.local_patterns"));
		jteOutput.writeContent("</h3>\n    </header>\n    <p class=\"settings-hub-hint\">\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.local.hint.lead"));
		jteOutput.writeContent("\n        <code>{artist}</code>, <code>{title}</code>, ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.local.hint.etc"));
		jteOutput.writeContent("\n        ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.local.hint.must"));
		jteOutput.writeContent("\n        <code>{title}</code> ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.local.and"));
		jteOutput.writeContent(" <code>{ext}</code>.\n    </p>\n    <ul id=\"local-patterns-list\" class=\"local-patterns-list\">\n        ");
		// Writes one row per saved pattern, in list order, passing its text and enabled flag. An
		// empty list yields an empty ul, and a null list throws NullPointerException here.
		for (var p : patterns) {
			jteOutput.writeContent("\n        ");
			 Jte_local_pattern_rowGenerated.render(jteOutput, jteHtmlInterceptor, p.getPattern(), p.isEnabled()); 
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </ul>\n    <template id=\"local-pattern-row-template\">\n        ");
		 // Writes an empty, enabled row inside a template element, which the browser parses but
		 // does not display. This gives the page a row skeleton that can be cloned when a pattern
		 // is added.
		 Jte_local_pattern_rowGenerated.render(jteOutput, jteHtmlInterceptor, "", true); 
		jteOutput.writeContent("\n    </template>\n    <template id=\"local-patterns-defaults\">\n        ");
		// Defaults go through the same row renderer into a second inert template, so restoring
		// them reuses the exact markup of saved rows.
		for (var p : defaultPatterns) {
			jteOutput.writeContent("\n        ");
			 Jte_local_pattern_rowGenerated.render(jteOutput, jteHtmlInterceptor, p.getPattern(), p.isEnabled()); 
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </template>\n    <div class=\"local-patterns-add\">\n        <input type=\"text\" id=\"new-pattern-input\" class=\"field-input\" data-no-autosave=\"true\"\n              ");
		var placeholder = Messages.t("settings.local.placeholder");
		// The placeholder attribute is written only when TemplateUtils.isAttributeRendered accepts
		// the translated text. Otherwise the input carries no placeholder attribute at all.
		if (TemplateUtils.isAttributeRendered(placeholder)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(placeholder);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        <button type=\"button\" class=\"btn-save\" id=\"add-pattern-btn\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.local.add"));
		jteOutput.writeContent("</button>\n    </div>\n    <p class=\"settings-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("settings.local.tokens"));
		jteOutput.writeContent("</p>\n    <div class=\"local-patterns-tokens\">\n        ");
		// A fixed list of eight tokens, each becoming a button whose data-token and visible label
		// are the same literal. For example, {bpm} gives data-token="{bpm}" and the text {bpm}.
		for (var token : new String[]{"{artist}", "{title}", "{bpm}", "{key}", "{year}", "{genre}", "{album}", "{ext}"}) {
			jteOutput.writeContent("\n        <button type=\"button\" class=\"btn-pencil local-pattern-token\"");
			var tmpToken1 = token;
			if (TemplateUtils.isAttributeRendered(tmpToken1)) {
				jteOutput.writeContent(" data-token=\"");
				jteOutput.setContext("button", "data-token");
				jteOutput.writeUserContent(tmpToken1);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(token);
			jteOutput.writeContent("</button>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div class=\"settings-panel-actions\">\n        <button type=\"button\" class=\"btn-secondary\" id=\"reset-patterns-btn\"");
		// The same translated reset text serves as both the tooltip and the button label, and it
		// is looked up twice.
		var tmpT = Messages.t("settings.reset_patterns");
		if (TemplateUtils.isAttributeRendered(tmpT)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(tmpT);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n            <i class=\"fa-solid fa-arrow-rotate-left\"></i> ");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.reset_patterns"));
		jteOutput.writeContent("\n        </button>\n        <button class=\"btn-save\" type=\"submit\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.local.save"));
		jteOutput.writeContent("</button>\n    </div>\n</form>\n<script src=\"/static/local-patterns.js?v=1\" defer></script>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// These are unchecked casts. A missing key gives null, which reaches the for-each loops in
		// render and throws NullPointerException. A list of another element type fails only when
		// an element is read as FilenamePattern.
		List<FilenamePattern> patterns = (List<FilenamePattern>)params.get("patterns");
		List<FilenamePattern> defaultPatterns = (List<FilenamePattern>)params.get("defaultPatterns");
		render(jteOutput, jteHtmlInterceptor, patterns, defaultPatterns);
	}
}
