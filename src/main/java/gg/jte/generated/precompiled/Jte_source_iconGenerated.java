/*
 * Renders a source icon either as an 18 by 18 img or as an i element whose class list names the
 * icon, depending on whether ProposalSourceIcons.isImage accepts the icon string. In both forms
 * extraClass is appended inside the class attribute. renderMap unpacks "icon" and "extraClass" and
 * calls render.
 */
package gg.jte.generated.precompiled;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_source_iconGenerated {
	public static final String JTE_NAME = "_source_icon.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,5,5,6,6,6,6,6,6,6,6,6,6,6,6,6,7,7,8,8,8,8,8,8,8,8,9,9,10,0,0,2,3,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String icon, String extraClass) {
		jteOutput.writeContent("\n");
		if (fr.zalritia.diggo.lib.proposal.ProposalSourceIcons.isImage(icon)) {
			jteOutput.writeContent("\n<img");
			String src = icon;
			// The src attribute is written only when isAttributeRendered accepts the value;
			// otherwise the img has no src.
			if (TemplateUtils.isAttributeRendered(src)) {
				jteOutput.writeContent(" src=\"");
				// Setting the attribute name makes writeUserContent treat the value as an
				// attribute value. Resetting to the element with null before the closing quote
				// keeps later fixed markup outside that attribute context.
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(src);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" class=\"source-favicon ");
			jteOutput.setContext("img", "class");
			jteOutput.writeUserContent(extraClass);
			jteOutput.setContext("img", null);
			// The empty alt and the fixed width and height are written for every image form.
			jteOutput.writeContent("\" alt=\"\" width=\"18\" height=\"18\">\n");
		} else {
			jteOutput.writeContent("\n<i class=\"");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(icon);
			jteOutput.setContext("i", null);
			// A single space separates the icon classes from extraClass, so icon "fa fa-globe"
			// with extraClass "big" yields class="fa fa-globe big".
			jteOutput.writeContent(" ");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(extraClass);
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		String icon = (String)params.get("icon");
		String extraClass = (String)params.get("extraClass");
		render(jteOutput, jteHtmlInterceptor, icon, extraClass);
	}
}
