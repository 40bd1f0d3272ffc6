/*
 * Renders a five-step connection dialog. render writes a newline, passes the view and an inner
 * block of markup to Jte_connect_dialogGenerated.render, and then writes a closing newline. The
 * inner block is written only when that method calls its writeTo. Inside the block, every visible
 * string is looked up by key through Messages.t and written with writeUserContent, after
 * setContext names the element or attribute the text lands in. renderMap is the map-based entry
 * point: it takes the view out of the parameter map and calls render.
 */
package gg.jte.generated.precompiled.sources;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SourceConnectView;

public final class Jteconnect_deezerGenerated {
	public static final String JTE_NAME = "sources/connect_deezer.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,6,9,9,9,10,10,10,15,15,15,16,16,16,22,22,22,23,23,23,27,27,27,30,30,30,31,31,31,37,37,37,39,39,39,42,42,42,42,42,42,42,42,42,42,42,42,43,43,43,47,47,47,48,48,48,55,55,55,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,56,64,64,64,67,67,67,68,68,68,72,72,72,73,73,73,77,77,77,78,78,78,82,82,82,83,83,83,89,89,89,90,90,90,90,90,90,90,90,90,90,90,90,91,91,91,95,95,95,98,98,98,99,0,0,4,0,0,0};
	/**
	 * The view is only handed on to the dialog renderer. None of the inner markup reads it, so the
	 * step texts depend only on message keys.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, SourceConnectView view) {
		jteOutput.writeContent("\n");
		// The anonymous HtmlContent has no state of its own. Its writeTo parameter, also named
		// jteOutput, hides the outer one, so the steps go to whatever output the dialog renderer
		// supplies when it calls writeTo.
		Jte_connect_dialogGenerated.render(jteOutput, jteHtmlInterceptor, view, new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// Step 1 is the only section written without the hidden attribute, so it is the
				// one visible when the dialog first appears. Its heading has tabindex -1, which
				// under HTML lets script focus it while keeping it out of the Tab order; every
				// later step heading does the same.
				jteOutput.writeContent("\n  <section class=\"connect-step\" data-connect-step=\"1\" aria-labelledby=\"connect-s1-title\">\n    <div class=\"connect-body\">\n      <h3 id=\"connect-s1-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				// setContext must come before each writeUserContent so the text is escaped for
				// where it lands, here the body of an h3 with no attribute. The same pairing
				// repeats for every text below.
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.lead"));
				jteOutput.writeContent("</p>\n      <ul class=\"connect-cards\">\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--ok\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.free.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.free.detail"));
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--todo\" aria-hidden=\"true\"></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.account.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step1.account.detail"));
				// The browser-only note is written with hidden, so it stays out of view until that
				// attribute is removed.
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n      </ul>\n      <p class=\"connect-note\" data-connect-browser-note role=\"note\" hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.browser_only"));
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.later"));
				// Every footer button is type=button, so under HTML none of them submits an
				// enclosing form. The value 2 in data-connect-go matches the data-connect-step
				// value of the next section.
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-go=\"2\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.start"));
				// Step 2 starts hidden and shows a spinner. Its desktop and browser mode blocks
				// are also hidden, so when the step is revealed it shows only the spinner and the
				// title until one mode is unhidden.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"2\" aria-labelledby=\"connect-s2-title\" hidden>\n    <div class=\"connect-body\">\n      <i class=\"fa-solid fa-circle-notch fa-spin connect-spinner\" data-connect-wait aria-hidden=\"true\"></i>\n      <h3 id=\"connect-s2-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step2.title"));
				jteOutput.writeContent("</h3>\n      <div data-connect-mode=\"desktop\" hidden>\n        <p class=\"connect-lead\" role=\"status\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step2.lead"));
				jteOutput.writeContent("</p>\n      </div>\n      <div data-connect-mode=\"browser\" hidden>\n        <p class=\"connect-lead\" data-connect-pairing");
				// The pairing text goes into an attribute, not the element body. If
				// isAttributeRendered rejects the value, the whole data-tpl-pairing attribute,
				// name and quotes included, is skipped and the tag goes straight on to role.
				var __jte_html_attribute_0 = Messages.t("settings.plugins.connect_pairing");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-tpl-pairing=\"");
					// Switching to the attribute context escapes the value for a quoted attribute.
					// The context is reset to the bare element right after, so later writes are
					// not treated as still inside the attribute.
					jteOutput.setContext("p", "data-tpl-pairing");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				// role=status makes this paragraph a live region, so assistive tools announce
				// changes to its text.
				jteOutput.writeContent(" role=\"status\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step2.lead_browser"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-note\" role=\"note\" data-connect-browser-hint>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("settings.plugins.connect_browser_hint"));
				jteOutput.writeContent("</p>\n      </div>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-cancel>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.cancel"));
				// Retry is written hidden, so step 2 first offers only Cancel.
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-retry hidden>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.retry"));
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"3\" aria-labelledby=\"connect-s3-title\" hidden>\n    <div class=\"connect-body connect-body--center\">\n      <i class=\"fa-solid fa-circle-notch fa-spin connect-spinner\" data-connect-verify-spinner aria-hidden=\"true\"></i>\n      <span class=\"connect-done-mark\" data-connect-verify-mark aria-hidden=\"true\" hidden><i class=\"fa-solid fa-check\"></i></span>\n      <h3 id=\"connect-s3-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step3.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" role=\"status\" data-connect-verify-lead");
				// Step 3's lead can carry two alternative texts, data-tpl-name and
				// data-tpl-noname. Each is added only if its own value passes isAttributeRendered,
				// so the tag can end up with both, one or neither.
				var __jte_html_attribute_1 = Messages.t("sources.connect.deezer.step3.lead");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" data-tpl-name=\"");
					jteOutput.setContext("p", "data-tpl-name");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				var __jte_html_attribute_2 = Messages.t("sources.connect.deezer.step3.lead_noname");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" data-tpl-noname=\"");
					jteOutput.setContext("p", "data-tpl-noname");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				// This closes the p start tag whichever optional attributes were written. The
				// visible body is the separate checking message, not either attribute text.
				jteOutput.writeContent(">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step3.checking"));
				// Step 3's footer holds only an empty span, so this step offers no button.
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <span></span>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"4\" aria-labelledby=\"connect-s4-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s4-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.title"));
				// The three feature checkboxes, enrich, catalog and alternatives, are written
				// unchecked. Each input sits inside its label, so under HTML a click on the label
				// text toggles it.
				jteOutput.writeContent("</h3>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"enrich\" data-connect-feature=\"enrich\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.enrich"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.enrich.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"catalog\" data-connect-feature=\"catalog\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.catalog"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.catalog.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"alternatives\" data-connect-feature=\"alternatives\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.alternatives"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step4.alternatives.sub"));
				// Back and Continue are the only controls of step 4. They carry data-connect-back
				// and data-connect-next rather than a step number as data-connect-go does.
				jteOutput.writeContent("</span>\n      </label>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.back"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.continue"));
				// The check mark in step 5 is always shown, unlike the step 3 mark, which starts
				// hidden.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"5\" aria-labelledby=\"connect-s5-title\" hidden>\n    <div class=\"connect-body\">\n      <span class=\"connect-done-mark\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n      <h3 id=\"connect-s5-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step5.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" data-connect-done-lead");
				// Step 5 offers only a data-tpl-name attribute, while its body text is the no-name
				// variant. A consumer of the markup must swap in the attribute text itself if it
				// wants the named form.
				var __jte_html_attribute_3 = Messages.t("sources.connect.deezer.step5.lead");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" data-tpl-name=\"");
					jteOutput.setContext("p", "data-tpl-name");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.step5.lead_noname"));
				// hx-boost=false opts this link out of htmx boosting, so following it is a plain
				// full-page navigation to the tracks page with open=deezer.
				jteOutput.writeContent("</p>\n      <p><a href=\"/tracks?open=deezer\" class=\"btn-primary\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.deezer.view_tracks"));
				// This close button carries the same data-connect-close attribute as the Later
				// button in step 1, so both are marked the same way.
				jteOutput.writeContent("</a></p>\n    </div>\n    <footer class=\"connect-foot\">\n      <span></span>\n      <button type=\"button\" class=\"btn-primary\" data-connect-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("sources.connect.done_close"));
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n");
			}
		});
		// This newline is written after the dialog renderer returns, so it follows everything that
		// renderer wrote.
		jteOutput.writeContent("\n");
	}
	/**
	 * Only the "view" entry is read. A missing key passes null to render. A value of any other
	 * type fails the cast with ClassCastException before any output is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (SourceConnectView)params.get("view"));
	}
}
