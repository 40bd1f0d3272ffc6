/*
 * Picks one HTML control for a ToolAction by testing its kinds in a fixed order, and the first
 * match wins. For example, an action that reports both navigation and POST renders as a link. The
 * attr helper writes each optional attribute, and the icon helper writes the leading icon. Every
 * branch ends with the escaped label.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.ToolAction;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One tool action as a button or link, by kind: licence-locked (the gated action), navigation
 * (plain link), POST form, hx-post, hx-delete (with its confirm text and data-confirm-path),
 * hx-get into its target (with hx-select), disabled with its tooltip, or coming soon (inert).
 */
public final class Jte_tool_buttonGenerated {
	public static final String JTE_NAME = "cleanup/_tool_button.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,15,15,16,16,18,18,20,20,22,22,24,24,26,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ToolAction action) {
		// The licence lock is checked before anything else, so a locked action's URLs are never
		// written; the gated-action renderer gets only the label and the tool-btn class.
		if (action.licenseLocked()) {
			gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, action.label(), "tool-btn");
			return;
		}
		if (action.isNavigation()) {
			jteOutput.writeContent("\n<a class=\"tool-btn\" href=\"");
			jteOutput.setContext("a", "href");
			jteOutput.writeUserContent(action.navigateUrl());
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\">");
			icon(jteOutput, action);
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(action.label());
			jteOutput.writeContent("</a>\n");
			return;
		}
		if (action.isPost()) {
			jteOutput.writeContent("\n<form method=\"post\" action=\"");
			jteOutput.setContext("form", "action");
			jteOutput.writeUserContent(action.postUrl());
			jteOutput.setContext("form", null);
			jteOutput.writeContent("\" class=\"tool-form\" hx-boost=\"false\">\n    <button type=\"submit\" class=\"tool-btn\">");
			icon(jteOutput, action);
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(action.label());
			jteOutput.writeContent("</button>\n</form>\n");
			return;
		}
		// The remaining kinds share one button element. The danger modifier depends only on
		// isDelete, so an action that is both hx-post and delete gets the danger class but the
		// hx-post attributes, because that branch is tested first.
		jteOutput.writeContent("\n<button type=\"button\" class=\"tool-btn");
		jteOutput.writeContent(action.isDelete() ? " tool-btn--danger" : "");
		jteOutput.writeContent("\"");
		if (action.isHxPost()) {
			attr(jteOutput, "hx-post", action.hxPostUrl());
			attr(jteOutput, "hx-target", action.hxTarget());
			attr(jteOutput, "hx-select", action.hxSelect());
		} else if (action.isDelete()) {
			attr(jteOutput, "hx-delete", action.hxDeleteUrl());
			attr(jteOutput, "hx-confirm", action.hxConfirm());
			attr(jteOutput, "data-confirm-path", action.confirmPath());
			attr(jteOutput, "hx-target", action.hxTarget());
		} else if (action.hxGetUrl() != null) {
			attr(jteOutput, "hx-get", action.hxGetUrl());
			attr(jteOutput, "hx-target", action.hxTarget());
			attr(jteOutput, "hx-select", action.hxSelect());
		} else {
			// Disabled and coming-soon rows never fire anything.
			jteOutput.writeContent(" disabled");
			attr(jteOutput, "title", action.disabledTitle());
		}
		// The opening tag is closed only after all attributes are written, which is why attr
		// writes into the still-open button tag.
		jteOutput.writeContent(">");
		icon(jteOutput, action);
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(action.label());
		jteOutput.writeContent("</button>\n");
	}
	/**
	 * Writes name="value" with the value escaped for that button attribute. A null value writes
	 * nothing at all, so optional attributes such as hx-select, hx-confirm or the disabled title
	 * simply drop out. The context names button because every call site is inside the button tag.
	 */
	private static void attr(HtmlTemplateOutput jteOutput, String name, String value) {
		if (value == null) {
			return;
		}
		jteOutput.writeContent(" " + name + "=\"");
		jteOutput.setContext("button", name);
		jteOutput.writeUserContent(value);
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"");
	}
	/**
	 * Writes an aria-hidden icon element followed by one space before the label; a null iconClass
	 * leaves the label without any prefix.
	 */
	private static void icon(HtmlTemplateOutput jteOutput, ToolAction action) {
		if (action.iconClass() == null) {
			return;
		}
		jteOutput.writeContent("<i class=\"");
		jteOutput.setContext("i", "class");
		jteOutput.writeUserContent(action.iconClass());
		jteOutput.setContext("i", null);
		jteOutput.writeContent("\" aria-hidden=\"true\"></i> ");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing action key yields null, and render then fails on its first method call.
		ToolAction action = (ToolAction)params.get("action");
		render(jteOutput, jteHtmlInterceptor, action);
	}
}
