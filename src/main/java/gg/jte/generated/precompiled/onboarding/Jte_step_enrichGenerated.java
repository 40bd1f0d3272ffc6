/*
 * Renders the enrichment step of onboarding as an HTML fragment: a localized title and hint, an
 * extra hint when the view reports no enrich criteria, then up to two headed lists of plugin
 * cards, recommended first and others second. Each card is drawn by the enrich plugin renderer
 * straight into the same output, so cards share this method's output stream and escaping context.
 * renderMap only unwraps the view from a parameter map and hands it to render.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_enrichGenerated {
	public static final String JTE_NAME = "onboarding/_step_enrich.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,6,7,7,7,8,8,9,9,9,10,10,11,11,12,12,12,14,14,15,15,16,16,18,18,19,19,20,20,20,22,22,23,23,24,24,26,26,27,0,0,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		// tabindex -1 lets script move focus to the heading without putting it in the keyboard tab
		// order.
		jteOutput.writeContent("\n<h2 class=\"onb-title\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.enrich.title"));
		jteOutput.writeContent("</h2>\n<p class=\"onb-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.enrich.hint"));
		jteOutput.writeContent("</p>\n");
		// This hint is written in addition to the general one above, not in place of it.
		if (view.noEnrichCriteria()) {
			jteOutput.writeContent("\n    <p class=\"onb-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.enrich.no_criteria"));
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("\n");
		// An empty recommended list drops the heading and wrapper div entirely, so no empty
		// section is written; the others list below follows the same rule.
		if (!view.enrichRecommended().isEmpty()) {
			jteOutput.writeContent("\n    <h3 class=\"onb-sub\">");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.enrich.recommended"));
			jteOutput.writeContent("</h3>\n    <div class=\"onb-list\">\n        ");
			// Cards keep the list's order, and each one writes directly into jteOutput with the
			// same interceptor passed on.
			for (var card : view.enrichRecommended()) {
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.onboarding.Jte_enrich_pluginGenerated.render(jteOutput, jteHtmlInterceptor, card);
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </div>\n");
		}
		jteOutput.writeContent("\n");
		if (!view.enrichOthers().isEmpty()) {
			jteOutput.writeContent("\n    <h3 class=\"onb-sub\">");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.enrich.others"));
			jteOutput.writeContent("</h3>\n    <div class=\"onb-list\">\n        ");
			for (var card : view.enrichOthers()) {
				jteOutput.writeContent("\n            ");
				gg.jte.generated.precompiled.onboarding.Jte_enrich_pluginGenerated.render(jteOutput, jteHtmlInterceptor, card);
				jteOutput.writeContent("\n        ");
			}
			jteOutput.writeContent("\n    </div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "view" entry yields null, and render then fails on its first view call; a
		// value of another type fails this cast.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
