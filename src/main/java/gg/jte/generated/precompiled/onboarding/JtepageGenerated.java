/*
 * Renders onboarding as a standalone page. The site layout, titled with the intro aria message,
 * wraps a section holding the same dialog that is used as a modal. renderMap only pulls the view
 * from the map.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;

import gg.jte.generated.precompiled.JtelayoutGenerated;

public final class JtepageGenerated {
	public static final String JTE_NAME = "onboarding/page.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,5,5,6,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n");
		// The title reuses the dialog's aria message. The anonymous HtmlContent writes the section
		// only when the layout calls writeTo.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("onboarding.intro.aria"), new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("<section class=\"onb-page\">");
				Jte_dialogGenerated.render(jteOutput, jteHtmlInterceptor, view);
				jteOutput.writeContent("</section>");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing "view" key passes null down to the dialog and screen fragments.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
