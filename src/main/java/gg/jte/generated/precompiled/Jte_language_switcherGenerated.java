/*
 * Renders a language form that posts display.language and a hidden returnTo to /settings/language,
 * and submits itself whenever the select changes. The variant string goes into the form class and
 * into the label and select ids, so each variant gets its own ids. Messages.setting is compared
 * with auto, en and fr in turn to mark the current choice as selected; a setting that matches none
 * leaves no option marked.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_language_switcherGenerated {
	public static final String JTE_NAME = "_language_switcher.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,5,5,5,5,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,8,8,8,8,8,8,8,8,8,8,8,8,8,9,9,10,10,10,11,11,12,12,12,13,13,14,14,15,15,15,16,16,17,17,17,18,18,19,19,20,20,20,21,21,22,22,22,23,23,26,0,0,2,3,0,0,0};
	/**
	 * variant must be non-null, because equals is called on it when the size is chosen.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String returnTo, String variant) {
		jteOutput.writeContent("\n<form method=\"post\" action=\"/settings/language\" class=\"language-switcher language-switcher-");
		// Setting the context before each user value makes the output escape it for that
		// attribute; resetting it afterwards returns to plain markup.
		jteOutput.setContext("form", "class");
		jteOutput.writeUserContent(variant);
		jteOutput.setContext("form", null);
		jteOutput.writeContent("\" hx-boost=\"false\">\n    <input type=\"hidden\" name=\"returnTo\"");
		String __jte_html_attribute_0 = returnTo;
		// returnTo becomes the hidden value only when isAttributeRendered accepts it; otherwise
		// the input is written without a value.
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The label's for and the select's id append the same variant, which keeps the two linked.
		jteOutput.writeContent(">\n    <label for=\"display-language-");
		jteOutput.setContext("label", "for");
		jteOutput.writeUserContent(variant);
		jteOutput.setContext("label", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.language.title"));
		jteOutput.writeContent("</label>\n    <select id=\"display-language-");
		jteOutput.setContext("select", "id");
		jteOutput.writeUserContent(variant);
		jteOutput.setContext("select", null);
		jteOutput.writeContent("\" name=\"display.language\" class=\"diggo-select\" data-look=\"ghost\" data-color=\"neutral\" data-icon=\"fa-globe\"");
		// The compact variant asks for the small size; any other variant passes an empty string to
		// the same check.
		String size = variant.equals("compact") ? "sm" : "";
		if (TemplateUtils.isAttributeRendered(size)) {
			jteOutput.writeContent(" data-size=\"");
			jteOutput.setContext("select", "data-size");
			jteOutput.writeUserContent(size);
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\"");
		}
		// The inline onchange submits the form on each choice, and hx-boost=false on the form
		// keeps htmx from handling this post.
		jteOutput.writeContent(" onchange=\"this.form.submit()\">\n        ");
		// Every option is written twice, once with selected and once without; only the branch that
		// matches the stored setting emits selected.
		if (Messages.setting().equals("auto")) {
			jteOutput.writeContent("\n        <option value=\"auto\" selected data-icon=\"🌎\" data-label=\"Auto\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.auto"));
			jteOutput.writeContent("</option>\n        ");
		} else {
			jteOutput.writeContent("\n        <option value=\"auto\" data-icon=\"🌎\" data-label=\"Auto\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.auto"));
			jteOutput.writeContent("</option>\n        ");
		}
		jteOutput.writeContent("\n        ");
		if (Messages.setting().equals("en")) {
			jteOutput.writeContent("\n        <option value=\"en\" selected data-icon=\"🇬🇧\" data-label=\"English\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.en"));
			jteOutput.writeContent("</option>\n        ");
		} else {
			jteOutput.writeContent("\n        <option value=\"en\" data-icon=\"🇬🇧\" data-label=\"English\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.en"));
			jteOutput.writeContent("</option>\n        ");
		}
		jteOutput.writeContent("\n        ");
		if (Messages.setting().equals("fr")) {
			jteOutput.writeContent("\n        <option value=\"fr\" selected data-icon=\"🇫🇷\" data-label=\"Français\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.fr"));
			jteOutput.writeContent("</option>\n        ");
		} else {
			jteOutput.writeContent("\n        <option value=\"fr\" data-icon=\"🇫🇷\" data-label=\"Français\">");
			jteOutput.setContext("option", null);
			jteOutput.writeUserContent(Messages.t("settings.language.fr"));
			jteOutput.writeContent("</option>\n        ");
		}
		jteOutput.writeContent("\n    </select>\n</form>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Missing keys arrive as null, and a null variant fails in render at the equals call.
		String returnTo = (String)params.get("returnTo");
		String variant = (String)params.get("variant");
		render(jteOutput, jteHtmlInterceptor, returnTo, variant);
	}
}
