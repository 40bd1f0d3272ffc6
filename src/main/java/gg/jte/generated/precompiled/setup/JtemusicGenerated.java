/*
 * Renders the music step of the setup wizard. It shows the current music root both as a
 * confirmation line and as an editable path field, in a form that posts to /setup/music. render
 * takes rootDir, the back link target and an error message, and the layout gets a localized title
 * plus an anonymous HtmlContent. Its writeTo writes the switcher, stepper, optional error, status
 * block and form, in that order. Unlike the filesystem step, the back link target comes from the
 * caller, and renderMap reads all three values from a map by name.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.Jte_language_switcherGenerated;
import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class JtemusicGenerated {
	public static final String JTE_NAME = "setup/music.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,6,6,6,8,8,9,9,12,12,12,13,13,13,15,15,16,16,16,17,17,22,22,22,23,23,23,28,28,28,30,30,30,30,30,30,30,30,30,31,31,31,33,33,33,33,33,33,33,33,33,33,33,33,34,34,34,39,39,39,40,0,0,2,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String rootDir, String backHref, String error) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.setup"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"setup-wizard\">\n    ");
				Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/setup?step=music", "compact");
				jteOutput.writeContent("\n    ");
				Jte_stepperGenerated.render(jteOutput, jteHtmlInterceptor, "music");
				jteOutput.writeContent("\n\n    <div class=\"setup-card\">\n        <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("setup.music.title"));
				jteOutput.writeContent("</h2>\n        <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.music.hint"));
				jteOutput.writeContent("</p>\n\n        ");
				// This banner keeps the same rule as the filesystem step: an empty string hides
				// it, null throws, and any other text is escaped into the div.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n        ");
				}
				jteOutput.writeContent("\n\n        <div class=\"setup-found\">\n            <span class=\"setup-mark ok\">✓</span>\n            <div>\n                <div class=\"setup-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("setup.music.status"));
				jteOutput.writeContent("</div>\n                <div class=\"setup-path\">");
				jteOutput.setContext("div", null);
				// rootDir appears twice, once here as escaped text under the status line and again
				// as the input's value, so both show the same path.
				jteOutput.writeUserContent(rootDir);
				jteOutput.writeContent("</div>\n            </div>\n        </div>\n\n        <form method=\"post\" action=\"/setup/music\" hx-boost=\"false\">\n            <label class=\"setup-field-label\" for=\"setup-music-path\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("setup.step.music"));
				// The field name is the same one the filesystem form uses, so both steps send the
				// root directory under one parameter name.
				jteOutput.writeContent("</label>\n            <input id=\"setup-music-path\" type=\"text\" name=\"rename.rootDir\"\n                   class=\"setup-path-input\"");
				var __jte_html_attribute_0 = rootDir;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <button class=\"btn-link\" type=\"button\" data-pick=\"dir\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.browse"));
				jteOutput.writeContent("</button>\n            <div class=\"setup-foot\">\n                <a class=\"btn-link\"");
				// backHref is escaped for an href attribute and written only when
				// isAttributeRendered accepts it; when it does not, the anchor has no href and so
				// is not a link.
				var __jte_html_attribute_1 = backHref;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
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
		// Entries are cast to String with no default, so a map without an "error" key makes render
		// throw at its isEmpty check.
		render(jteOutput, jteHtmlInterceptor, (String)params.get("rootDir"), (String)params.get("backHref"), (String)params.get("error"));
	}
}
