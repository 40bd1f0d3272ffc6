/*
 * Renders the notification settings page inside the shared layout: heading and help text, optional
 * success and error boxes, one row per toast topic, a reset form, and an inline script that hands
 * muted topic ids to a client-side toast object. The muted parameter only sets each row's flag,
 * while the script reads its ids from ToastPolicy. renderMap unpacks a parameter map into the same
 * call.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ToastPolicy;

import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("unchecked")
public final class JtenotificationsGenerated {
	public static final String JTE_NAME = "settings/notifications.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,12,12,12,14,14,14,15,15,15,16,16,16,18,18,19,19,19,20,20,21,21,22,22,22,23,23,26,26,27,27,28,28,34,34,34,34,34,34,34,34,37,37,39,39,39,40,0,0,6,7,8,9,10,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, List<fr.zalritia.diggo.lib.web.ToastTopic> topics, Set<String> muted, boolean hasStored, boolean saved, String error) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.settings_notifications"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-notifications\">\n    <p class=\"back-link\"><a href=\"/settings\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("settings.notifications.back"));
				jteOutput.writeContent("</a></p>\n    <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("page.settings_notifications"));
				jteOutput.writeContent("</h2>\n    <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.notifications.help"));
				jteOutput.writeContent("</p>\n\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// A null error is accepted and treated like an empty string: either one leaves out
				// the error box.
				if (error != null && !error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"notifications-list\">\n        ");
				// Each topic goes to the row renderer with a flag looked up by its id; with muted
				// = {"x"}, the topic whose id() is "x" gets true and all others false.
				for (var topic : topics) {
					jteOutput.writeContent("\n            ");
					gg.jte.generated.precompiled.settings.Jte_notification_rowGenerated.render(jteOutput, jteHtmlInterceptor, topic, muted.contains(topic.id()));
					jteOutput.writeContent("\n        ");
				}
				// htmx posts the reset form and replaces the contents of the page's main element
				// with the children of main from the response, with boosting turned off for this
				// form.
				jteOutput.writeContent("\n    </div>\n\n    <form method=\"post\" action=\"/settings/notifications/reset\"\n          hx-post=\"/settings/notifications/reset\" hx-target=\"main\" hx-select=\"main > *\" hx-swap=\"innerHTML\"\n          hx-boost=\"false\">\n        <button class=\"btn-save\" type=\"submit\"");
				// With hasStored false the button is rendered disabled, so clicking it cannot
				// submit the form.
				if (!hasStored) {
					jteOutput.writeContent(" disabled");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.notifications.reset"));
				jteOutput.writeContent("</button>\n    </form>\n\n    <script>if (window.DiggoToast && window.DiggoToast.setMuted) { window.DiggoToast.setMuted(");
				// The JSON text is written without escaping, straight into the script as the
				// setMuted argument; the surrounding guard skips the call when window.DiggoToast
				// or its setMuted is absent.
				jteOutput.writeUnsafeContent(ToastPolicy.mutedTopicIdsJson());
				jteOutput.writeContent("); }</script>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Missing "hasStored" or "saved" keys throw NullPointerException on unboxing; a missing
		// "error" is fine here because render null-checks it.
		render(jteOutput, jteHtmlInterceptor, (List<fr.zalritia.diggo.lib.web.ToastTopic>)params.get("topics"), (Set<String>)params.get("muted"), (boolean)params.get("hasStored"), (boolean)params.get("saved"), (String)params.get("error"));
	}
}
