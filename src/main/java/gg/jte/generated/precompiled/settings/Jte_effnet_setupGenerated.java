/*
 * Renders the settings panel for the effnet plugin as two HTML sections written in order to one
 * output. The first section lists each environment check from the page view with a state icon and
 * adds an ffmpeg download link when the second check failed. The second section shows the models
 * folder with open and copy buttons. If the models are not ready it adds manual-install
 * instructions and, when downloading is supported, a licence notice, a progress fragment and a
 * download form. All text comes from the EffnetPageView or from Messages.t keys, and renderMap
 * adapts a parameter map to the typed render call.
 */
package gg.jte.generated.precompiled.settings;

import java.util.Map;

public final class Jte_effnet_setupGenerated {
	public static final String JTE_NAME = "settings/_effnet_setup.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,8,8,8,10,10,10,12,12,14,14,14,15,15,16,16,16,17,17,18,18,18,19,19,20,20,20,21,21,23,23,25,25,25,26,26,27,27,27,28,28,33,33,33,37,37,37,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,45,45,45,45,45,45,45,45,45,46,46,46,46,46,46,46,46,46,47,47,47,47,47,47,47,47,47,53,53,53,55,55,56,56,56,57,57,58,58,58,59,59,59,63,63,63,64,64,64,68,68,70,70,70,70,70,70,70,70,70,70,70,70,70,71,71,71,73,73,76,76,76,78,78,79,79,79,80,80,80,82,82,82,84,84,84,86,86,87,87,92,92,92,95,95,95,98,98,99,99,100,100,100,101,101,102,102,104,0,0,4,0,0,0};
	/**
	 * Writes the whole panel top to bottom in one pass, so the order of the write calls is the
	 * order of the HTML. page must not be null because its accessors are called directly.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.EffnetPageView page) {
		jteOutput.writeContent("\n<section class=\"card settings-hub-card plugin-section effnet-setup\" id=\"effnet-setup\">\n    <header>\n        <h3>");
		// Each setContext call tells the jte output which element or attribute the next
		// writeUserContent lands in, so that the value is escaped for that spot; setting it to the
		// wrong tag or attribute changes the escaping.
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.setup.title"));
		jteOutput.writeContent("</h3>\n    </header>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.setup.intro"));
		jteOutput.writeContent("</p>\n    <ul class=\"effnet-status\">\n        ");
		// One list item per check, in the order page.checks() returns them; an empty list renders
		// an empty ul.
		for (var check : page.checks()) {
			jteOutput.writeContent("\n        <li>\n            <span class=\"effnet-status-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(check.label());
			jteOutput.writeContent("</span>\n            ");
			if (check.state() == fr.zalritia.diggo.lib.web.EffnetPageView.State.OK) {
				jteOutput.writeContent("\n            <span class=\"plugin-state is-ready\"><i class=\"fa-solid fa-circle-check\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(check.text());
				jteOutput.writeContent("</span>\n            ");
			}
			else if (check.state() == fr.zalritia.diggo.lib.web.EffnetPageView.State.FAILED) {
				jteOutput.writeContent("\n            <span class=\"plugin-state is-todo\"><i class=\"fa-solid fa-triangle-exclamation\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(check.text());
				jteOutput.writeContent("</span>\n            ");
			}
			else {
				jteOutput.writeContent("\n            <span class=\"plugin-state\"><i class=\"fa-solid fa-circle-question\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(check.text());
				jteOutput.writeContent("</span>\n            ");
			}
			jteOutput.writeContent("\n        </li>\n        ");
		}
		jteOutput.writeContent("\n    </ul>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.setup.checked"));
		jteOutput.writeContent("</p>\n    ");
		// Reads the check at index 1 directly, so page.checks() must hold at least two entries or
		// List.get throws IndexOutOfBoundsException. Only that one check decides whether the
		// ffmpeg download link appears; a failure of any other check does not show it.
		if (page.checks().get(1).state() == fr.zalritia.diggo.lib.web.EffnetPageView.State.FAILED) {
			jteOutput.writeContent("\n    <p><a href=\"https://ffmpeg.org/download.html\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.ffmpeg.link"));
			jteOutput.writeContent("</a></p>\n    ");
		}
		jteOutput.writeContent("\n</section>\n\n<section class=\"card settings-hub-card plugin-section effnet-models\" id=\"effnet-models\">\n    <header>\n        <h3>");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.title"));
		// The same modelsDir value appears three times: as visible text here, then as
		// data-open-folder and data-copy on the two buttons below.
		jteOutput.writeContent("</h3>\n    </header>\n    <div class=\"file-path\" style=\"margin:0\">\n        <span class=\"file-path-copyable\">\n            <span class=\"file-path-text\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(page.modelsDir());
		jteOutput.writeContent("</span>\n            <span class=\"file-path-actions\">\n                <button type=\"button\" class=\"btn-open-folder\"\n                       ");
		// Attribute values are held in a local first so that jte can check them before writing;
		// when isAttributeRendered rejects the value (for example null), the whole
		// data-open-folder attribute is left out rather than written empty.
		var __jte_html_attribute_0 = page.modelsDir();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-open-folder=\"");
			jteOutput.setContext("button", "data-open-folder");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			// The context is reset to the button tag with no attribute once the closing quote is
			// due, so that later writes are not escaped as attribute content.
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n                       ");
		var __jte_html_attribute_1 = fr.zalritia.diggo.lib.web.Messages.t("common.open_folder");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-regular fa-folder-open\" aria-hidden=\"true\"></i>\n                </button>\n                <button type=\"button\" class=\"btn-copy-path\"\n                       ");
		var __jte_html_attribute_2 = page.modelsDir();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-copy=\"");
			jteOutput.setContext("button", "data-copy");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n                       ");
		// The copy button uses the same js.copy.copy message for both title and aria-label, so it
		// is looked up twice, once for each attribute.
		var __jte_html_attribute_3 = fr.zalritia.diggo.lib.web.Messages.t("js.copy.copy");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_3);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n                       ");
		var __jte_html_attribute_4 = fr.zalritia.diggo.lib.web.Messages.t("js.copy.copy");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-regular fa-copy\" aria-hidden=\"true\"></i>\n                </button>\n            </span>\n        </span>\n    </div>\n    <p class=\"settings-hub-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.folder.hint"));
		jteOutput.writeContent("</p>\n\n    ");
		// When page.ready() is true only the installed message is shown; the manual table, curl
		// commands, licence block and download form are all inside the else branch.
		if (page.ready()) {
			jteOutput.writeContent("\n    <p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.installed"));
			jteOutput.writeContent("</p>\n    ");
		}
		else {
			jteOutput.writeContent("\n    <h4>");
			jteOutput.setContext("h4", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.manual.title"));
			jteOutput.writeContent("</h4>\n    <p class=\"settings-hub-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.manual.text"));
			jteOutput.writeContent("</p>\n    <table class=\"effnet-files\">\n        <thead>\n            <tr>\n                <th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.file"));
			jteOutput.writeContent("</th>\n                <th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.size"));
			jteOutput.writeContent("</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
			// One table row per model file; the file name is the link text and size is written as
			// plain escaped text.
			for (var file : page.files()) {
				jteOutput.writeContent("\n            <tr>\n                <td><a");
				// A file whose url fails isAttributeRendered (for example null) still renders its
				// anchor and name, just with no href.
				var __jte_html_attribute_5 = file.url();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(file.name());
				jteOutput.writeContent("</a></td>\n                <td>");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(file.size());
				jteOutput.writeContent("</td>\n            </tr>\n            ");
			}
			jteOutput.writeContent("\n        </tbody>\n    </table>\n    <pre class=\"dev-mcp-snippet\">");
			jteOutput.setContext("pre", null);
			// The curl commands go inside a pre element, so their line breaks are kept, and they
			// are escaped like any other user content.
			jteOutput.writeUserContent(page.curlCommands());
			jteOutput.writeContent("</pre>\n\n    ");
			// canDownload picks between the licence-and-download block and a single unsupported
			// message; the manual instructions above are shown in both cases.
			if (page.canDownload()) {
				jteOutput.writeContent("\n    <h4>");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.licence.title"));
				jteOutput.writeContent("</h4>\n    <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.licence.text"));
				jteOutput.writeContent("</p>\n    <p class=\"settings-hub-hint\">\n        <a href=\"https://essentia.upf.edu/models.html\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.licence.link"));
				jteOutput.writeContent("</a>\n        ·\n        <a href=\"https://creativecommons.org/licenses/by-nc-sa/4.0/\" target=\"_blank\" rel=\"noopener noreferrer\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.licence.terms"));
				jteOutput.writeContent("</a>\n    </p>\n    ");
				// Delegates the progress display to the progress renderer, passing the same output
				// and interceptor so its HTML is written in place at this point; page.download()
				// must not be null, because it is dereferenced again just below.
				gg.jte.generated.precompiled.settings.Jte_effnet_models_progressGenerated.render(jteOutput, jteHtmlInterceptor, page.download());
				jteOutput.writeContent("\n    ");
				// The form is omitted only while the download job is RUNNING, so a second download
				// cannot be started from this page during one; every other job state shows it.
				if (page.download().state() != fr.zalritia.diggo.lib.web.EffnetModelsDownloadJob.State.RUNNING) {
					// The submit button starts disabled, and the inline onchange handler sets its
					// disabled flag to the opposite of the checkbox, so the form can be sent only
					// after the licence box is ticked; acceptLicense is sent as true only when
					// checked.
					jteOutput.writeContent("\n    <form method=\"post\" action=\"/settings/plugins/effnet/models/download\" hx-boost=\"false\">\n        <label class=\"settings-checkbox-label\">\n            <input type=\"checkbox\" id=\"effnet-accept\" name=\"acceptLicense\" value=\"true\"\n                   onchange=\"document.getElementById('effnet-download').disabled = !this.checked\">\n            ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.licence.accept"));
					jteOutput.writeContent("\n        </label>\n        <div class=\"settings-panel-actions\">\n            <button class=\"btn-save\" id=\"effnet-download\" type=\"submit\" disabled=\"true\"><i class=\"fa-solid fa-download\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.download"));
					jteOutput.writeContent("</button>\n        </div>\n    </form>\n    ");
				}
				jteOutput.writeContent("\n    ");
			}
			else {
				jteOutput.writeContent("\n    <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.models.unsupported"));
				jteOutput.writeContent("</p>\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</section>\n");
	}
	/**
	 * Map-based entry point: it looks up the page parameter by name and forwards to render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "page" key yields null, which then fails on the first page accessor, and a
		// value of another type fails the cast with ClassCastException.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.EffnetPageView)params.get("page"));
	}
}
