/*
 * Renders the recap step: a localized title and hint, an optional error alert, then one list item
 * per recap line from the view. Each item shows an ok or ko badge with a check or cross icon, plus
 * a title and detail that the view derives from the line. A line flagged askRekordboxPath also
 * gets a path input wired with htmx to post to /onboarding/rekordbox/path and swap the reply into
 * a status slot. When the view already holds a lookup result, the rekordbox status renderer fills
 * that slot up front.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_recapGenerated {
	public static final String JTE_NAME = "onboarding/_step_recap.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,6,7,7,7,8,8,8,8,8,8,8,10,10,12,12,12,12,12,12,12,12,14,14,14,15,15,15,16,16,18,18,18,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,20,20,20,23,23,24,24,25,25,27,27,30,30,32,0,0,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<h2 class=\"onb-title\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.recap.title"));
		jteOutput.writeContent("</h2>\n<p class=\"onb-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.recap.hint"));
		jteOutput.writeContent("</p>\n");
		if (view.error() != null) {
			jteOutput.writeContent("<p class=\"onb-error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(view.error());
			jteOutput.writeContent("</p>");
		}
		jteOutput.writeContent("\n<ul class=\"onb-recap\">\n    ");
		// An empty lines list still writes the ul wrapper, just with no rows in it.
		for (var line : view.recap().lines()) {
			jteOutput.writeContent("\n        <li class=\"onb-recap-row\">\n            <span class=\"onb-recap-badge ");
			// The modifier lands inside the class attribute value, so the attribute context is set
			// first and reset before the closing quote; ok true gives "onb-recap-badge
			// onb-recap-badge--ok", false gives the --ko variant.
			jteOutput.setContext("span", "class");
			jteOutput.writeUserContent(line.ok() ? "onb-recap-badge--ok" : "onb-recap-badge--ko");
			jteOutput.setContext("span", null);
			// aria-hidden keeps the icon badge out of the accessibility tree, so the title and
			// detail text carry the meaning.
			jteOutput.writeContent("\" aria-hidden=\"true\"><i class=\"fa-solid ");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(line.ok() ? "fa-check" : "fa-xmark");
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\"></i></span>\n            <div class=\"onb-recap-body\">\n                <div class=\"onb-recap-title\">");
			jteOutput.setContext("div", null);
			// Title and detail come from view methods that take the line, not from the line alone;
			// both are escaped as div text.
			jteOutput.writeUserContent(view.recapTitle(line));
			jteOutput.writeContent("</div>\n                <div class=\"onb-recap-detail\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(view.recapDetail(line));
			jteOutput.writeContent("</div>\n                ");
			// Only flagged lines get the path editor; the label's for value and the hx-target
			// selector point at the fixed ids onb-rekordbox-path and onb-rekordbox-status.
			if (line.askRekordboxPath()) {
				jteOutput.writeContent("\n                    <div class=\"onb-path-row\">\n                        <label class=\"visually-hidden\" for=\"onb-rekordbox-path\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.recap.rekordbox.path_label"));
				jteOutput.writeContent("</label>\n                        <input id=\"onb-rekordbox-path\" type=\"text\" name=\"rekordboxPath\"");
				// The current path fills value only when isAttributeRendered accepts it, so a null
				// path leaves the field empty; the same path_label message serves as hidden label
				// and placeholder.
				var __jte_html_attribute_0 = view.rekordboxPath();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				var __jte_html_attribute_1 = fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.recap.rekordbox.path_label");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// htmx posts the field 600 ms after the last keystroke that changed its value, and
				// again on change, and writes the reply into the status slot's innerHTML;
				// hx-select unset stops an inherited hx-select from filtering that reply, and type
				// button keeps the browse button from submitting a form.
				jteOutput.writeContent(" autocomplete=\"off\" hx-post=\"/onboarding/rekordbox/path\" hx-trigger=\"input changed delay:600ms, change\" hx-target=\"#onb-rekordbox-status\" hx-swap=\"innerHTML\" hx-select=\"unset\">\n                        <button type=\"button\" class=\"btn-secondary\" data-pick=\"file\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.recap.rekordbox.browse"));
				jteOutput.writeContent("</button>\n                    </div>\n                    <div id=\"onb-rekordbox-status\" class=\"onb-path-status-slot\" aria-live=\"polite\">\n                        ");
				// With no prior lookup result the slot stays empty until the first htmx reply
				// fills it; aria-live polite announces later replies.
				if (view.rekordboxPathFound() != null) {
					jteOutput.writeContent("\n                            ");
					gg.jte.generated.precompiled.onboarding.Jte_rekordbox_statusGenerated.render(jteOutput, jteHtmlInterceptor, view.rekordboxPathFound());
					jteOutput.writeContent("\n                        ");
				}
				jteOutput.writeContent("\n                    </div>\n                ");
			}
			jteOutput.writeContent("\n            </div>\n        </li>\n    ");
		}
		jteOutput.writeContent("\n</ul>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "view" entry yields null and render fails on its first view call; a wrong type
		// fails the cast.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
