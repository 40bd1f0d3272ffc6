/*
 * Renders the software step: a localized title and hint, a three-column grid of software tiles,
 * then a free-text field for "other" software. Each tile is drawn by the shared tile renderer with
 * the fixed string "software" passed along, writing into the same output. The other-field block is
 * always written; it is visible when the saved answers report "other" through hasSoftware and
 * carries the hidden attribute otherwise. Both branches refill the input with the saved
 * softwareOther text.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_softwareGenerated {
	public static final String JTE_NAME = "onboarding/_step_software.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,6,7,7,7,9,9,10,10,11,11,13,13,15,15,15,16,16,16,16,16,16,16,16,16,18,18,20,20,20,21,21,21,21,21,21,21,21,21,23,23,24,0,0,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<h2 class=\"onb-title\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.software.title"));
		jteOutput.writeContent("</h2>\n<p class=\"onb-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.software.hint"));
		jteOutput.writeContent("</p>\n<div class=\"onb-grid onb-grid--3\">\n    ");
		// Tiles keep the order of view.softwareTiles(), and each writes straight into jteOutput.
		for (var t : view.softwareTiles()) {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.onboarding.Jte_tileGenerated.render(jteOutput, jteHtmlInterceptor, t, "software");
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
		// Membership is checked through answers().hasSoftware, not a contains call on a collection
		// as the shops step does; both branches must keep the same id, name and data-onb-other so
		// the field posts as softwareOther whether shown or hidden.
		if (view.answers().hasSoftware("other")) {
			jteOutput.writeContent("\n<div class=\"onb-other\" data-onb-other=\"software\">\n    <label class=\"onb-label\" for=\"onb-software-other\">");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.software.other_label"));
			jteOutput.writeContent("</label>\n    <input id=\"onb-software-other\" type=\"text\" name=\"softwareOther\" maxlength=\"80\"");
			// Saved text refills the field whenever isAttributeRendered accepts it, so a null
			// answer leaves it empty; maxlength 80 limits only what the browser lets a user type.
			var __jte_html_attribute_0 = view.answers().softwareOther();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				// The input/value context escapes the saved text for an attribute value, so quotes
				// in it cannot end the attribute early.
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" autocomplete=\"off\">\n</div>\n");
		} else {
			// Same block as above with hidden added, so the other field is visible only when
			// "other" is already among the saved software answers.
			jteOutput.writeContent("\n<div class=\"onb-other\" data-onb-other=\"software\" hidden>\n    <label class=\"onb-label\" for=\"onb-software-other\">");
			jteOutput.setContext("label", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.software.other_label"));
			jteOutput.writeContent("</label>\n    <input id=\"onb-software-other\" type=\"text\" name=\"softwareOther\" maxlength=\"80\"");
			var __jte_html_attribute_1 = view.answers().softwareOther();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" autocomplete=\"off\">\n</div>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "view" entry yields null and render fails on its first view call; a wrong type
		// fails the cast.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
