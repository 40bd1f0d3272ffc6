/*
 * Renders the hygiene clean action as a danger-styled button. When the tool is license-locked, it
 * instead hands the label and the same CSS classes to the license gated-action renderer. The
 * unlocked button asks for confirmation with a localized prompt, then issues an htmx DELETE to the
 * tool's URL, targeting the body and swapping nothing into the page.
 */
package gg.jte.generated.precompiled.cleanup;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_hygiene_clean_buttonGenerated {
	public static final String JTE_NAME = "cleanup/_hygiene_clean_button.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,6,6,7,7,9,9,9,9,9,9,9,9,9,12,12,12,12,12,12,12,12,12,13,13,13,15,15,16,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.ToolAction tool) {
		jteOutput.writeContent("\n");
		// Locked tools are drawn without any hx-delete attribute, so this markup carries no delete
		// request for them.
		if (tool.licenseLocked()) {
			jteOutput.writeContent("\n");
			gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, tool.label(), "tool-btn tool-btn--danger");
			jteOutput.writeContent("\n");
		} else {
			jteOutput.writeContent("\n<button class=\"tool-btn tool-btn--danger\"\n       ");
			String hxDeleteUrl = tool.hxDeleteUrl();
			// When isAttributeRendered rejects the URL, for example when it is null, the button
			// renders without an hx-delete attribute.
			if (TemplateUtils.isAttributeRendered(hxDeleteUrl)) {
				jteOutput.writeContent(" hx-delete=\"");
				jteOutput.setContext("button", "hx-delete");
				jteOutput.writeUserContent(hxDeleteUrl);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// hx-swap none means the response body is not inserted, so hx-target body only names
			// the element the request is tied to.
			jteOutput.writeContent("\n        hx-target=\"body\"\n        hx-swap=\"none\"\n       ");
			// The cleanup.hygiene.clean_confirm text becomes the htmx confirmation shown before
			// the DELETE is sent, and the attribute is left off when isAttributeRendered rejects
			// that text.
			String confirmText = fr.zalritia.diggo.lib.web.Messages.t("cleanup.hygiene.clean_confirm");
			if (TemplateUtils.isAttributeRendered(confirmText)) {
				jteOutput.writeContent(" hx-confirm=\"");
				jteOutput.setContext("button", "hx-confirm");
				jteOutput.writeUserContent(confirmText);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n    <i class=\"fa-solid fa-broom\"></i> ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(tool.label());
			jteOutput.writeContent("\n</button>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Reads the tool from the "tool" key. A missing entry gives null, and render then throws
	 * NullPointerException at tool.licenseLocked().
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.ToolAction)params.get("tool"));
	}
}
