package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RenameTemplatePreview;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The first rename step: the error of the last attempt, the template and root form (_config_form,
 * with its live preview) and the button that plans the renames (POST /cleanup/rename/plan).
 */
public final class Jte_step_planGenerated {
	public static final String JTE_NAME = "rename/_step_plan.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,15,15,16,16,18,18,20,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String template, String rootDir, String errorMsg, boolean saved, RenameTemplatePreview preview) {
		jteOutput.writeContent("\n<section class=\"rename-step rename-step-plan\">\n");
		if (errorMsg != null && !errorMsg.isEmpty()) {
			jteOutput.writeContent("    <div class=\"flash-error\" role=\"alert\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(errorMsg);
			jteOutput.writeContent("</div>\n");
		}
		jteOutput.writeContent("    ");
		Jte_config_formGenerated.render(jteOutput, jteHtmlInterceptor, template, rootDir, preview, saved);
		jteOutput.writeContent("\n    <form method=\"post\" action=\"/cleanup/rename/plan\" hx-boost=\"false\" class=\"rename-plan-form\">\n        <button type=\"submit\" class=\"btn-primary\"><i class=\"fa-solid fa-list-check\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rename.files_heading"));
		jteOutput.writeContent("</button>\n    </form>\n    <details class=\"rename-history\" hx-get=\"/cleanup/rename/undo\" hx-trigger=\"toggle once\" hx-target=\"find .rename-history-body\" hx-swap=\"innerHTML\" hx-select=\"unset\">\n        <summary><i class=\"fa-solid fa-clock-rotate-left\" aria-hidden=\"true\"></i></summary>\n        <div class=\"rename-history-body\"></div>\n    </details>\n</section>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.getOrDefault("template", ""), (String)params.getOrDefault("rootDir", ""), (String)params.getOrDefault("errorMsg", ""), (boolean)params.getOrDefault("saved", false), (RenameTemplatePreview)params.getOrDefault("preview", null));
	}
}
