/*
 * Renders the welcome step: a heading built from a localized lead-in and a separately styled brand
 * span, then a lead paragraph whose message key the view chooses. The body text can therefore vary
 * with view state while the heading stays fixed, and the heading also carries the id onb-title.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_welcomeGenerated {
	public static final String JTE_NAME = "onboarding/_step_welcome.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,6,6,6,7,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<h2 id=\"onb-title\" class=\"onb-title onb-title--welcome\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.welcome.title_before"));
		jteOutput.writeContent(" <span class=\"onb-brand\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.welcome.brand"));
		jteOutput.writeContent("</span></h2>\n<p class=\"onb-lead\">");
		jteOutput.setContext("p", null);
		// The key from the view is translated at render time, and the translated text, not the
		// key, is escaped as paragraph content.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(view.welcomeBodyKey()));
		jteOutput.writeContent("</p>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
