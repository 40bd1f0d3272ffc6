package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The rename offer card of a track (lazy-loaded into the banner from /tracks/{id}/rename-offer):
 * the change box (old name → new name, full paths on hover) and the form posted to the same URL
 * with action rename or ignore, the template, the top folder and the remember choice
 * (ask, always, never). The template field refreshes the example from exampleUrl; the pending
 * count comes from countUrl.
 */
public final class Jte_offerGenerated {
	public static final String JTE_NAME = "rename/_offer.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,17,17,18,18,20,20,22,22,24,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String oldName, String newName, String oldPath, String newPath, String template, String rootDir, String remember, int count, String countUrl, String exampleUrl, String trackId) {
		jteOutput.writeContent("\n<div class=\"rename-offer\" data-track-id=\"");
		jteOutput.setContext("div", "data-track-id");
		jteOutput.writeUserContent(trackId);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-count=\"");
		jteOutput.setContext("div", "data-count");
		jteOutput.writeUserContent(count);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\" data-count-url=\"");
		jteOutput.setContext("div", "data-count-url");
		jteOutput.writeUserContent(countUrl);
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n    <div class=\"rename-offer-change\">\n        <code title=\"");
		jteOutput.setContext("code", "title");
		jteOutput.writeUserContent(oldPath);
		jteOutput.setContext("code", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(oldName);
		jteOutput.writeContent("</code> → <code class=\"rename-offer-new\" title=\"");
		jteOutput.setContext("code", "title");
		jteOutput.writeUserContent(newPath);
		jteOutput.setContext("code", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(newName);
		jteOutput.writeContent("</code>\n    </div>\n    <form class=\"rename-offer-form\" method=\"post\" action=\"/tracks/");
		jteOutput.setContext("form", "action");
		jteOutput.writeUserContent(trackId + "/rename-offer");
		jteOutput.setContext("form", null);
		jteOutput.writeContent("\" hx-post=\"/tracks/");
		jteOutput.setContext("form", "hx-post");
		jteOutput.writeUserContent(trackId + "/rename-offer");
		jteOutput.setContext("form", null);
		jteOutput.writeContent("\" hx-swap=\"none\">\n        <label class=\"field-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.template_label"));
		jteOutput.writeContent("</span>\n            <input class=\"field-input\" type=\"text\" name=\"template\" value=\"");
		jteOutput.setContext("input", "value");
		jteOutput.writeUserContent(template);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" hx-get=\"");
		jteOutput.setContext("input", "hx-get");
		jteOutput.writeUserContent(exampleUrl);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" hx-trigger=\"input changed delay:400ms\" hx-include=\"closest form\" hx-target=\"next .rename-offer-example\" hx-select=\"unset\"></label>\n        <div class=\"rename-offer-example\"></div>\n        <label class=\"field-row\"><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.root_label"));
		jteOutput.writeContent("</span>\n            <input class=\"field-input\" type=\"text\" name=\"rootDir\" value=\"");
		jteOutput.setContext("input", "value");
		jteOutput.writeUserContent(rootDir);
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"></label>\n        <fieldset class=\"rename-offer-remember\">\n");
		for (String choice : new String[] {"ask", "always", "never"}) {
			jteOutput.writeContent("            <label><input type=\"radio\" name=\"remember\" value=\"");
			jteOutput.writeContent(choice);
			jteOutput.writeContent("\"");
			if (choice.equals(remember)) {
				jteOutput.writeContent(" checked");
			}
			jteOutput.writeContent("> ");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(Messages.t("rename.auto." + choice));
			jteOutput.writeContent("</label>\n");
		}
		jteOutput.writeContent("        </fieldset>\n        <div class=\"form-actions\">\n            <button type=\"submit\" name=\"action\" value=\"rename\" class=\"btn-primary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rename.offer.pending.action"));
		jteOutput.writeContent("</button>\n            <button type=\"submit\" name=\"action\" value=\"ignore\" class=\"btn-secondary\">×</button>\n        </div>\n    </form>\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("oldName"), (String)params.get("newName"), (String)params.get("oldPath"), (String)params.get("newPath"), (String)params.getOrDefault("template", ""), (String)params.getOrDefault("rootDir", ""), (String)params.getOrDefault("remember", "ask"), (int)params.getOrDefault("count", 0), (String)params.getOrDefault("countUrl", ""), (String)params.getOrDefault("exampleUrl", ""), (String)params.get("trackId"));
	}
}
