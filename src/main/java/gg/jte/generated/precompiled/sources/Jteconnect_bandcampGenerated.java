/*
 * Renders a five-step HTML wizard for connecting a Bandcamp account, using the SourceConnectView
 * it is given only to hand on to a shared dialog template. render passes that template an
 * HtmlContent block. The block writes all five step sections in one pass: the first visible and
 * the other four marked hidden, so moving between steps happens entirely in the page through the
 * data-connect-* attributes. Every visible string comes from Messages.t by key, and each lookup is
 * preceded by setContext so jte escapes it for the element or attribute it lands in. renderMap is
 * the map-based entry point that unpacks the same single parameter.
 */
package gg.jte.generated.precompiled.sources;

public final class Jteconnect_bandcampGenerated {
	/**
	 * Template path, relative to the template root, that this class renders; kept alongside the
	 * line table so the jte runtime can name the template in its error reports.
	 */
	public static final String JTE_NAME = "sources/connect_bandcamp.jte";
	/**
	 * Table jte uses to relate lines of this class back to lines of the template; its values are
	 * left exactly as they are and edits to render that shift lines make it stale.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,8,8,8,9,9,9,14,14,14,15,15,15,21,21,21,22,22,22,26,26,26,29,29,29,30,30,30,35,35,35,37,37,37,40,40,40,44,44,44,45,45,45,46,46,46,50,50,50,51,51,51,57,57,57,58,58,58,63,63,63,64,64,64,64,64,64,64,64,64,64,64,64,65,65,65,68,68,68,70,70,70,71,71,71,77,77,77,78,78,78,81,81,81,82,82,82,86,86,86,87,87,87,91,91,91,92,92,92,94,94,94,97,97,97,98,98,98,104,104,104,105,105,105,105,105,105,105,105,105,105,105,105,106,106,106,109,109,109,110,110,110,113,113,113,114,0,0,3,0,0,0};
	/**
	 * The three arguments are the output sink, the interceptor forwarded untouched to the dialog
	 * template, and the view, which this method never reads itself. Output order is: newline,
	 * whatever the dialog template writes around the block, then a closing newline.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.SourceConnectView view) {
		// Leading newline written before the dialog wrapper.
		jteOutput.writeContent("\n");
		// The anonymous HtmlContent is a callback: its markup is produced only when the dialog
		// template calls writeTo, at the spot it chooses, and the inner jteOutput parameter
		// shadows the outer one, so all writes below go to the sink the dialog passes in.
		gg.jte.generated.precompiled.sources.Jte_connect_dialogGenerated.render(jteOutput, jteHtmlInterceptor, view, new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// Step 1 is the only section without the hidden attribute, so it is what shows
				// first; each step heading has tabindex -1 so it can take focus programmatically
				// without entering the tab order.
				jteOutput.writeContent("\n  <section class=\"connect-step\" data-connect-step=\"1\" aria-labelledby=\"connect-s1-title\">\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s1-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				// Escaping context is switched to the h3 body before user content is written; the
				// same setContext/writeUserContent pairing repeats for every message below, each
				// naming the enclosing tag so the translated text is HTML-escaped rather than
				// trusted.
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.lead"));
				jteOutput.writeContent("</p>\n      <ul class=\"connect-cards\">\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--ok\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.free.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.free.detail"));
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n        <li class=\"connect-card\">\n          <span class=\"connect-card-mark connect-card-mark--todo\" aria-hidden=\"true\"></span>\n          <div>\n            <div class=\"connect-card-title\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.account.title"));
				jteOutput.writeContent("</div>\n            <div class=\"connect-card-detail\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.account.detail"));
				jteOutput.writeContent("</div>\n          </div>\n        </li>\n      </ul>\n      <p class=\"connect-note\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.note"));
				// data-connect-close on this button and data-connect-go="2" on the next one are
				// hooks for page script; the button type is always "button" so no click submits a
				// surrounding form.
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.without_account"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-go=\"2\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step1.connect"));
				// Steps 2 to 5 carry hidden from the start and are revealed by changing attributes
				// in the browser, never by another server round trip from this template.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"2\" aria-labelledby=\"connect-s2-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s2-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.title"));
				// Step 2 holds two alternative blocks, data-connect-desktop shown and
				// data-connect-browser hidden, so the page can pick one; inside the first, the
				// waiting status paragraph with role=status also starts hidden.
				jteOutput.writeContent("</h3>\n      <div data-connect-desktop>\n        <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.lead"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-lead\" role=\"status\" data-connect-waiting hidden>\n          <i class=\"fa-solid fa-circle-notch fa-spin connect-spinner\" aria-hidden=\"true\"></i>\n          ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.waiting"));
				jteOutput.writeContent("\n        </p>\n      </div>\n      <div data-connect-browser hidden>\n        <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.browser.lead"));
				jteOutput.writeContent("</p>\n        <p class=\"connect-note\" role=\"note\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.browser.note"));
				// hx-boost="false" stops htmx from turning this link into a boosted request, so
				// the settings page loads as a normal navigation.
				jteOutput.writeContent("</p>\n        <p><a href=\"/settings/plugins/bandcamp\" class=\"connect-link\" hx-boost=\"false\" data-connect-settings-link>");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.browser.settings"));
				jteOutput.writeContent("</a></p>\n      </div>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.back"));
				// The step 2 primary button is rendered both disabled and aria-disabled=true;
				// something in the page must clear both before the user can advance.
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next disabled aria-disabled=\"true\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step2.connect"));
				// Step 3 has a spinner block (data-connect-verifying) and a result block
				// (data-connect-verified, hidden); the empty role=alert paragraph has no text here
				// and is filled and shown only by page script on a network error.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"3\" aria-labelledby=\"connect-s3-title\" hidden>\n    <div class=\"connect-body connect-body--center\" data-connect-verifying>\n      <i class=\"fa-solid fa-circle-notch fa-spin connect-spinner\" aria-hidden=\"true\"></i>\n      <h3 id=\"connect-s3-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" role=\"status\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.lead"));
				jteOutput.writeContent("</p>\n      <p class=\"connect-note\" role=\"alert\" data-connect-network-error hidden></p>\n    </div>\n    <div class=\"connect-body connect-body--left\" data-connect-verified hidden>\n      <span class=\"connect-done-mark\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n      <h3 class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.ok.title"));
				// The opening p tag is left open so an optional attribute can be appended before
				// the closing bracket.
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" data-connect-account-lead");
				// The ok.lead message is looked up once and held in a local so the same value is
				// both tested and written.
				var $jte5 = fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.ok.lead");
				// The data-tpl-name attribute, with its quotes, is written only when
				// TemplateUtils.isAttributeRendered accepts the looked-up value; otherwise the tag
				// closes with just data-connect-account-lead.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered($jte5)) {
					jteOutput.writeContent(" data-tpl-name=\"");
					// Escaping switches to attribute mode for data-tpl-name so quotes in the
					// message cannot break out of the attribute value.
					jteOutput.setContext("p", "data-tpl-name");
					jteOutput.writeUserContent($jte5);
					// The context is reset to the p body right after the attribute; without this,
					// the lead_noname text written next would still be escaped as an attribute
					// value.
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("p", null);
				// lead_noname is the paragraph's visible text, while the named variant sits in
				// data-tpl-name.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.ok.lead_noname"));
				jteOutput.writeContent("</p>\n      <p class=\"connect-note\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step3.ok.note"));
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.back"));
				// Retry starts hidden and Continue disabled, so step 3 offers only Back until the
				// page decides the verification outcome.
				jteOutput.writeContent("</button>\n      <span>\n        <button type=\"button\" class=\"btn-secondary\" data-connect-retry hidden>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.retry"));
				jteOutput.writeContent("</button>\n        <button type=\"button\" class=\"btn-primary\" data-connect-next disabled aria-disabled=\"true\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.continue"));
				jteOutput.writeContent("</button>\n      </span>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"4\" aria-labelledby=\"connect-s4-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <h3 id=\"connect-s4-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.legend"));
				// Each of the three checkboxes has a name plus a data-connect-feature value with
				// the same word; none is checked and no form or value attribute is written, so
				// reading the choices is left to page script.
				jteOutput.writeContent("</p>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"enrich\" data-connect-feature=\"enrich\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.enrich"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.enrich.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"download\" data-connect-feature=\"download\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.download"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.download.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <label class=\"connect-check\">\n        <input type=\"checkbox\" name=\"catalog\" data-connect-feature=\"catalog\">\n        <span class=\"connect-check-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.catalog"));
				jteOutput.writeContent("</span>\n        <span class=\"connect-check-sub\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.catalog.sub"));
				jteOutput.writeContent("</span>\n      </label>\n      <p class=\"connect-note\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step4.shop_note"));
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-back>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.back"));
				jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary\" data-connect-next disabled aria-disabled=\"true\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.continue"));
				// Step 5 reuses the done mark from the verified block and the same conditional
				// data-tpl-name pattern as step 3, this time keyed on step5.lead.
				jteOutput.writeContent("</button>\n    </footer>\n  </section>\n  <section class=\"connect-step\" data-connect-step=\"5\" aria-labelledby=\"connect-s5-title\" hidden>\n    <div class=\"connect-body connect-body--left\">\n      <span class=\"connect-done-mark\" aria-hidden=\"true\"><i class=\"fa-solid fa-check\"></i></span>\n      <h3 id=\"connect-s5-title\" class=\"connect-step-title\" tabindex=\"-1\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step5.title"));
				jteOutput.writeContent("</h3>\n      <p class=\"connect-lead\" data-connect-done-lead");
				// Same single lookup, test, then attribute-context write as for the step 3 lead;
				// the context is again reset to the p body before the lead_noname text.
				var $jte6 = fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step5.lead");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered($jte6)) {
					jteOutput.writeContent(" data-tpl-name=\"");
					jteOutput.setContext("p", "data-tpl-name");
					jteOutput.writeUserContent($jte6);
					jteOutput.setContext("p", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step5.lead_noname"));
				// The note on a missing catalog starts hidden; nothing in this template decides
				// whether it is shown.
				jteOutput.writeContent("</p>\n      <p class=\"connect-note\" role=\"note\" data-connect-nocatalog hidden>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.step5.nocatalog"));
				jteOutput.writeContent("</p>\n    </div>\n    <footer class=\"connect-foot\">\n      <button type=\"button\" class=\"btn-secondary\" data-connect-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.done_close"));
				// Link to /tracks with open=bandcamp in the query, also unboosted, styled as the
				// primary action next to the close button.
				jteOutput.writeContent("</button>\n      <a href=\"/tracks?open=bandcamp\" class=\"btn-primary\" hx-boost=\"false\" data-connect-view-tracks>");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("sources.connect.bandcamp.view_tracks"));
				jteOutput.writeContent("</a>\n    </footer>\n  </section>\n");
			}
		});
		// Trailing newline written after the dialog template returns.
		jteOutput.writeContent("\n");
	}
	/**
	 * Map-based entry point that takes its single parameter from the "view" key.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing "view" key passes null on to render, and a value of another type throws
		// ClassCastException before anything is written.
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.SourceConnectView)params.get("view"));
	}
}
