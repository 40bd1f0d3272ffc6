/*
 * Renders the filesystem step of the setup wizard: a form that posts the primary root directory
 * and extra roots to /setup/filesystem, filled in from the caller's values. render gives the
 * layout a localized title and an anonymous HtmlContent. Inside writeTo come the language switcher
 * and stepper, then an optional error banner, then the two fields, a back link to /setup and a
 * submit button. renderMap reads three named String entries from a map and passes them to render
 * in the same order.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.Jte_language_switcherGenerated;
import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class JtefilesystemGenerated {
	public static final String JTE_NAME = "setup/filesystem.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,8,8,9,9,12,12,12,13,13,13,15,15,16,16,16,17,17,20,20,20,22,22,22,22,22,22,22,22,22,23,23,23,25,25,25,27,27,27,27,27,27,27,27,27,27,27,27,30,30,30,31,31,31,36,36,36,37,0,0,2,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String rootDir, String extraRoots, String error) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.setup"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"setup-wizard\">\n    ");
				Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/setup?step=filesystem", "compact");
				jteOutput.writeContent("\n    ");
				Jte_stepperGenerated.render(jteOutput, jteHtmlInterceptor, "filesystem");
				jteOutput.writeContent("\n\n    <div class=\"setup-card\">\n        <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("setup.filesystem.title"));
				jteOutput.writeContent("</h2>\n        <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.filesystem.hint"));
				jteOutput.writeContent("</p>\n\n        ");
				// error must be non-null: an empty string means no banner, and any other text is
				// escaped into a flash-error div; a null here throws a NullPointerException.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n        ");
				}
				jteOutput.writeContent("\n\n        <form method=\"post\" action=\"/setup/filesystem\" hx-boost=\"false\">\n            <label class=\"setup-field-label\" for=\"setup-fs-root\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("settings.library.panel.filesystem.primary"));
				jteOutput.writeContent("</label>\n            <input id=\"setup-fs-root\" type=\"text\" name=\"rename.rootDir\"\n                   class=\"setup-path-input\"");
				// rootDir is written as the input's value only when
				// TemplateUtils.isAttributeRendered accepts it; otherwise the whole value
				// attribute is left out, so the field starts empty rather than showing a blank
				// quoted value.
				var __jte_html_attribute_0 = rootDir;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" value=\"");
					// The context switches to the value attribute so the path is escaped for a
					// quoted attribute. It has to go back to element level before the closing
					// quote, or the text that follows would be escaped under the wrong rules.
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <button class=\"btn-link\" type=\"button\" data-pick=\"dir\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.browse"));
				jteOutput.writeContent("</button>\n\n            <label class=\"setup-field-label\" for=\"setup-fs-extras\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("settings.library.panel.filesystem.extra_roots"));
				jteOutput.writeContent("</label>\n            <textarea id=\"setup-fs-extras\" name=\"extraRoots\" class=\"setup-path-input setup-textarea\"\n                      rows=\"3\"");
				// The placeholder follows the same rule as the value above: a localized hint that
				// isRendered rejects leaves the textarea with no placeholder attribute.
				var placeholder_jte_html_attribute_0 = Messages.t("setup.filesystem.extra_placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(placeholder_jte_html_attribute_0)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("textarea", "placeholder");
					jteOutput.writeUserContent(placeholder_jte_html_attribute_0);
					jteOutput.setContext("textarea", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("textarea", null);
				// extraRoots becomes the textarea's body and is escaped as element text, so any
				// line breaks in it are kept.
				jteOutput.writeUserContent(extraRoots);
				jteOutput.writeContent("</textarea>\n\n            <div class=\"setup-foot\">\n                <a class=\"btn-link\" href=\"/setup\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("setup.back"));
				jteOutput.writeContent("</a>\n                <button class=\"btn-primary\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.next"));
				jteOutput.writeContent("</button>\n            </div>\n        </form>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Each entry is cast to String with no default. A missing key yields null, and a missing
		// "error" in particular reaches the isEmpty check in render and throws; a value that is
		// not a String fails the cast with a ClassCastException.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("rootDir"), (String)params.get("extraRoots"), (String)params.get("error"));
	}
}
