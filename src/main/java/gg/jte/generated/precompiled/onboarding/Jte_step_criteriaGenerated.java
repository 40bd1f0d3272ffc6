/*
 * Renders the criteria step: a title, a hint, an "all" toggle, then for each criteria group a
 * heading and a list of toggle chips. Each chip's row id is reused to build the onb-lbl- and
 * onb-ex- element ids that its aria-labelledby and aria-describedby point at, so row ids need to
 * be unique across every group on the page. Each chip also shows an example assembled from typed
 * text segments, followed by a fix part rendered by the example-fix template from the row id
 * alone.
 */
package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;

import java.util.Map;

public final class Jte_step_criteriaGenerated {
	public static final String JTE_NAME = "onboarding/_step_criteria.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,8,8,8,9,9,9,10,10,10,10,10,10,10,10,10,12,12,12,14,14,15,15,15,17,17,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,18,20,20,20,20,20,20,20,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,21,23,23,25,25,26,0,0,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, OnboardingView view) {
		jteOutput.writeContent("\n<h2 class=\"onb-title\" tabindex=\"-1\">");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.criteria.title"));
		jteOutput.writeContent("</h2>\n<p class=\"onb-hint\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.criteria.hint"));
		jteOutput.writeContent("</p>\n<button type=\"button\" class=\"onb-all\"");
		// The boolean is turned into the string "true" or "false", so aria-pressed carries an
		// explicit value in both states rather than depending on how a raw boolean attribute would
		// be rendered.
		var __jte_html_attribute_0 = (view.allCriteria() ? "true" : "false");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-pressed=\"");
			jteOutput.setContext("button", "aria-pressed");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" data-onb-all>\n    <span class=\"onb-chip-box\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n    <span class=\"onb-tile-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.criteria.all"));
		jteOutput.writeContent("</span>\n</button>\n");
		// Groups and their rows are written in the order the view's lists yield them; an empty
		// group still gets its heading and an empty list div.
		for (var group : view.criteriaGroups()) {
			jteOutput.writeContent("\n    <h3 class=\"onb-sub\">");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(group.heading());
			jteOutput.writeContent("</h3>\n    <div class=\"onb-list\">\n        ");
			for (var row : group.rows()) {
				jteOutput.writeContent("\n            <button type=\"button\" class=\"onb-chip onb-chip--example\"");
				var __jte_html_attribute_1 = (row.selected() ? "true" : "false");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" aria-pressed=\"");
					jteOutput.setContext("button", "aria-pressed");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				// These two attributes are written without the isAttributeRendered check, so they
				// are always present. They must match the span ids below: row id "x" gives
				// onb-lbl-x and onb-ex-x.
				jteOutput.writeContent(" aria-labelledby=\"onb-lbl-");
				jteOutput.setContext("button", "aria-labelledby");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" aria-describedby=\"onb-ex-");
				jteOutput.setContext("button", "aria-describedby");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\" data-onb-group=\"criteria\"");
				var __jte_html_attribute_2 = row.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" data-onb-id=\"");
					jteOutput.setContext("button", "data-onb-id");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <span class=\"onb-chip-box\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n                <span class=\"onb-chip-text\"><span class=\"onb-tile-label\" id=\"onb-lbl-");
				// This is the id that aria-labelledby points to, so the prefix here has to stay in
				// step with the one on the button above.
				jteOutput.setContext("span", "id");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.label());
				jteOutput.writeContent("</span>\n                <span class=\"onb-ex\" id=\"onb-ex-");
				jteOutput.setContext("span", "id");
				jteOutput.writeUserContent(row.id());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"><span class=\"onb-ex-from\"><span class=\"visually-hidden\">");
				jteOutput.setContext("span", null);
				// A visually hidden label, followed by a space, comes before the example text so
				// it is announced ahead of the problem segments.
				jteOutput.writeUserContent(Messages.t("onboarding.intro.example.problem"));
				jteOutput.writeContent(" </span>");
				// Segments are joined with no separators. BAD text is wrapped in onb-ex-bad, GOOD
				// text in onb-ex-good, and any other kind is written as plain escaped text with no
				// wrapper span.
				for (var seg : row.example()) {
					if (seg.kind() == OnboardingView.ExampleSegment.Kind.BAD) {
						jteOutput.writeContent("<span class=\"onb-ex-bad\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(seg.text());
						jteOutput.writeContent("</span>");
					} else if (seg.kind() == OnboardingView.ExampleSegment.Kind.GOOD) {
						jteOutput.writeContent("<span class=\"onb-ex-good\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(seg.text());
						jteOutput.writeContent("</span>");
					} else {
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(seg.text());
					}
				}
				jteOutput.writeContent("</span>");
				// The fix part is placed inside the onb-ex span, after the problem span closes. It
				// receives only the row id, not the view or the row.
				gg.jte.generated.precompiled.onboarding.Jte_example_fixGenerated.render(jteOutput, jteHtmlInterceptor, row.id());
				jteOutput.writeContent("</span></span>\n            </button>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n");
		}
		jteOutput.writeContent("\n");
	}
	@SuppressWarnings("unchecked")
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Same unpacking as the screen's renderMap: a missing view ends in a NullPointerException
		// at view.allCriteria(), and a wrong type fails at the cast.
		OnboardingView view = (OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
