/*
 * Renders the five-step setup progress bar. Each step is drawn as done, current or upcoming based
 * on one currentStep string. Every step after the license is decided by comparing currentStep with
 * literal keys in its own branch, not by comparing indexes, so the outcome for an unexpected value
 * has to be traced branch by branch. renderMap takes currentStep from a parameter map and forwards
 * it.
 */
package gg.jte.generated.precompiled.setup;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Numbered setup wizard stepper. The license step always renders as "done"; the caller
 * passes the step the user is currently on, which renders as "current", with earlier steps
 * as "done" and later steps as plain numbered dots.
 *
 * @param currentStep the step key: {@code source}, {@code library}, {@code filesystem},
 *                    {@code music}, or {@code catalogs}
 */
public final class Jte_stepperGenerated {
	public static final String JTE_NAME = "setup/_stepper.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,4,4,4,4,4,4,4,5,5,5,7,7,8,8,8,9,9,10,10,10,11,11,13,13,14,14,14,15,15,16,16,17,17,17,18,18,19,19,19,20,20,21,21,23,23,24,24,24,25,25,26,26,27,27,27,28,28,29,29,29,30,30,31,31,33,33,34,34,34,35,35,36,36,36,37,37,39,0,0,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String currentStep) {
		jteOutput.writeContent("\n<div class=\"setup-stepper\"");
		{
			// The localized progress label becomes the wrapper's aria-label only when
			// isAttributeRendered accepts it.
			String __jte_html_attribute_0 = Messages.t("setup.progress");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("div", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
		}
		jteOutput.writeContent(">\n    <div class=\"setup-step done\"><span class=\"setup-dot\">✓</span><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("setup.step.license"));
		jteOutput.writeContent("</span></div>\n    <span aria-hidden=\"true\">→</span>\n    ");
		// Source is current only for "source". Every other value, null included, draws it as done.
		if ("source".equals(currentStep)) {
			jteOutput.writeContent("\n    <div class=\"setup-step current\"><span class=\"setup-dot\">2</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.source"));
			jteOutput.writeContent("</span></div>\n    ");
		} else {
			jteOutput.writeContent("\n    <div class=\"setup-step done\"><span class=\"setup-dot\">✓</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.source"));
			jteOutput.writeContent("</span></div>\n    ");
		}
		jteOutput.writeContent("\n    <span aria-hidden=\"true\">→</span>\n    ");
		// Both "library" and "filesystem" highlight step 3. Otherwise step 3 is upcoming only
		// while on "source" and is done for any other value, so "music" and "catalogs" show it
		// checked.
		if ("library".equals(currentStep) || "filesystem".equals(currentStep)) {
			jteOutput.writeContent("\n    <div class=\"setup-step current\"><span class=\"setup-dot\">3</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.library"));
			jteOutput.writeContent("</span></div>\n    ");
		} else {
			jteOutput.writeContent("\n        ");
			if ("source".equals(currentStep)) {
				jteOutput.writeContent("\n        <div class=\"setup-step\"><span class=\"setup-dot\">3</span><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("setup.step.library"));
				jteOutput.writeContent("</span></div>\n        ");
			} else {
				jteOutput.writeContent("\n        <div class=\"setup-step done\"><span class=\"setup-dot\">✓</span><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("setup.step.library"));
				jteOutput.writeContent("</span></div>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    <span aria-hidden=\"true\">→</span>\n    ");
		// Step 4 is done only for "catalogs" and is upcoming otherwise. Trace for "music":
		// license, source and library are done, music is current, and catalogs is upcoming.
		if ("music".equals(currentStep)) {
			jteOutput.writeContent("\n    <div class=\"setup-step current\"><span class=\"setup-dot\">4</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.music"));
			jteOutput.writeContent("</span></div>\n    ");
		} else {
			jteOutput.writeContent("\n        ");
			if ("catalogs".equals(currentStep)) {
				jteOutput.writeContent("\n        <div class=\"setup-step done\"><span class=\"setup-dot\">✓</span><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("setup.step.music"));
				jteOutput.writeContent("</span></div>\n        ");
			} else {
				jteOutput.writeContent("\n        <div class=\"setup-step\"><span class=\"setup-dot\">4</span><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("setup.step.music"));
				jteOutput.writeContent("</span></div>\n        ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n    <span aria-hidden=\"true\">→</span>\n    ");
		// Step 5 is never drawn as done. An unrecognized or null currentStep leaves source and
		// library done, music and catalogs upcoming, and no step current.
		if ("catalogs".equals(currentStep)) {
			jteOutput.writeContent("\n    <div class=\"setup-step current\"><span class=\"setup-dot\">5</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.catalogs"));
			jteOutput.writeContent("</span></div>\n    ");
		} else {
			jteOutput.writeContent("\n    <div class=\"setup-step\"><span class=\"setup-dot\">5</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("setup.step.catalogs"));
			jteOutput.writeContent("</span></div>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing key yields null, which renders like an unrecognized step instead of failing.
		String currentStep = (String)params.get("currentStep");
		render(jteOutput, jteHtmlInterceptor, currentStep);
	}
}
