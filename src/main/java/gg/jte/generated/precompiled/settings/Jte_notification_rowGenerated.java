/*
 * Renders one notification setting row for a ToastTopic: its translated label and example text,
 * plus a shown/muted radio pair that saves the choice as soon as it changes. The muted flag drives
 * both the row's modifier class and which radio starts checked. Each radio sends an htmx POST
 * carrying the topic id, and the children of main in the response replace the current main
 * content. renderMap unpacks topic and muted by name and delegates to render.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToastTopic;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_notification_rowGenerated {
	public static final String JTE_NAME = "settings/_notification_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,6,6,6,6,6,6,6,6,6,6,8,8,8,9,9,9,11,11,11,11,11,11,11,11,11,13,13,13,13,14,14,14,14,14,15,15,15,15,18,18,18,21,21,21,21,22,22,22,22,22,23,23,23,23,26,26,26,30,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, ToastTopic topic, boolean muted) {
		jteOutput.writeContent("\n<div class=\"purge-settings-row notifications-row");
		jteOutput.setContext("div", "class");
		// Appends the muted modifier inside the class attribute. Unmuted rows get an empty string
		// and keep only the base classes.
		jteOutput.writeUserContent(muted ? " notifications-row--muted" : "");
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
		var tmpId = topic.id();
		if (TemplateUtils.isAttributeRendered(tmpId)) {
			jteOutput.writeContent(" data-notification-topic=\"");
			jteOutput.setContext("div", "data-notification-topic");
			jteOutput.writeUserContent(tmpId);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"notifications-row-text\">\n        <span class=\"purge-settings-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t(topic.labelKey()));
		jteOutput.writeContent("</span>\n        <span class=\"settings-hub-hint\">");
		jteOutput.setContext("span", null);
		// The example key is built from the topic id with dots turned into underscores. For
		// example, id "a.b" yields settings.notifications.example.a_b.
		jteOutput.writeUserContent(Messages.t("settings.notifications.example." + topic.id().replace('.', '_')));
		jteOutput.writeContent("</span>\n    </div>\n    <div class=\"radio-group artist-radio-group purge-yes-no\" role=\"radiogroup\"");
		var tmpAriaLabel = Messages.t(topic.labelKey());
		if (TemplateUtils.isAttributeRendered(tmpAriaLabel)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(tmpAriaLabel);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// Both radios share the name notification-<id>, so the browser keeps exactly one of them
		// checked. Rows whose topic ids differ stay independent of each other.
		jteOutput.writeContent(">\n        <label>\n            <input type=\"radio\" name=\"notification-");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(topic.id());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" value=\"shown\"\n                  ");
		if (!muted) {
			jteOutput.writeContent(" checked");
		}
		// hx-vals holds a JSON object inside a single-quoted attribute, with the topic id written
		// under the hx-vals context. hx-select "main > *" with innerHTML moves only the children
		// of the response's main into the page's main.
		jteOutput.writeContent("\n                   hx-post=\"/settings/notifications/unmute\" hx-vals='{\"topic\":\"");
		jteOutput.setContext("input", "hx-vals");
		jteOutput.writeUserContent(topic.id());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"}'\n                   hx-trigger=\"change\" hx-target=\"main\" hx-select=\"main > *\" hx-swap=\"innerHTML\"\n                   hx-boost=\"false\">\n            ");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.notifications.shown"));
		jteOutput.writeContent("\n        </label>\n        <label>\n            <input type=\"radio\" name=\"notification-");
		jteOutput.setContext("input", "name");
		jteOutput.writeUserContent(topic.id());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\" value=\"muted\"\n                  ");
		if (muted) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent("\n                   hx-post=\"/settings/notifications/mute\" hx-vals='{\"topic\":\"");
		jteOutput.setContext("input", "hx-vals");
		jteOutput.writeUserContent(topic.id());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"}'\n                   hx-trigger=\"change\" hx-target=\"main\" hx-select=\"main > *\" hx-swap=\"innerHTML\"\n                   hx-boost=\"false\">\n            ");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("settings.notifications.muted"));
		jteOutput.writeContent("\n        </label>\n    </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		ToastTopic topic = (ToastTopic)params.get("topic");
		// Unboxing the Object to boolean throws NullPointerException when muted is absent and
		// ClassCastException when it is not a Boolean.
		boolean muted = (boolean)params.get("muted");
		render(jteOutput, jteHtmlInterceptor, topic, muted);
	}
}
