/*
 * Renders a six-step HTML dialog for connecting a music source account, filling it with translated
 * text from Messages and the redirect URI from a SourceConnectView. render builds every step
 * inside an anonymous HtmlContent and passes it, with the view, to
 * Jte_connect_dialogGenerated.render, so the body is written to the shared output only when that
 * renderer calls writeTo. renderMap takes the view out of a parameter map and then calls render.
 * Only the first step section is written without the hidden attribute, and each button, input and
 * status element carries data-connect attributes that the page can select it by.
 */
package gg.jte.generated.precompiled.sources;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SourceConnectView;

import java.util.Map;

/**
 * Has only static members and keeps no state, so separate renders share nothing but the arguments
 * they are given.
 */
public final class Jteconnect_spotifyGenerated {
	/**
	 * Resource path of the template this class renders, kept as a public constant for lookup by
	 * name; no code in this class reads it.
	 */
	public static final String JTE_NAME = "sources/connect_spotify.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,8,8,8,9,9,9,14,14,14,15,15,15,21,21,21,22,22,22,28,28,28,29,29,29,35,35,35,36,36,36,37,37,37,38,38,38,39,39,39,39,39,39,39,39,39,39,39,39,40,40,41,41,41,42,42,44,44,44,44,44,44,44,44,44,47,47,47,48,48,48,54,54,54,55,55,55,57,57,57,62,62,62,64,64,64,68,68,68,68,68,68,68,68,68,71,71,71,72,72,72,78,78,78,79,79,79,84,84,84,89,89,89,92,92,92,93,93,93,97,97,97,98,98,98,102,102,102,103,103,103,107,107,107,108,108,108,112,112,112,113,113,113,119,119,119,120,120,120,121,121,121,125,125,125,126,126,126,127,127,127,131,131,131,132,132,132,133,133,133,134,134,134,137,137,137,138,0,0,3,0,0,0};
	/**
	 * Writes a newline, then the dialog with the step body, then another newline, all to
	 * jteOutput. The interceptor is passed through unchanged to the dialog renderer, and the view
	 * is read only inside the body callback.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, SourceConnectView view) {
		jteOutput.writeContent("\n");
		// The anonymous HtmlContent captures view, and its writeTo receives the output to write on
		// from the caller. If the dialog renderer never calls writeTo, none of the step markup
		// appears, and if it calls it twice the steps are written twice.
		Jte_connect_dialogGenerated.render(jteOutput, jteHtmlInterceptor, view, new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// Step 1 is the only section written without the hidden attribute, so it is the
				// step visible when the dialog first appears; steps 2 to 6 all start hidden.
				jteOutput.writeContent("\n  <section class=\"connect-step\" data-connect-step=\"1\" aria-labelledby=\"connect-s1-title\">\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s1-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				// Each setContext call names the element that the next user content sits in, so
				// the output escapes that text for element content rather than for an attribute.
				// The pattern repeats before every translated string below.
				jteOutput.setContext("h3", null);
				// Messages.t results go through writeUserContent, so translated text is escaped
				// like any other dynamic value and cannot add markup of its own.
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.lead"));
				jteOutput.writeContent("</p>\n      <ul class=\"connect-cards\">\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--ok\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.keys.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.keys.detail"));
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--todo\" aria-hidden=\"true\"></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.account.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step1.account.detail"));
				// The first footer has a close button and a button with data-connect-go set to 2,
				// pointing at the section whose data-connect-step is 2.
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n      </ul>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.later"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-go=\"2\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.start"));
				// Step 2 adds the split class, putting a text column and a screenshot figure side
				// by side in one body.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step connect-step-split\" data-connect-step=\"2\" aria-labelledby=\"connect-s2-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <div class=\"connect-split-text\">\n      <h3 id=\"connect-s2-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.lead"));
				// The dashboard link opens in a new tab with rel noopener, and hx-boost false
				// tells htmx to leave it as an ordinary link rather than turning it into an ajax
				// request.
				jteOutput.writeContent("</p>\n      <p><a href=\"https://developer.spotify.com/dashboard\" target=\"_blank\" rel=\"noopener\" hx-boost=\"false\" class=\"connect-link\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.link"));
				jteOutput.writeContent("</a></p>\n      <p class=\"connect-field\"><span class=\"connect-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.redirect"));
				jteOutput.writeContent("</span></p>\n      <p><span class=\"file-path-copyable\"><code data-connect-redirect>");
				// The redirect URI is written as escaped text inside the code element marked
				// data-connect-redirect, and again below as the copy button's data-copy value.
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(view.redirectUri());
				jteOutput.writeContent("</code><button type=\"button\" class=\"btn-copy-path\"");
				{
					// The URI is read a second time here for the attribute. When
					// isAttributeRendered rejects the value, the whole data-copy attribute, name
					// and quotes included, is left out and the button has no copy value.
					String __jte_html_attribute_0 = view.redirectUri();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
						jteOutput.writeContent(" data-copy=\"");
						// Switching the context to the data-copy attribute makes the URI be
						// escaped as a quoted attribute value. Resetting it to the button element
						// with a null attribute right after keeps later content from being escaped
						// as if it were still inside the attribute.
						jteOutput.setContext("button", "data-copy");
						jteOutput.writeUserContent(__jte_html_attribute_0);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
				}
				// The title and aria-label text is written as fixed markup and does not go through
				// Messages.
				jteOutput.writeContent(" title=\"Copy\" aria-label=\"Copy\"><i class=\"fa-regular fa-copy\" aria-hidden=\"true\"></i></button></span></p>\n      ");
				if (!view.redirectUri().contains(":7878")) {
					jteOutput.writeContent("\n      <p class=\"connect-note\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.port_note"));
					jteOutput.writeContent("</p>\n      ");
				}
				jteOutput.writeContent("\n      </div>\n      <figure class=\"connect-shot\"><img src=\"/static/plugins/spotify/create-app.png\"");
				{
					// The alt text comes from a message key. As with data-copy, a value the helper
					// rejects drops the alt attribute completely instead of writing an empty one.
					String __jte_html_attribute_1 = Messages.t("sources.connect.spotify.step2.shot.create");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
						jteOutput.writeContent(" alt=\"");
						jteOutput.setContext("img", "alt");
						jteOutput.writeUserContent(__jte_html_attribute_1);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
				}
				// Both screenshots use loading lazy, so the browser may delay fetching them while
				// their hidden steps are not shown.
				jteOutput.writeContent(" loading=\"lazy\"></figure>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.back"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step2.done"));
				// Step 3 asks for the client credentials in two fields, each followed by its own
				// empty error paragraph.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step connect-step-split\" data-connect-step=\"3\" aria-labelledby=\"connect-s3-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <div class=\"connect-split-text\">\n      <h3 id=\"connect-s3-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step3.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step3.lead"));
				jteOutput.writeContent("</p>\n      <div class=\"connect-field\">\n        <label class=\"connect-field-label\" for=\"connect-client-id\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step3.client_id"));
				// The error paragraph's data-connect-field-error value clientId matches the
				// input's name, which links each error slot to its field. It starts hidden and
				// empty, with role alert so text placed in it later is announced.
				jteOutput.writeContent("</label>\n        <input id=\"connect-client-id\" name=\"clientId\" class=\"connect-input\" autocomplete=\"off\" spellcheck=\"false\">\n        <p class=\"connect-field-error\" role=\"alert\" data-connect-field-error=\"clientId\" hidden></p>\n      </div>\n      <div class=\"connect-field\">\n        <label class=\"connect-field-label\" for=\"connect-client-secret\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step3.client_secret"));
				// The secret input is a password field with autocomplete off. The saved hint stays
				// hidden in the markup as written and is only shown if something removes its
				// hidden attribute.
				jteOutput.writeContent("</label>\n        <input id=\"connect-client-secret\" type=\"password\" name=\"clientSecret\" class=\"connect-input\" autocomplete=\"off\">\n        <p class=\"connect-field-hint\" data-connect-saved-hint hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step3.saved_hint"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-field-error\" role=\"alert\" data-connect-field-error=\"clientSecret\" hidden></p>\n      </div>\n      </div>\n      <figure class=\"connect-shot\"><img src=\"/static/plugins/spotify/basic-information-blurred.png\"");
				{
					String __jte_html_attribute_2 = Messages.t("sources.connect.spotify.step2.shot.keys");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" alt=\"");
						jteOutput.setContext("img", "alt");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("img", null);
						jteOutput.writeContent("\"");
					}
				}
				jteOutput.writeContent(" loading=\"lazy\"></figure>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.back"));
				// The step 3 continue button is written with both the disabled and aria-disabled
				// attributes, so it cannot be used until something enables it.
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next disabled aria-disabled=\"true\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.continue"));
				// Step 4 shows only a spinning icon, a title and a status line. Its status
				// paragraph has role status, and the network error note and retry button both
				// start hidden.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"4\" aria-labelledby=\"connect-s4-title\" hidden>\n    <div class=\"connect-body connect-body--center\">\n      <i class=\"fa-solid fa-circle-notch fa-spin connect-spinner\" aria-hidden=\"true\"></i>\n      <h3 id=\"connect-s4-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step4.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" role=\"status\" data-connect-verify-status>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step4.lead"));
				// The empty span fills the left footer slot that other steps use for their back or
				// close button, so the retry button keeps the same position.
				jteOutput.writeContent("</p>\n      <p class=\"connect-note\" role=\"alert\" data-connect-network-error hidden></p>\n    </div>\n    <footer class=\"connect-foot\">\n      <span></span>\n      <button type=\"button\" class=\"btn-primary\" data-connect-retry hidden>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.retry"));
				// Step 5 lists four features as checkboxes named enrich, catalog, player and
				// alternatives. Each data-connect-feature value equals its name.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"5\" aria-labelledby=\"connect-s5-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s5-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.title"));
				// None of the checkboxes is written with the checked attribute, so every feature
				// starts unchecked.
				jteOutput.writeContent("</h3>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"enrich\" data-connect-feature=\"enrich\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.enrich"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.enrich.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"catalog\" data-connect-feature=\"catalog\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.catalog"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.catalog.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"player\" data-connect-feature=\"player\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.player"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.player.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"alternatives\" data-connect-feature=\"alternatives\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.alternatives"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step5.alternatives.sub"));
				jteOutput.writeContent("</span>\n      </label>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.back"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.continue"));
				// Step 6 holds two blocks: the connect prompt, which includes a hidden redirect
				// hint, and a done block that starts hidden. Its footer holds both sets of
				// buttons.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"6\" aria-labelledby=\"connect-s6-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <div data-connect-connect-block>\n        <h3 id=\"connect-s6-title\" class=\"connect-step-title\" tabindex=\"-1\" data-connect-connect-title>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step6.title"));
				jteOutput.writeContent("</h3>\n        <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.step6.lead"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-note\" role=\"note\" data-connect-redirect-hint hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.error.redirect_hint"));
				jteOutput.writeContent("</p>\n      </div>\n      <div data-connect-done hidden>\n        <span class=\"connect-done-mark\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n        <p class=\"connect-card-title\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.done.title"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.done.lead"));
				// The tracks link passes open=spotify in its query string and, like the dashboard
				// link, opts out of htmx boosting.
				jteOutput.writeContent("</p>\n        <p><a href=\"/tracks?open=spotify\" class=\"btn-primary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.view_tracks"));
				// Of the four footer buttons only skip and connect start visible. The disconnect
				// and done-close buttons are written hidden, and both close-type buttons also
				// carry data-connect-close.
				jteOutput.writeContent("</a></p>\n      </div>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-close data-connect-skip>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.skip"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-oauth>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.spotify.connect"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-secondary\" data-connect-disconnect hidden>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.spotify.disconnect"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-close data-connect-done-close hidden>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.done_close"));
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n");
			}
		});
		// The newline after the dialog mirrors the one written before it, so the dialog markup is
		// framed the same way on both sides.
		jteOutput.writeContent("\n");
	}
	/**
	 * Map-based entry point that takes its single input from the key view.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// If the key is missing the view is null, and render then passes null on to the dialog. A
		// value of any other type makes this cast throw ClassCastException before anything is
		// written.
		SourceConnectView view = (SourceConnectView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
