/*
 * Renders the license step: a localized title and hint, an alert paragraph when the view carries
 * an error, then a labelled text input named licenseKey whose placeholder comes from the message
 * catalog. The input gets no value attribute, so a key typed earlier is not written back into the
 * field when the step is drawn again.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_licenseGenerated {
	public static final String JTE_NAME = "onboarding/_step_license.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,6,6,6,7,7,8,8,8,9,9,10,10,10,11,11,11,11,11,11,11,11,11,12,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<h2 class=\"onb-title\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.license.title"));
		jteOutput.writeContent("</h2>\n<p class=\"onb-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.license.hint"));
		jteOutput.writeContent("</p>\n");
		// A null error skips the alert; otherwise the text is escaped as paragraph content, and
		// role alert makes assistive tools announce it.
		if (view.error() != null) {
			jteOutput.writeContent("\n    <p class=\"onb-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(view.error());
			jteOutput.writeContent("</p>\n");
		}
		// The label's for value must match the input id onb-license written just after it.
		jteOutput.writeContent("\n<label class=\"onb-label\" for=\"onb-license\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.license.label"));
		jteOutput.writeContent("</label>\n<input id=\"onb-license\" type=\"text\" name=\"licenseKey\"");
		// The placeholder attribute, quotes included, is written only when isAttributeRendered
		// accepts the message (a null message leaves it out); switching the context to
		// input/placeholder escapes the text for an attribute value, and resetting it to null
		// returns to plain markup before the closing quote.
		var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.license.placeholder");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" autocomplete=\"off\" spellcheck=\"false\">\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
