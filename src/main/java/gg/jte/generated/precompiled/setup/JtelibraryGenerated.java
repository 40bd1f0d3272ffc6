/*
 * Renders the library step of the setup wizard inside the shared layout. It writes a compact
 * language switcher, the stepper marked at library, and a title and hint. Then come an optional
 * error, either a demo-library warning or the found path, an optional schema compatibility notice,
 * and the form that posts the database path to /setup/library. All state comes in through render's
 * parameters. renderMap only unpacks a map into them with a plain get and applies no defaults.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.Jte_language_switcherGenerated;
import gg.jte.generated.precompiled.Jte_schema_compatGenerated;
import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class JtelibraryGenerated {
	public static final String JTE_NAME = "setup/library.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,9,9,9,11,11,12,12,15,15,15,16,16,16,18,18,19,19,19,20,20,22,22,26,26,26,27,27,27,30,30,34,34,34,35,35,35,38,38,40,40,42,42,42,43,43,45,45,48,48,48,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,50,51,51,51,53,53,53,54,54,54,59,59,59,60,0,0,3,4,5,6,7,0,0,0};
	/**
	 * error must be non-null, with "" meaning no error. report may be null, which hides the
	 * compatibility notice.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, boolean demoLibrary, String libraryPath, String configuredPath, String error, SchemaDriftReport report) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.setup"), new HtmlContent() {
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"setup-wizard\">\n    ");
				// The switcher is given this step's own URL and the compact variant.
				Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/setup?step=library", "compact");
				jteOutput.writeContent("\n    ");
				Jte_stepperGenerated.render(jteOutput, jteHtmlInterceptor, "library");
				jteOutput.writeContent("\n\n    <div class=\"setup-card\">\n        <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("setup.library.title"));
				jteOutput.writeContent("</h2>\n        <p class=\"setup-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("setup.library.hint"));
				jteOutput.writeContent("</p>\n\n        ");
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n        ");
				}
				jteOutput.writeContent("\n\n        ");
				// demoLibrary chooses between two blocks, and exactly one is written. The warning
				// block reports that no library was found and that a demo was loaded; the success
				// block shows libraryPath.
				if (demoLibrary) {
					jteOutput.writeContent("\n        <div class=\"setup-found warn\">\n            <span class=\"setup-mark warn\">!</span>\n            <div>\n                <div class=\"setup-status\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("setup.library.not_found"));
					jteOutput.writeContent("</div>\n                <div class=\"setup-path\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("setup.library.demo_loaded"));
					jteOutput.writeContent("</div>\n            </div>\n        </div>\n        ");
				} else {
					jteOutput.writeContent("\n        <div class=\"setup-found\">\n            <span class=\"setup-mark ok\">✓</span>\n            <div>\n                <div class=\"setup-status\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("setup.library.found"));
					jteOutput.writeContent("</div>\n                <div class=\"setup-path\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(libraryPath);
					jteOutput.writeContent("</div>\n            </div>\n        </div>\n        ");
				}
				jteOutput.writeContent("\n\n        ");
				// The notice wraps the shared schema compatibility template and is written only
				// when a drift report is supplied.
				if (report != null) {
					jteOutput.writeContent("\n        <div class=\"notice notice-warning\">\n            <h3><i class=\"fa-solid fa-triangle-exclamation\"></i> ");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(Messages.t("home.compat.title"));
					jteOutput.writeContent("</h3>\n            ");
					Jte_schema_compatGenerated.render(jteOutput, jteHtmlInterceptor, report);
					jteOutput.writeContent("\n        </div>\n        ");
				}
				jteOutput.writeContent("\n\n        <form method=\"post\" action=\"/setup/library\" hx-boost=\"false\">\n            <label class=\"setup-field-label\" for=\"setup-database-path\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("setup.library.field"));
				// The input posts under rekordbox.path, and its id matches the label's for
				// attribute.
				jteOutput.writeContent("</label>\n            <input id=\"setup-database-path\" type=\"text\" name=\"rekordbox.path\"\n                   class=\"setup-path-input\"");
				// A null configuredPath leaves the value attribute out altogether, so the field
				// starts empty and shows its placeholder.
				var __jte_html_attribute_0 = configuredPath;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// The placeholder goes through the same check, so the attribute is written only if
				// the message lookup passes isAttributeRendered.
				var placeholder_jte_html_attribute_0 = Messages.t("setup.library.placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(placeholder_jte_html_attribute_0)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(placeholder_jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// type="button" keeps the browse button from submitting the form.
				jteOutput.writeContent(">\n            <button class=\"btn-link\" type=\"button\" data-pick=\"file\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.browse"));
				jteOutput.writeContent("</button>\n            <div class=\"setup-foot\">\n                <a class=\"btn-link\" href=\"/setup\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("setup.back"));
				// This button sends the path to /setup/library. hx-boost="false" on the form stops
				// htmx from turning that into a boosted request.
				jteOutput.writeContent("</a>\n                <button class=\"btn-primary\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("setup.next"));
				jteOutput.writeContent("</button>\n            </div>\n        </form>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// demoLibrary must be present and non-null because its cast unboxes. error must be present
		// for the isEmpty check in render.
		render(jteOutput, jteHtmlInterceptor, (boolean)params.get("demoLibrary"), (String)params.get("libraryPath"), (String)params.get("configuredPath"), (String)params.get("error"), (SchemaDriftReport)params.get("report"));
	}
}
