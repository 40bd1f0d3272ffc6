/*
 * Renders the rename settings form as HTML. It has an optional success notice, a read-only view of
 * the current template and root directory, an edit panel with inputs for both, and a preview area
 * that starts with the preview fragment's output. Each input asks the server for a new preview
 * while the user types, sends every field of the form, and swaps the returned preview into that
 * area. renderMap unpacks a parameter map and hands the values to render.
 */
package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RenameTemplatePreview;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_config_formGenerated {
	public static final String JTE_NAME = "rename/_config_form.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,8,8,9,9,9,10,10,14,14,14,14,14,14,14,14,14,20,20,20,21,21,21,21,21,21,21,21,21,21,21,21,24,24,24,25,25,25,25,25,25,25,25,25,25,25,25,31,31,31,33,33,33,33,33,33,33,33,33,43,43,43,46,46,46,46,46,46,46,46,46,54,54,54,58,58,58,59,59,59,64,64,67,0,0,3,4,5,6,0,0,0};
	/**
	 * Writes markup in document order straight to jteOutput. Each setContext call before
	 * writeUserContent tells the output whether the next value sits in element text or in a named
	 * attribute, so the value is escaped for that spot. A null template or rootDir is written as
	 * empty text, not as the word null.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String template, String rootDir, RenameTemplatePreview preview, boolean saved) {
		jteOutput.writeContent("\n");
		// When saved is false, no notice element is written at all.
		if (saved) {
			jteOutput.writeContent("\n<div class=\"flash-success\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("rename.settings_saved"));
			jteOutput.writeContent("</div>\n");
		}
		// With hx-boost set to false, the submit stays a plain browser POST to the settings
		// endpoint and is not turned into an htmx request.
		jteOutput.writeContent("\n\n<form id=\"rename-settings-form\" method=\"post\" action=\"/cleanup/rename/settings\" class=\"rename-config\" hx-boost=\"false\">\n    <button type=\"button\" class=\"btn-pencil rename-config-edit-btn\" data-rename-edit-btn\n           ");
		
		        String editTemplateTitle = Messages.t("rename.edit_template_root");
		    
		// The title attribute, name included, is written only when the helper accepts the
		// translated text, so a null message leaves the button with no title.
		if (TemplateUtils.isAttributeRendered(editTemplateTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(editTemplateTitle);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        <i class=\"fa-solid fa-pen\"></i>\n    </button>\n\n    <div class=\"rename-config-view\">\n        <div class=\"rename-config-view-row\">\n            <span class=\"rename-config-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.template_label"));
		jteOutput.writeContent("</span>\n            <code class=\"rename-config-value\" data-rename-edit");
		
		                String templateTitle = Messages.t("common.double_click_edit");
		            
		if (TemplateUtils.isAttributeRendered(templateTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("code", "title");
			jteOutput.writeUserContent(templateTitle);
			jteOutput.setContext("code", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("code", null);
		// The view row shows the template verbatim, escaped as element text.
		jteOutput.writeUserContent(template != null ? template : "");
		jteOutput.writeContent("</code>\n        </div>\n        <div class=\"rename-config-view-row\">\n            <span class=\"rename-config-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("rename.root_label"));
		jteOutput.writeContent("</span>\n            <code class=\"rename-config-value\" data-rename-edit");
		
		                String rootTitle = Messages.t("common.double_click_edit");
		            
		if (TemplateUtils.isAttributeRendered(rootTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("code", "title");
			jteOutput.writeUserContent(rootTitle);
			jteOutput.setContext("code", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("code", null);
		jteOutput.writeUserContent(rootDir != null ? rootDir : "");
		jteOutput.writeContent("</code>\n        </div>\n    </div>\n\n    <div class=\"rename-config-edit\">\n        <div class=\"rename-config-row\">\n            <label class=\"rename-config-label\" for=\"rename-template\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("rename.template"));
		jteOutput.writeContent("</label>\n            <input id=\"rename-template\" type=\"text\" name=\"rename.template\" class=\"rename-config-input\"\n                  ");
		
		                // The same null-to-empty rule feeds the input's value, so the edit field
		                // starts from the same text the view row shows.
		                String templateValue = template != null ? template : "";
		            
		if (TemplateUtils.isAttributeRendered(templateValue)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(templateValue);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// A 300 ms pause in typing, or a change event, sends a GET to the preview endpoint with
		// every field of this form, named rename.template and rename.rootDir. The element with
		// class rename-template-preview in the response then replaces the preview container below.
		// Renaming the form id or the container id breaks this link.
		jteOutput.writeContent("\n                   placeholder=\"{genre}/{artist}/{artist} - {title} - {bpm}.{ext}\"\n                   hx-get=\"/cleanup/rename/preview\"\n                   hx-trigger=\"input delay:300ms, change\"\n                   hx-include=\"#rename-settings-form\"\n                   hx-target=\"#rename-template-preview\"\n                   hx-select=\".rename-template-preview\"\n                   hx-swap=\"outerHTML\">\n        </div>\n        <div class=\"rename-config-row\">\n            <label class=\"rename-config-label\" for=\"rename-root\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("rename.root_dir"));
		jteOutput.writeContent("</label>\n            <div class=\"rename-config-root\">\n                <input id=\"rename-root\" type=\"text\" name=\"rename.rootDir\" class=\"rename-config-input\"\n                      ");
		
		                        String rootValue = rootDir != null ? rootDir : "";
		                    
		if (TemplateUtils.isAttributeRendered(rootValue)) {
			jteOutput.writeContent(" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(rootValue);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// The root input uses the same preview wiring, so editing either field refreshes the one
		// shared preview. The browse button is type=button, so clicking it never submits the form.
		jteOutput.writeContent("\n                       placeholder=\"/Users/you/Music/Diggo/Collection\"\n                       hx-get=\"/cleanup/rename/preview\"\n                       hx-trigger=\"input delay:300ms, change\"\n                       hx-include=\"#rename-settings-form\"\n                       hx-target=\"#rename-template-preview\"\n                       hx-select=\".rename-template-preview\"\n                       hx-swap=\"outerHTML\">\n                <button class=\"btn-link\" type=\"button\" data-pick=\"dir\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.browse"));
		jteOutput.writeContent("</button>\n            </div>\n        </div>\n        <div class=\"rename-config-actions\">\n            <button type=\"submit\" class=\"btn-secondary\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("settings.save"));
		// Cancel is also type=button, so it cannot post the form.
		jteOutput.writeContent("</button>\n            <button type=\"button\" class=\"btn-link\" data-rename-config-cancel>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("action.cancel"));
		jteOutput.writeContent("</button>\n        </div>\n    </div>\n\n    <div id=\"rename-template-preview\">\n        ");
		// The initial preview is rendered inline with the same output and interceptor. Later
		// updates replace it through the htmx swap set on the inputs.
		Jte_fragment_previewGenerated.render(jteOutput, jteHtmlInterceptor, preview);
		jteOutput.writeContent("\n    </div>\n</form>\n");
	}
	/**
	 * The map must hold a Boolean under saved, because a missing entry unboxes null and throws
	 * NullPointerException. A missing template, rootDir or preview simply passes null.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("template"), (String)params.get("rootDir"), (RenameTemplatePreview)params.get("preview"), (Boolean)params.get("saved"));
	}
}
