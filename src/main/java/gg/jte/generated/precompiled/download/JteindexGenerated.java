/*
 * Renders the download page inside the shared layout. It shows a back link to /discover, an intro
 * listing the enabled sources, an optional error banner, and one form posting to
 * /discover/download/resolve that takes a URL or local audio files. Each of render's three inputs
 * may be null. error shows a banner only when it is non-blank, prefillUrl fills the URL field, and
 * enabledSources yields one translated label per entry. renderMap unpacks the same three values
 * from a map with casts.
 */
package gg.jte.generated.precompiled.download;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Silences the unchecked cast of the enabledSources map value to List<String> in renderMap.
 */
@SuppressWarnings("unchecked")
public final class JteindexGenerated {
	public static final String JTE_NAME = "download/index.jte";
	public static final int[] JTE_LINE_INFO = {1,1,0,0,0,0,0,0,6,6,6,8,8,8,10,10,10,14,14,14,15,15,17,17,18,18,18,19,19,21,21,24,24,25,25,25,26,26,31,31,31,31,31,31,31,31,31,32,32,32,34,34,34,34,34,34,34,34,34,39,39,39,40,40,40,40,40,40,46,50,50,50,56,56,56,57,0,0,2,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String error, String prefillUrl, java.util.List<String> enabledSources) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.download"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page download-page\">\n    <a class=\"readiness-back\" href=\"/discover\">← ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("nav.discover"));
				jteOutput.writeContent("</a>\n    <h2 class=\"stats-page-title\">\n        <i class=\"fa-solid fa-cloud-arrow-down\"></i> ");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("download.heading"));
				jteOutput.writeContent("\n    </h2>\n\n    <div class=\"card download-intro-card\">\n        <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("download.intro"));
				jteOutput.writeContent("</p>\n        ");
				// A null or empty list writes no ul at all, not an empty one.
				if (enabledSources != null && !enabledSources.isEmpty()) {
					jteOutput.writeContent("\n        <ul class=\"download-sources-list\">\n            ");
					for (String source : enabledSources) {
						jteOutput.writeContent("\n            <li>");
						jteOutput.setContext("li", null);
						// The label key is built by appending the raw source string, so a source
						// "x" looks up download.source.x. Duplicate entries give duplicate items.
						jteOutput.writeUserContent(Messages.t("download.source." + source));
						jteOutput.writeContent("</li>\n            ");
					}
					jteOutput.writeContent("\n        </ul>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n\n    ");
				// A whitespace-only error counts as absent, so no empty banner appears.
				if (error != null && !error.isBlank()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					// The error is escaped as element text, so any markup in it shows literally.
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"card\">\n        <form id=\"download-resolve-form\" method=\"post\" action=\"/discover/download/resolve\"\n              class=\"download-resolve-form\"\n             ");
				// The busy message goes on the form as data-busy-message and follows the same
				// conditional-attribute steps as the URL value.
				var __jte_html_attribute_0 = Messages.t("js.busy.resolving");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-busy-message=\"");
					jteOutput.setContext("form", "data-busy-message");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <label for=\"url\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("download.url_label"));
				jteOutput.writeContent("</label>\n            <input id=\"url\" type=\"text\" name=\"url\" class=\"field-input\"\n                  ");
				// A null prefillUrl becomes an empty string before the attribute check, so render
				// needs no separate null branch.
				var __jte_html_attribute_1 = prefillUrl != null ? prefillUrl : "";
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                   autocomplete=\"off\">\n\n            <div id=\"local-drop-zone\" class=\"drop-zone\" tabindex=\"0\" style=\"margin-top:1rem\">\n                <i class=\"fa-solid fa-cloud-arrow-up\" style=\"font-size:2rem;margin-bottom:0.5rem;color:var(--accent-color)\"></i>\n                <p style=\"margin:0.25rem 0\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("download.local_drop"));
				jteOutput.writeContent("</p>\n                <p style=\"margin:0;font-size:0.85rem;color:var(--text-secondary)\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("download.local_or_browse"));
				jteOutput.writeContent(" <a href=\"#\" class=\"btn-link\" id=\"local-browse-link\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("download.local_browse"));
				jteOutput.writeContent("</a></p>\n                <input type=\"file\" id=\"local-file-input\" multiple\n                       accept=\".mp3,.m4a,.wav,.flac,.aiff,.aif,audio/*\" style=\"display:none\">\n            </div>\n            <div id=\"local-upload-status\" class=\"flash-info\" hidden style=\"margin-top:0.75rem\"></div>\n\n            ");
				// The textarea pathsText is hidden from view, from assistive technology and from
				// the tab order. It still sits inside the form, so whatever it holds is posted
				// along with url.
				jteOutput.writeContent("\n            <textarea id=\"pathsText\" name=\"pathsText\" hidden aria-hidden=\"true\" tabindex=\"-1\"></textarea>\n\n            <div class=\"field-row\" style=\"margin-top:1rem\">\n                <button type=\"submit\" class=\"btn-save\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("download.resolve_button"));
				jteOutput.writeContent("</button>\n            </div>\n        </form>\n    </div>\n</div>\n<script src=\"/static/download-local.js?v=2\" defer></script>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// getOrDefault gives "" for a missing prefillUrl, but a key mapped to null still passes
		// null, which render handles. error and enabledSources have no default and become null
		// when missing. A value of the wrong type fails with ClassCastException at its cast,
		// except the list's element type, which is not checked here.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("error"), (String)params.getOrDefault("prefillUrl", ""), (java.util.List<String>)params.get("enabledSources"));
	}
}
