/*
 * Renders the source step of the setup wizard by handing the shared layout a page title and an
 * anonymous content block, so the layout decides where the body lands. The body writes, in order:
 * the compact language switcher, the stepper marked at the source step, the localized title and
 * hint, an error flash when one is set, the source cards, and a back link to the license page.
 * Every dynamic text goes through writeUserContent after setContext names the enclosing element,
 * so it is escaped for that element's body.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * First-run wizard, source step: the source cards with the detected Rekordbox
 * version, an optional error flash and a link back to the license step.
 */
public final class JtesourceGenerated {
	public static final String JTE_NAME = "setup/source.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,5,5,5,7,7,8,8,11,11,11,12,12,12,14,14,15,15,15,16,16,18,25,28,28,28,32,32,32,33,0,0,2,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String error, String rekordboxVersion) {
		jteOutput.writeContent("\n");
		// The anonymous HtmlContent is not written at this point; its writeTo runs only when the
		// layout calls it, using the output the layout passes in, which shadows the outer
		// jteOutput.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.setup"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"setup-wizard\">\n    ");
				gg.jte.generated.precompiled.Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/setup","compact");
				jteOutput.writeContent("\n    ");
				gg.jte.generated.precompiled.setup.Jte_stepperGenerated.render(jteOutput, jteHtmlInterceptor, "source");
				jteOutput.writeContent("\n\n    <div class=\"setup-card\">\n        <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("setup.source.title"));
				jteOutput.writeContent("</h2>\n        <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.source.hint"));
				jteOutput.writeContent("</p>\n\n        ");
				// error must be non-null: an empty string skips the flash entirely, while null
				// fails at isEmpty, and renderMap passes null when the map has no error key.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n        ");
				}
				jteOutput.writeContent("\n\n        ");
				// The cards get the path /setup/source and the detected version, and the remaining
				// arguments are fixed constants for this step.
				gg.jte.generated.precompiled.setup.Jte_source_cardsGenerated.render(jteOutput, jteHtmlInterceptor, "/setup/source", rekordboxVersion, "", false, false, false, null);
				jteOutput.writeContent("\n\n        <div class=\"setup-foot\">\n            <a class=\"btn-link\" href=\"/license\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("setup.back"));
				jteOutput.writeContent("</a>\n        </div>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("error"), (String)params.get("rekordboxVersion"));
	}
}
