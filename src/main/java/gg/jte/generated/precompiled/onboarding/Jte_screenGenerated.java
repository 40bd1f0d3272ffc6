/*
 * Renders the onboarding wizard as one HTML form that posts to /onboarding/finish. The form holds
 * a hidden step field, the banner, the panel for the current step, a footer of navigation buttons,
 * and hidden inputs that carry answers gathered on other steps. The value of view.step() picks
 * both the panel and the footer through two matching if chains: steps 0 to 5 each have their own
 * branch, and any other value, negative or above 5, falls through to the recap panel and its
 * finish buttons. Each piece of text from Messages.t or the view goes through writeUserContent
 * after setContext names the enclosing element and attribute. renderMap unpacks a parameter map
 * and makes the same render call.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_screenGenerated {
	public static final String JTE_NAME = "onboarding/_screen.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,7,7,7,7,7,7,7,8,8,10,10,11,11,12,12,13,13,14,14,15,15,16,16,17,17,18,18,19,19,20,20,21,21,22,22,23,23,24,24,27,27,28,28,28,29,29,29,30,30,31,31,31,32,32,32,33,33,34,34,34,35,35,35,36,36,37,37,37,38,38,38,39,39,40,40,40,41,41,41,42,42,43,43,43,45,45,45,46,46,46,48,48,49,49,49,51,51,51,52,52,52,54,54,57,57,58,58,59,59,59,59,59,59,59,59,59,60,60,61,61,64,64,65,65,66,66,66,66,66,66,66,66,66,67,67,68,68,71,71,72,72,72,72,72,72,72,72,72,73,73,75,75,76,76,76,76,76,76,76,76,76,77,77,79,79,81,81,84,84,85,85,85,85,85,85,85,85,85,86,86,88,88,89,89,89,89,89,89,89,89,89,90,90,91,91,92,92,92,92,92,92,92,92,92,93,93,94,94,95,95,95,95,95,95,95,95,95,96,96,98,0,0,4,0,0,0};
	/**
	 * Writes the whole form to jteOutput in document order and returns nothing, so the order of
	 * the calls below is the order of the markup.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<form id=\"onboarding-form\" class=\"onb-form\" method=\"post\" action=\"/onboarding/finish\" hx-boost=\"false\" hx-select=\"unset\">\n    <input type=\"hidden\" name=\"step\"");
		// The value attribute is written only when TemplateUtils.isAttributeRendered accepts the
		// value; otherwise the input carries no value attribute at all.
		var __jte_html_attribute_0 = view.step();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" value=\"");
			// Switching the context to the input's value attribute makes the next writeUserContent
			// escape for an attribute value. Resetting it to null right after keeps later text
			// from being escaped as if it were still inside the attribute.
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    ");
		// The banner is rendered on every step and gets the same view as the panels.
		gg.jte.generated.precompiled.onboarding.Jte_bannerGenerated.render(jteOutput, jteHtmlInterceptor, view);
		jteOutput.writeContent("\n    <div class=\"onb-content\">\n        ");
		// A single pass through this chain picks one panel. For example, step 3 renders the
		// criteria panel, and step 6 or 9 matches no branch and renders the recap.
		if (view.step() == 0) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_welcomeGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else if (view.step() == 1) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_softwareGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else if (view.step() == 2) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_shopsGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else if (view.step() == 3) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_criteriaGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else if (view.step() == 4) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_enrichGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else if (view.step() == 5) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_licenseGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		} else {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.onboarding.Jte_step_recapGenerated.render(jteOutput, jteHtmlInterceptor, view);
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <footer class=\"onb-footer\">\n        ");
		// Mirrors the panel chain. On steps 1 to 4, Back posts to step n-1 and Continue posts to
		// step n+1; for step 2 that means /onboarding/step/1 and /onboarding/step/3. Step 0
		// instead offers dismiss, whose hx-swap of none leaves the page as it is, and begin.
		if (view.step() == 0) {
			// The buttons are type="button", so the browser never submits the form natively from
			// them. Each request comes only from the button's hx-post.
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-link\" hx-post=\"/onboarding/dismiss\" hx-swap=\"none\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.later"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/step/1\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.begin"));
			jteOutput.writeContent("</button>\n        ");
		} else if (view.step() == 1) {
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/0\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/step/2\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.continue"));
			jteOutput.writeContent("</button>\n        ");
		} else if (view.step() == 2) {
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/1\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/step/3\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.continue"));
			jteOutput.writeContent("</button>\n        ");
		} else if (view.step() == 3) {
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/2\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/step/4\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.continue"));
			jteOutput.writeContent("</button>\n        ");
		} else if (view.step() == 4) {
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/3\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/step/5\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.continue"));
			jteOutput.writeContent("</button>\n        ");
		} else if (view.step() == 5) {
			// Step 5 breaks the Back/Continue pattern: pass skips ahead to step 6, and activate
			// posts to /onboarding/license instead of to a step.
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/4\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <div class=\"onb-footer-actions\">\n                <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/6\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.pass"));
			jteOutput.writeContent("</button>\n                <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/license\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.activate"));
			jteOutput.writeContent("</button>\n            </div>\n        ");
		} else {
			// Recap footer for every step value not matched above. Back always points to step 5,
			// and both remaining buttons post to /onboarding/finish; the adjust button adds
			// next=settings to the query.
			jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/step/5\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.back"));
			jteOutput.writeContent("</button>\n            <div class=\"onb-footer-actions\">\n                <button type=\"button\" class=\"btn-secondary\" hx-post=\"/onboarding/finish?next=settings\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.adjust"));
			jteOutput.writeContent("</button>\n                <button type=\"button\" class=\"btn-primary\" hx-post=\"/onboarding/finish\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.finish"));
			jteOutput.writeContent("</button>\n            </div>\n        ");
		}
		// Only selected tiles emit an input, one per tile, all with the same name. Three selected
		// tiles therefore give three repeated software parameters, and none selected gives none.
		jteOutput.writeContent("\n    </footer>\n    <div data-onb-values=\"software\">\n        ");
		for (var tile : view.softwareTiles()) {
			jteOutput.writeContent("\n            ");
			if (tile.selected()) {
				jteOutput.writeContent("\n                <input type=\"hidden\" name=\"software\"");
				var __jte_html_attribute_1 = tile.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div data-onb-values=\"shops\">\n        ");
		for (var tile : view.shopTiles()) {
			jteOutput.writeContent("\n            ");
			// The tile whose id is "none" is left out even when selected. That choice is carried
			// separately by the shopsNone input further down.
			if (tile.selected() && !tile.id().equals("none")) {
				jteOutput.writeContent("\n                <input type=\"hidden\" name=\"shops\"");
				var __jte_html_attribute_2 = tile.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div data-onb-values=\"enrichPlugins\">\n        ");
		// Unlike the tile loops, this reads straight from the stored answers with no selected
		// filter, so each entry in enrichPlugins becomes one hidden input.
		for (var plugin : view.answers().enrichPlugins()) {
			jteOutput.writeContent("\n            <input type=\"hidden\" name=\"enrichPlugins\"");
			var __jte_html_attribute_3 = plugin;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_3);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    ");
		// The enrichFor input is written only when the view has a non-null value; otherwise the
		// parameter is absent from the form.
		if (view.enrichFor() != null) {
			jteOutput.writeContent("\n        <input type=\"hidden\" name=\"enrichFor\"");
			var __jte_html_attribute_4 = view.enrichFor();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
		}
		jteOutput.writeContent("\n    <div data-onb-values=\"shopsNone\">\n        ");
		// Emits a fixed "true" value only when shopsNone() holds. When it is false, no input is
		// written and no shopsNone parameter is sent.
		if (view.answers().shopsNone()) {
			jteOutput.writeContent("\n            <input type=\"hidden\" name=\"shopsNone\" value=\"true\">\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    <div data-onb-values=\"criteria\">\n        ");
		// Every stored criteria key becomes one repeated hidden criteria input, in the order the
		// collection yields them.
		for (var key : view.answers().criteria()) {
			jteOutput.writeContent("\n            <input type=\"hidden\" name=\"criteria\"");
			var __jte_html_attribute_5 = key;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_5);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    ");
		// The hidden softwareOther copy is left out on step 1, the software step. On any other
		// step it is written whenever the stored value is non-null.
		if (view.step() != 1 && view.answers().softwareOther() != null) {
			jteOutput.writeContent("\n        <input type=\"hidden\" name=\"softwareOther\"");
			var __jte_html_attribute_6 = view.answers().softwareOther();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_6);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
		}
		jteOutput.writeContent("\n    ");
		// Same rule as softwareOther, tied to step 2, the shops step: there the hidden shopsOther
		// is omitted, and elsewhere it is written when non-null.
		if (view.step() != 2 && view.answers().shopsOther() != null) {
			jteOutput.writeContent("\n        <input type=\"hidden\" name=\"shopsOther\"");
			var __jte_html_attribute_7 = view.answers().shopsOther();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_7);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The hidden rekordboxPath is written only when recapAsksPath() is false. When it is true,
		// the form carries no rekordboxPath from here.
		if (!view.recapAsksPath()) {
			jteOutput.writeContent("\n        <input type=\"hidden\" name=\"rekordboxPath\"");
			var __jte_html_attribute_8 = view.rekordboxPath();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_8);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    ");
		}
		jteOutput.writeContent("\n</form>\n");
	}
	@SuppressWarnings("unchecked")
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing "view" key yields null, and render then fails with a NullPointerException at
		// its first view.step() call. A value of another type fails here with a
		// ClassCastException.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
