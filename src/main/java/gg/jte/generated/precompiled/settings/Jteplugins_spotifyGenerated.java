/*
 * Renders the Spotify plugin settings page inside the shared layout. The page has a plugin header,
 * up to four flash messages, and a recap card with the connection state, masked client id and
 * secret, connect or reconfigure buttons and a disconnect form, followed by the plugin feature
 * list. All state comes in as arguments; renderMap unpacks the same values from a name-keyed map.
 */
package gg.jte.generated.precompiled.settings;

import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.PluginView;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

public final class Jteplugins_spotifyGenerated {
	public static final String JTE_NAME = "settings/plugins_spotify.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,16,16,16,18,18,20,20,21,21,21,22,22,23,23,24,24,24,25,25,26,26,27,27,27,28,28,29,29,30,30,30,31,31,34,34,35,35,35,36,36,37,37,37,38,38,39,39,40,40,40,40,40,40,41,41,42,42,43,43,43,43,43,43,44,44,47,47,48,48,48,49,49,50,50,50,51,51,53,53,53,55,55,57,57,57,59,59,62,62,64,64,64,65,0,0,5,6,7,8,9,10,11,12,13,14,0,0,0};
	/**
	 * `error`, `clientIdMasked` and `clientSecretMasked` must be non-null, because each is tested
	 * with isEmpty. `connected` and `configured` are independent: one drives the status text and
	 * the disconnect form, the other the primary button label.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, DiggoSettings settings, PluginView plugin, boolean saved, String error, boolean oauthOk, boolean oauthError, boolean connected, boolean configured, String clientIdMasked, String clientSecretMasked) {
		jteOutput.writeContent("\n");
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("settings.plugins.spotify.page_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"settings-chat\">\n    ");
				gg.jte.generated.precompiled.settings.Jte_plugin_headGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
				jteOutput.writeContent("\n\n    ");
				// The OAuth flags are checked separately, so both the OAuth success and OAuth
				// error flashes can appear together. The fixed order is OAuth success, OAuth
				// error, saved, then error.
				if (oauthOk) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.oauth_ok"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				if (oauthError) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.oauth_error"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					// error is escaped once by WebHtmlEscape.text and written as it is.
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(error));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"card settings-hub-card plugin-section spotify-recap\">\n        ");
				// When not connected, the card shows the pending text from the sources-connect
				// message keys instead of the connected text.
				if (connected) {
					jteOutput.writeContent("\n        <p class=\"settings-hub-hint settings-plugins-spotify-connected\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.connected"));
					jteOutput.writeContent("</p>\n        ");
				} else {
					jteOutput.writeContent("\n        <p class=\"settings-hub-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("sources.connect.spotify.settings.pending"));
					jteOutput.writeContent("</p>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// An empty masked value leaves out the whole client id line, label included. The
				// masked secret below works the same way.
				if (!clientIdMasked.isEmpty()) {
					jteOutput.writeContent("\n        <p class=\"settings-hub-hint\"><span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("settings.cred.spotify_id"));
					jteOutput.writeContent("</span> <code>");
					jteOutput.setContext("code", null);
					// The value is escaped by WebHtmlEscape.text and then written as it is, so the
					// output layer does not escape it a second time.
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(clientIdMasked));
					jteOutput.writeContent("</code></p>\n        ");
				}
				jteOutput.writeContent("\n        ");
				if (!clientSecretMasked.isEmpty()) {
					jteOutput.writeContent("\n        <p class=\"settings-hub-hint\"><span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("settings.cred.spotify_secret"));
					jteOutput.writeContent("</span> <code>");
					jteOutput.setContext("code", null);
					jteOutput.writeUnsafeContent(WebHtmlEscape.text(clientSecretMasked));
					jteOutput.writeContent("</code></p>\n        ");
				}
				// Both buttons use the same connect attribute. The primary one starts at step 1
				// and carries a fallback URL back to this page; the secondary one starts at step
				// 2.
				jteOutput.writeContent("\n        <div class=\"settings-panel-actions\">\n            <button type=\"button\" class=\"btn-primary\" data-source-connect=\"spotify\" data-start-step=\"1\" data-fallback-url=\"/settings/plugins/spotify\">\n                ");
				// `configured` only picks the primary label: the reconfigure_primary key when
				// true, the connect key when false.
				if (configured) {
					jteOutput.writeContent("\n                ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("sources.connect.spotify.settings.reconfigure_primary"));
					jteOutput.writeContent("\n                ");
				} else {
					jteOutput.writeContent("\n                ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("sources.connect.spotify.settings.connect"));
					jteOutput.writeContent("\n                ");
				}
				jteOutput.writeContent("\n            </button>\n            <button type=\"button\" class=\"btn-secondary\" data-source-connect=\"spotify\" data-start-step=\"2\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.settings.reconfigure"));
				jteOutput.writeContent("</button>\n        </div>\n        ");
				// The disconnect form, a POST to the disconnect path with htmx boosting turned
				// off, is written only while connected.
				if (connected) {
					jteOutput.writeContent("\n        <form method=\"post\" action=\"/settings/plugins/spotify/disconnect\" class=\"settings-plugins-spotify-disconnect\" hx-boost=\"false\">\n            <button type=\"submit\" class=\"btn-secondary\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.disconnect"));
					jteOutput.writeContent("</button>\n        </form>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n\n    ");
				// The feature list is rendered after the recap card, still inside the section.
				gg.jte.generated.precompiled.settings.Jte_plugin_featuresGenerated.render(jteOutput, jteHtmlInterceptor, plugin);
				jteOutput.writeContent("\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * A missing entry for any of the five boolean parameters throws NullPointerException on
	 * unboxing. Missing strings pass through as null and fail at the isEmpty checks in render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		DiggoSettings settings = (DiggoSettings)params.get("settings");
		PluginView plugin = (PluginView)params.get("plugin");
		boolean saved = (Boolean)params.get("saved");
		String error = (String)params.get("error");
		boolean oauthOk = (Boolean)params.get("oauthOk");
		boolean oauthError = (Boolean)params.get("oauthError");
		boolean connected = (Boolean)params.get("connected");
		boolean configured = (Boolean)params.get("configured");
		String clientIdMasked = (String)params.get("clientIdMasked");
		String clientSecretMasked = (String)params.get("clientSecretMasked");
		render(jteOutput, jteHtmlInterceptor, settings, plugin, saved, error, oauthOk, oauthError, connected, configured, clientIdMasked, clientSecretMasked);
	}
}
