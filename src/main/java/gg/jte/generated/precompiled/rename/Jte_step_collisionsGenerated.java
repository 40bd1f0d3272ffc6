package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.MovePlan;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The rename step shown while the plan has collisions: the notice that nothing can be applied
 * until they are solved, the collisions (_fragment_collisions), and the reset button that goes
 * back to the template (POST /cleanup/rename/reset).
 */
public final class Jte_step_collisionsGenerated {
	public static final String JTE_NAME = "rename/_step_collisions.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, MovePlan plan) {
		jteOutput.writeContent("\n<section class=\"rename-step rename-step-collisions\">\n    <div class=\"flash-error\" role=\"alert\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("rename.collisions_blocked"));
		jteOutput.writeContent("</div>\n    ");
		Jte_fragment_collisionsGenerated.render(jteOutput, jteHtmlInterceptor, plan.collisions());
		jteOutput.writeContent("\n    <form method=\"post\" action=\"/cleanup/rename/reset\" hx-boost=\"false\">\n        <button type=\"submit\" class=\"btn-secondary\"><i class=\"fa-solid fa-pen\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rename.edit_template_root"));
		jteOutput.writeContent("</button>\n    </form>\n</section>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (MovePlan)params.get("plan"));
	}
}
