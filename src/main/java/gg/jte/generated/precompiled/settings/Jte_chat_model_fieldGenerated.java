/*
 * Renders a provider's model field from one ChatModelFieldView. providerId fills the wrapper's
 * data-provider attribute and the chat-model-{providerId} id. That id is shared by the label and
 * whichever control is drawn, so the label stays bound to either a select or a text input.
 * listed() picks between a select built from options() and a text input filled with
 * currentValue(). Both submit under fieldName(). An error paragraph and a tool warning follow
 * independently of each other and of the control type, so either, both or neither may appear.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.ChatModelFieldView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The model field of an LLM provider card, swapped in as div.chat-model-field after a model
 * listing (GET /settings/chat/{provider}/models): a select of the listed models when the provider
 * lists them, a free-text input otherwise, with the listing error and a warning when the current
 * model cannot call tools.
 */
public final class Jte_chat_model_fieldGenerated {
	public static final String JTE_NAME = "settings/_chat_model_field.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ChatModelFieldView view) {
		jteOutput.writeContent("\n<div class=\"chat-model-field field-row\" data-provider=\"");
		jteOutput.setContext("div", "data-provider");
		jteOutput.writeUserContent(view.providerId());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n    <label for=\"chat-model-");
		jteOutput.setContext("label", "for");
		jteOutput.writeUserContent(view.providerId());
		jteOutput.setContext("label", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(view.label());
		jteOutput.writeContent("</label>\n");
		// On this branch the current model is shown only through an option's selected flag;
		// currentValue() and placeholder() are not read.
		if (view.listed()) {
			jteOutput.writeContent("    <select class=\"field-input\" id=\"chat-model-");
			jteOutput.setContext("select", "id");
			jteOutput.writeUserContent(view.providerId());
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\" name=\"");
			jteOutput.setContext("select", "name");
			jteOutput.writeUserContent(view.fieldName());
			jteOutput.setContext("select", null);
			jteOutput.writeContent("\">\n");
			for (ChatModelFieldView.Option option : view.options()) {
				jteOutput.writeContent("        <option value=\"");
				jteOutput.setContext("option", "value");
				jteOutput.writeUserContent(option.value());
				jteOutput.setContext("option", null);
				jteOutput.writeContent("\"");
				// The title tooltip is added only for a non-empty hint. A null hint and an empty
				// hint both leave it out.
				if (option.hint() != null && !option.hint().isEmpty()) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("option", "title");
					jteOutput.writeUserContent(option.hint());
					jteOutput.setContext("option", null);
					jteOutput.writeContent("\"");
				}
				// Each option flagged selected gets the attribute. If none is flagged, the browser
				// shows the first option of the select as chosen.
				if (option.selected()) {
					jteOutput.writeContent(" selected");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("option", null);
				jteOutput.writeUserContent(option.label());
				jteOutput.writeContent("</option>\n");
			}
			jteOutput.writeContent("    </select>\n");
		} else {
			jteOutput.writeContent("    <input class=\"field-input\" type=\"text\" id=\"chat-model-");
			jteOutput.setContext("input", "id");
			jteOutput.writeUserContent(view.providerId());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" name=\"");
			jteOutput.setContext("input", "name");
			jteOutput.writeUserContent(view.fieldName());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" value=\"");
			jteOutput.setContext("input", "value");
			jteOutput.writeUserContent(view.currentValue());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			// A null or empty view placeholder is replaced by the settings.chat.model.default
			// text, so an empty text box still carries a hint.
			jteOutput.writeUserContent(view.placeholder() == null || view.placeholder().isEmpty() ? Messages.t("settings.chat.model.default") : view.placeholder());
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\">\n");
		}
		// Null and empty error text both skip the error paragraph.
		if (view.errorText() != null && !view.errorText().isEmpty()) {
			jteOutput.writeContent("    <p class=\"field-error\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(view.errorText());
			jteOutput.writeContent("</p>\n");
		}
		if (view.currentLacksTools()) {
			jteOutput.writeContent("    <p class=\"settings-hint settings-warn\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("settings.chat.hint.model"));
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing view key gives null, and render then throws NullPointerException at its first
		// providerId() call.
		ChatModelFieldView view = (ChatModelFieldView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
