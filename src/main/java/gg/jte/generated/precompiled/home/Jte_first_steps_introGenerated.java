/*
 * Renders the first-steps intro panel as HTML into a jte HtmlTemplateOutput. The panel has a grade
 * letter with a title and lead text, then either a card for the intro's candidate track or a
 * "none" message, then action links and a skip form. All data comes from the one
 * FirstStepsView.Intro argument, and visible labels come from Messages.t keys. Before each dynamic
 * value, setContext names the enclosing tag and attribute so writeUserContent can escape for that
 * position, and afterwards the context returns to the bare tag. renderMap pulls "intro" out of a
 * parameter map and delegates to render.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.lib.web.Messages;

@SuppressWarnings("unchecked")
public final class Jte_first_steps_introGenerated {
	public static final String JTE_NAME = "home/_first_steps_intro.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,7,7,7,7,9,9,9,10,10,10,10,10,10,10,10,10,13,13,14,14,14,14,14,14,14,14,14,15,15,16,16,16,16,17,17,18,18,18,19,19,22,22,22,23,23,23,23,23,23,23,23,26,26,27,27,27,28,28,32,32,33,33,33,34,34,36,36,37,37,37,37,37,37,37,37,37,37,37,37,38,38,38,38,38,38,38,38,38,38,38,38,39,39,42,42,42,45,45,46,46,46,47,47,49,0,0,3,0,0,0};
	/**
	 * intro and intro.grade() are dereferenced before any check, so neither may be null; only
	 * candidate and startHref are tested for null further down.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.FirstStepsView.Intro intro) {
		jteOutput.writeContent("\n<div class=\"fs-intro\">\n    <div class=\"fs-intro-head\">\n        <span class=\"diggoscore-letter ");
		// The grade's CSS class is written inside an open class attribute, ahead of the fixed
		// classes, so the context is the span's class attribute rather than its body.
		jteOutput.setContext("span", "class");
		jteOutput.writeUserContent(intro.grade().cssClass());
		jteOutput.setContext("span", null);
		jteOutput.writeContent(" is-current fs-intro-letter\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(intro.grade().name());
		jteOutput.writeContent("</span>\n        <div>\n            <h1 class=\"fs-intro-title\">");
		jteOutput.setContext("h1", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.title"));
		jteOutput.writeContent("</h1>\n            <p class=\"fs-intro-lead\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.lead_score"));
		jteOutput.writeContent(" <strong>");
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(intro.grade().name());
		jteOutput.writeContent("</strong> ");
		jteOutput.setContext("p", null);
		// The lead sentence is split around the bold grade name, and the second part gets
		// totalTitles as a message argument.
		jteOutput.writeUserContent(Messages.t("onboarding.intro.lead_rest", intro.totalTitles()));
		jteOutput.writeContent("</p>\n        </div>\n    </div>\n    ");
		// The same null check on candidate recurs before the closing hint, so the card and the
		// hint always appear together and the "none" paragraph replaces only the card.
		if (intro.candidate() != null) {
			jteOutput.writeContent("\n    <div class=\"fs-intro-card\"");
			var __jte_attr_value1 = intro.candidate().id();
			// When isAttributeRendered returns false, the whole data-fs-candidate attribute, name
			// included, is left out rather than written empty.
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value1)) {
				jteOutput.writeContent(" data-fs-candidate=\"");
				jteOutput.setContext("div", "data-fs-candidate");
				jteOutput.writeUserContent(__jte_attr_value1);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
			// hasArtwork is consulted only once a candidate exists; the image path is the
			// candidate id appended to /artwork/, escaped in the img src context.
			if (intro.hasArtwork()) {
				jteOutput.writeContent("\n        <img class=\"fs-intro-art\" src=\"/artwork/");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(intro.candidate().id());
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\" alt=\"\">\n        ");
			}
			else {
				jteOutput.writeContent("\n        <span class=\"fs-intro-art fs-intro-art-empty\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("onboarding.intro.no_artwork"));
				jteOutput.writeContent("</span>\n        ");
			}
			jteOutput.writeContent("\n        <div class=\"fs-intro-track\">\n            <div>\n                <div class=\"fs-intro-track-title\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(intro.candidate().title());
			jteOutput.writeContent("</div>\n                <div class=\"fs-intro-track-meta\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(intro.artist());
			// bpmLabel must be non-null because isEmpty is called on it; an empty label drops both
			// the middle-dot separator and the value, leaving just the artist.
			if (!intro.bpmLabel().isEmpty()) {
				jteOutput.writeContent(" · ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(intro.bpmLabel());
			}
			jteOutput.writeContent("</div>\n            </div>\n            <div class=\"fs-intro-issues\">\n                ");
			// Each issue label becomes its own span; an empty list leaves the issues container
			// present but empty.
			for (String issueLabel : intro.issueLabels()) {
				jteOutput.writeContent("\n                <span class=\"fs-intro-issue\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(issueLabel);
				jteOutput.writeContent("</span>\n                ");
			}
			jteOutput.writeContent("\n            </div>\n        </div>\n    </div>\n    ");
		}
		else {
			jteOutput.writeContent("\n    <p class=\"fs-intro-none\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.none"));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n    <div class=\"fs-intro-actions\">\n        ");
		// A null startHref hides both the start and the reroll link; rerollHref is not
		// null-checked on its own, and isAttributeRendered only decides whether its href is
		// written.
		if (intro.startHref() != null) {
			jteOutput.writeContent("\n        <a class=\"btn-primary\"");
			var __jte_attr_value2 = intro.startHref();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value2)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_attr_value2);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.start"));
			jteOutput.writeContent("</a>\n        <a class=\"btn-secondary fs-intro-reroll\"");
			var __jte_attr_value3 = intro.rerollHref();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value3)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_attr_value3);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("><i class=\"fa-solid fa-dice\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.reroll"));
			jteOutput.writeContent("</a>\n        ");
		}
		// The skip form is emitted in every case, with or without a candidate or start link, and
		// posts to the fixed skip path.
		jteOutput.writeContent("\n        <span class=\"fs-intro-spacer\"></span>\n        <form method=\"post\" action=\"/first-steps/intro/skip\" class=\"fs-inline-form\">\n            <button type=\"submit\" class=\"btn-link fs-intro-skip\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("onboarding.intro.skip"));
		jteOutput.writeContent("</button>\n        </form>\n    </div>\n    ");
		if (intro.candidate() != null) {
			jteOutput.writeContent("\n    <p class=\"fs-intro-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.intro.hint"));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// The "intro" lookup has no default, so a missing key passes null to render, which then
		// fails on its first dereference.
		fr.zalritia.diggo.lib.web.FirstStepsView.Intro intro = (fr.zalritia.diggo.lib.web.FirstStepsView.Intro)params.get("intro");
		render(jteOutput, jteHtmlInterceptor, intro);
	}
}
