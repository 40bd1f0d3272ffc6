/*
 * Writes the first-steps column into a jte HtmlTemplateOutput from a FirstStepsView.Column, in
 * document order. Each dynamic value is written with writeUserContent after setContext names the
 * enclosing tag and, for attributes, the attribute, so the output escapes it for that spot.
 * setContext(tag, null) returns to element-content escaping. renderMap is the map-based entry: it
 * takes "column" from the parameter map and calls render.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.web.FirstStepsView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * The first-steps checklist column of the layout: a count, one row per lesson with its "Show me"
 * link and "Done" form, and the bravo after "Improve one track". The column starts open on a
 * tracks page ({@code rail}) and carries the titles just completed in data-just-done.
 */
public final class Jte_first_stepsGenerated {
	public static final String JTE_NAME = "_first_steps.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,7,7,7,8,8,9,9,10,10,12,12,13,13,14,14,15,15,16,16,18,18,20,20,22,22,24,0,0,4,0,0,0};
	/**
	 * column must be non-null. rail(), railLabel(), countLabel(), lessons() and bravo() are read
	 * without checks.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, FirstStepsView.Column column) {
		jteOutput.writeContent("\n<aside id=\"first-steps\" class=\"first-steps");
		jteOutput.setContext("aside", "class");
		// The leading space keeps "is-open" apart from "first-steps" inside the same class
		// attribute.
		jteOutput.writeUserContent(column.rail() ? " is-open" : "");
		jteOutput.setContext("aside", null);
		jteOutput.writeContent("\"");
		// Read once so the same value decides whether the attribute is written and fills it.
		String justDone = column.justDoneAttribute();
		// Null leaves the attribute out, so the script only celebrates after a real completion.
		if (TemplateUtils.isAttributeRendered(justDone)) {
			jteOutput.writeContent(" data-just-done=\"");
			jteOutput.setContext("aside", "data-just-done");
			jteOutput.writeUserContent(justDone);
			jteOutput.setContext("aside", null);
			jteOutput.writeContent("\"");
		}
		// aria-controls names the id of the body div written next. data-first-steps-toggle is the
		// hook the toggle script looks for.
		jteOutput.writeContent(">\n    <button type=\"button\" class=\"first-steps-rail\" data-first-steps-toggle aria-controls=\"first-steps-body\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(column.railLabel());
		jteOutput.writeContent("</button>\n    <div id=\"first-steps-body\" class=\"first-steps-body\">\n        <header class=\"first-steps-head\">\n            <h2>");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(Messages.t("onboarding.title"));
		jteOutput.writeContent("</h2>\n            <span class=\"first-steps-count\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(column.countLabel());
		// The hide button is a plain POST to /first-steps/hide, separate from the per-lesson
		// forms.
		jteOutput.writeContent("</span>\n            <form method=\"post\" action=\"/first-steps/hide\" class=\"first-steps-hide\">\n                <button type=\"submit\" class=\"btn-icon\" aria-label=\"×\">×</button>\n            </form>\n        </header>\n        <ol class=\"first-steps-lessons\">\n");
		// One list item per lesson, in the order lessons() returns. With an empty list the ol is
		// written with no items.
		for (FirstStepsView.LessonRow lesson : column.lessons()) {
			jteOutput.writeContent("            <li class=\"first-steps-lesson ");
			jteOutput.setContext("li", "class");
			// The state class is appended after "first-steps-lesson " in the same class attribute,
			// so both classes apply.
			jteOutput.writeUserContent(lesson.stateClass());
			jteOutput.setContext("li", null);
			jteOutput.writeContent("\" data-lesson=\"");
			jteOutput.setContext("li", "data-lesson");
			jteOutput.writeUserContent(lesson.id());
			jteOutput.setContext("li", null);
			jteOutput.writeContent("\">\n                <i class=\"");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(lesson.icon());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n                <span class=\"first-steps-lesson-title\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(lesson.title());
			jteOutput.writeContent("</span>\n                <span class=\"first-steps-lesson-gesture\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(lesson.gesture());
			jteOutput.writeContent("</span>\n");
			// A done lesson keeps neither link nor button.
			if (!lesson.done()) {
				// Link and form targets come from the lesson. The "href" and "action" contexts let
				// the output escape them as URL attributes.
				jteOutput.writeContent("                <a class=\"first-steps-show\" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(lesson.showHref());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\">→</a>\n                <form method=\"post\" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(lesson.doneAction());
				jteOutput.setContext("form", null);
				jteOutput.writeContent("\" class=\"first-steps-done\">\n                    <button type=\"submit\" class=\"btn-icon\"><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i></button>\n                </form>\n");
			}
			jteOutput.writeContent("            </li>\n");
		}
		jteOutput.writeContent("        </ol>\n");
		// Both checks are needed. A null bravo, or one with no nextHref, leaves the whole block
		// out rather than drawing a link with no target.
		FirstStepsView.Bravo bravo = column.bravo();
		if (bravo != null && bravo.nextHref() != null) {
			jteOutput.writeContent("        <div class=\"first-steps-bravo\">\n            <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("onboarding.bravo.time"));
			jteOutput.writeContent("</p>\n            <a class=\"btn-primary\" href=\"");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(bravo.nextHref());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(bravo.nextTitle());
			jteOutput.writeContent("</a>\n        </div>\n");
		}
		jteOutput.writeContent("    </div>\n</aside>\n");
	}
	/**
	 * A missing "column" key gives null here, and render then fails on its first column.rail()
	 * call.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		FirstStepsView.Column column = (FirstStepsView.Column)params.get("column");
		render(jteOutput, jteHtmlInterceptor, column);
	}
}
