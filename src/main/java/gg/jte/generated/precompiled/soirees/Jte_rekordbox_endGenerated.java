/*
 * Renders an HTML fragment made of an export block and a guide dialog. The export block holds an
 * optional lead, an open button, a guide link and two notes. The dialog holds a three-step guide.
 * Values come from the RekordboxEndView accessors, from the optional lead content and from
 * localized strings looked up through Messages.t. renderMap unpacks a parameter map and hands the
 * values to render, which writes the markup to the output in document order.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RekordboxEndView;

import gg.jte.Content;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_rekordbox_endGenerated {
	public static final String JTE_NAME = "soirees/_rekordbox_end.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,9,9,9,9,9,9,9,9,9,11,11,11,11,11,13,13,13,15,15,15,18,18,18,19,19,19,24,24,24,24,24,24,24,24,24,25,25,25,25,25,25,25,25,25,26,26,26,26,26,26,26,26,26,28,28,28,29,29,29,29,29,29,29,29,29,31,31,31,33,33,33,34,34,34,34,34,34,34,34,34,35,35,35,35,35,35,37,37,37,38,38,38,40,40,40,43,0,0,4,5,0,0,0};
	/**
	 * Before each dynamic value is written, setContext names the element and attribute it lands
	 * in, so the output can treat the value for that position. setContext is then reset to the
	 * enclosing element once an attribute closes.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.RekordboxEndView end, gg.jte.Content lead) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
		jteOutput.writeContent("<div class=\"readiness-export\" data-rekordbox-end");
		// The boolean from launcherSupported becomes its string form before the
		// isAttributeRendered check. The attribute is written only when that check accepts the
		// string.
		var __jte_html_attribute_0 = String.valueOf(end.launcherSupported());
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-launcher=\"");
			jteOutput.setContext("div", "data-launcher");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"readiness-actions\">\n        ");
		// lead is optional, and when it is null nothing is written before the button. renderMap
		// supplies null when the map has no "lead" entry.
		if (lead != null) {
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(lead);
		}
		jteOutput.writeContent("\n        <button type=\"button\" class=\"btn-confirm\" data-rekordbox-open>\n            <i class=\"fa-solid fa-arrow-up-right-from-square\" aria-hidden=\"true\"></i>");
		// The button label follows the icon markup inside the same button element, so the context
		// is the button with no attribute.
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(end.buttonLabel());
		jteOutput.writeContent("\n        </button>\n        <a href=\"#\" class=\"rekordbox-end-how\" data-rekordbox-guide>");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.how"));
		jteOutput.writeContent("</a>\n    </div>\n    <p class=\"readiness-export-notes\">\n        <span class=\"rekordbox-end-sub\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(end.sub());
		jteOutput.writeContent("</span>\n        <span class=\"rekordbox-end-note\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.read_only_note"));
		jteOutput.writeContent("</span>\n    </p>\n</div>\n\n<dialog class=\"soiree-dialog rekordbox-guide\" id=\"rekordbox-guide\"\n       ");
		// The dialog carries three message texts as data-launched, data-failed and data-manual.
		// Each one is added only if isAttributeRendered accepts its looked-up value.
		var __jte_html_attribute_1 = Messages.t("rekordbox.guide.launched");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" data-launched=\"");
			jteOutput.setContext("dialog", "data-launched");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_2 = Messages.t("rekordbox.guide.failed");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-failed=\"");
			jteOutput.setContext("dialog", "data-failed");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var __jte_html_attribute_3 = Messages.t("rekordbox.guide.manual");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
			jteOutput.writeContent(" data-manual=\"");
			jteOutput.setContext("dialog", "data-manual");
			jteOutput.writeUserContent(__jte_html_attribute_3);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"soiree-dialog-heading\">\n        <h2>");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.title"));
		jteOutput.writeContent("</h2>\n        <form method=\"dialog\"><button type=\"submit\" class=\"soiree-dialog-close\"");
		// The close button's aria-label is its accessible name, since the visible content is only
		// the × sign.
		var __jte_html_attribute_4 = Messages.t("soirees.close");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">×</button></form>\n    </div>\n    <p class=\"rekordbox-guide-intro\" data-guide-intro>");
		jteOutput.setContext("p", null);
		// The intro paragraph, marked data-guide-intro, shows the same message key as the
		// data-manual attribute above.
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.manual"));
		jteOutput.writeContent("</p>\n    <ol class=\"rekordbox-guide-steps\">\n        <li><span class=\"rekordbox-guide-num\">1</span><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.step1"));
		jteOutput.writeContent("</span></li>\n        <li><span class=\"rekordbox-guide-num\">2</span><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.step2_before"));
		jteOutput.writeContent(" <strong>");
		// The guide target sits in a strong element between the step2_before and step2_after
		// texts. The context returns to span after the strong element closes so that the trailing
		// text is treated as span content.
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(end.guideTarget());
		jteOutput.writeContent("</strong>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.step2_after"));
		jteOutput.writeContent("</span></li>\n        <li><span class=\"rekordbox-guide-num\">3</span><span>");
		jteOutput.setContext("span", null);
		// Step 3 comes from the view rather than Messages, and it is followed by a nested span
		// holding the to_check message.
		jteOutput.writeUserContent(end.step3());
		jteOutput.writeContent(" <span class=\"rekordbox-guide-check\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.to_check"));
		jteOutput.writeContent("</span></span></li>\n    </ol>\n    <p class=\"rekordbox-guide-soon\"><i class=\"fa-brands fa-usb\" aria-hidden=\"true\"></i><span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.soon"));
		jteOutput.writeContent("</span></p>\n    <p class=\"rekordbox-guide-reread\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.reread"));
		// Both forms use method="dialog", so their submit buttons close the dialog without a
		// request.
		jteOutput.writeContent("</p>\n    <form method=\"dialog\" class=\"soiree-dialog-actions\">\n        <button type=\"submit\" class=\"btn-confirm\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("rekordbox.guide.ok"));
		jteOutput.writeContent("</button>\n    </form>\n</dialog>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// "end" has no default. If it is missing, end is null and render fails on its first
		// accessor call with a NullPointerException. A value of another type fails this cast with
		// a ClassCastException.
		RekordboxEndView end = (RekordboxEndView)params.get("end");
		Content lead = (Content)params.getOrDefault("lead", null);
		render(jteOutput, jteHtmlInterceptor, end, lead);
	}
}
