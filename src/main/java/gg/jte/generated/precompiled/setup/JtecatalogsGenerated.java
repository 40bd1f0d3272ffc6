/*
 * Renders the catalogs step of the setup wizard as a fixed page that takes no values of its own.
 * render writes a leading newline, then gives JtelayoutGenerated a localized page title and an
 * anonymous HtmlContent whose writeTo emits the wizard body, so the layout decides where that body
 * lands. The body holds the language switcher and stepper, localized text, and a form that posts
 * to /setup/catalogs with a back link to the music step. renderMap serves callers that pass
 * parameters by name, and it throws the map away.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.Jte_language_switcherGenerated;
import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class JtecatalogsGenerated {
	public static final String JTE_NAME = "setup/catalogs.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,2,2,2,4,4,5,5,8,8,8,9,9,9,14,14,14,15,15,15,20,20,20,21,21,21,26,26,26,27,27,27,32,32,32,33,0,0,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("\n");
		// The body is handed over as a callback, so none of its markup is written until the layout
		// calls writeTo; text written before or after this call surrounds the whole layout, not
		// the card.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.setup"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"setup-wizard\">\n    ");
				Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/setup?step=catalogs", "compact");
				jteOutput.writeContent("\n    ");
				Jte_stepperGenerated.render(jteOutput, jteHtmlInterceptor, "catalogs");
				jteOutput.writeContent("\n\n    <div class=\"setup-card\">\n        <h2>");
				// Each setContext names the element the next value sits in, so writeUserContent
				// escapes the localized string as text for that element, while writeContent writes
				// its markup unchanged.
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.title"));
				jteOutput.writeContent("</h2>\n        <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.hint"));
				jteOutput.writeContent("</p>\n\n        <div class=\"setup-found\">\n            <span class=\"setup-mark ok\">✓</span>\n            <div>\n                <div class=\"setup-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.names"));
				jteOutput.writeContent("</div>\n                <div class=\"setup-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.ready"));
				jteOutput.writeContent("</div>\n            </div>\n        </div>\n\n        <details class=\"setup-optional\">\n            <summary>");
				jteOutput.setContext("summary", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.optional_summary"));
				jteOutput.writeContent("</summary>\n            <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.catalogs.optional_body"));
				jteOutput.writeContent("</p>\n        </details>\n\n        <form method=\"post\" action=\"/setup/catalogs\" hx-boost=\"false\">\n            <div class=\"setup-foot\">\n                <a class=\"btn-link\" href=\"/setup?step=music\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("setup.back"));
				jteOutput.writeContent("</a>\n                <button class=\"btn-primary\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.done"));
				jteOutput.writeContent("</button>\n            </div>\n        </form>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Nothing is read from the map, so any entries in params, including misspelled keys, are
		// silently ignored.
		render(jteOutput, jteHtmlInterceptor);
	}
}
