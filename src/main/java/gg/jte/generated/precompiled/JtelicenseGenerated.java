/*
 * Renders the license page as HTML into a jte HtmlTemplateOutput and wraps it in the shared layout
 * through JtelayoutGenerated.render, with the localized page title. render first derives display
 * values from the LicenseStatus: quota tone, used percent, notice text, tier key, whether the tier
 * is BEDROOM, and whether the activate panel starts open. The anonymous HtmlContent body then
 * writes, in order, the language switcher, an optional error flash, the BEDROOM-only pitch, the
 * hero card, the plan cards, the activate panel, the connector wall, the tier matrix, the FAQ and
 * the footnotes. Visible text comes from Messages.t keys, and dynamic values mostly go through
 * writeUserContent after setContext, so jte escapes them for the element or attribute they land
 * in. renderMap adapts a parameter map to render's argument list.
 */
package gg.jte.generated.precompiled;

import java.util.List;

/**
 * Holds no mutable state: everything a render needs arrives as a method argument, and the fields
 * are static final constants.
 */
public final class JtelicenseGenerated {
	/**
	 * Template name the jte runtime associates with this renderer; nothing in this class reads it.
	 */
	public static final String JTE_NAME = "license.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,13,13,14,14,15,15,16,16,17,17,18,18,20,20,20,21,21,21,21,21,21,21,21,21,22,22,23,23,23,25,25,26,26,26,27,27,29,29,31,31,31,32,32,33,33,34,34,36,36,39,39,39,39,40,40,41,41,41,42,42,42,42,42,42,42,43,43,44,44,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,45,46,46,46,46,47,47,47,47,47,47,47,47,47,48,48,48,48,50,50,51,51,51,52,52,52,52,52,52,52,53,53,54,54,55,55,55,56,56,57,57,58,58,59,59,59,59,59,59,59,60,60,61,61,62,62,63,63,63,64,64,65,65,68,68,68,70,70,71,71,71,71,71,71,71,71,71,71,71,71,72,72,73,73,73,75,75,75,75,75,75,75,75,75,76,76,76,79,79,79,80,80,84,84,85,85,85,88,88,88,89,89,89,91,91,91,92,92,94,94,95,95,96,96,97,97,98,98,100,100,102,102,104,104,104,106,106,107,107,107,108,108,114,114,114,115,115,115,116,116,116,117,117,117,118,118,118,119,119,120,120,122,122,123,123,124,124,125,125,126,126,127,127,129,129,131,131,132,132,132,132,132,132,132,132,132,132,132,132,133,133,134,134,134,134,134,134,134,134,134,134,134,134,135,135,136,136,136,141,141,141,142,142,142,143,143,143,144,144,144,145,145,145,145,145,145,146,146,147,147,149,149,150,150,151,151,151,151,151,152,152,152,152,152,154,154,156,156,157,157,157,157,157,157,157,157,157,157,157,157,158,158,159,159,159,159,159,159,159,159,159,159,159,159,160,160,161,161,161,165,165,167,167,167,167,168,168,168,168,168,168,168,168,168,169,169,169,170,170,170,171,171,172,172,172,173,173,173,173,173,173,173,173,173,173,173,173,174,174,176,176,176,176,176,176,176,176,176,177,177,177,182,182,182,183,183,183,185,185,186,186,186,186,186,186,186,186,186,186,186,186,186,188,188,189,189,189,189,189,189,189,189,189,190,190,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,191,192,192,194,194,194,195,195,196,196,196,197,197,199,199,199,201,201,203,203,203,203,203,203,203,203,203,203,203,203,203,204,204,206,206,210,210,215,215,215,215,215,215,220,220,220,221,221,221,222,222,222,226,226,227,227,227,228,228,230,230,230,230,230,230,231,231,232,232,234,234,235,235,235,236,236,238,238,239,239,241,241,242,242,248,248,248,248,248,248,250,250,251,251,251,252,252,253,253,254,254,254,255,255,256,256,257,257,258,258,263,263,263,264,264,264,269,269,269,270,0,0,6,7,8,9,10,11,0,0,0};
	/**
	 * Precondition: status, error, clubUrl, festivalUrl and portalUrl must be non-null, because
	 * the body calls methods on them directly (isEmpty, isBlank, tier()). openPanel may be null:
	 * it is only compared with "activate".equals and passed through isAttributeRendered. The
	 * locals computed before the layout call are captured by the anonymous body, so they are
	 * evaluated once per render.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.core.license.LicenseStatus status, String error, String openPanel, String clubUrl, String festivalUrl, String portalUrl) {
		jteOutput.writeContent("\n");
		// One tone class, derived from used versus limit, is reused on the hero number and on the
		// allowance bar so that both carry the same CSS class.
		String quotaTone = fr.zalritia.diggo.lib.web.WebLicenseInfo.syncQuotaToneClass(status.freeSyncUsed(), status.freeSyncLimit());
		jteOutput.writeContent("\n");
		// Computed once and used for both aria-valuenow and the fill width, so the accessible
		// value and the drawn bar cannot disagree. aria-valuemax is fixed at 100 below, so the
		// value is read as a percentage.
		int usedPct = fr.zalritia.diggo.lib.web.WebLicenseInfo.quotaUsedPercent(status.freeSyncUsed(), status.freeSyncLimit());
		jteOutput.writeContent("\n");
		// Computed up front. A blank result suppresses the whole notice block further down, for
		// every tier.
		String noticeText = fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseNoticeText(status);
		jteOutput.writeContent("\n");
		// The enum constant name in lower case becomes a CSS class suffix; for example, BEDROOM
		// yields "bedroom" and the class "license-hero-metric-bedroom". No locale is passed, so
		// the JVM default locale applies to the lower-casing.
		String tierKey = status.tier().name().toLowerCase();
		jteOutput.writeContent("\n");
		// This one flag picks the quota hero variant and gates both the pitch section and the
		// whole plan-card section; every other tier gets the plain tier hero and no plan cards.
		boolean bedroom = status.tier() == fr.zalritia.diggo.core.license.LicenseTier.BEDROOM;
		jteOutput.writeContent("\n");
		// The comparison is null-safe. If openPanel is "activate", the activate panel renders
		// without its hidden class. Any other value, including "" or null, leaves the panel hidden
		// on load.
		boolean activatePanelOpen = "activate".equals(openPanel);
		jteOutput.writeContent("\n\n");
		// The body is not written at this point. It is handed to the layout as an HtmlContent, and
		// it runs when the layout calls writeTo on it, so its markup lands wherever the layout
		// places content.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.license"), new gg.jte.html.HtmlContent() {
			// This parameter shadows render's jteOutput, so the body writes to whatever output the
			// layout supplies.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<div class=\"stats-page license-page\" id=\"license-page\"");
				// Mirrors openPanel as an attribute on the page root. The server-side hidden
				// toggle on the activate panel is a separate use of the same value.
				var __jte_html_attribute_0 = openPanel;
				// The attribute, name included, is written only if jte's isAttributeRendered
				// accepts the value. A rejected value therefore leaves no dangling empty
				// attribute.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" data-open-panel=\"");
					// Switching the context to this tag and attribute before writeUserContent
					// makes jte escape the value as an attribute value. Setting the attribute back
					// to null afterwards returns to element-body context for the text that
					// follows.
					jteOutput.setContext("div", "data-open-panel");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    ");
				// Renders the shared language switcher, passing this page's route and the
				// "compact" argument.
				Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/license", "compact");
				jteOutput.writeContent("\n    <h2 class=\"stats-page-title\">");
				// Body-text context for the h2, so the translated title is escaped as element
				// content.
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("page.license"));
				jteOutput.writeContent("</h2>\n\n    ");
				// An empty string means no flash. Null is not accepted here and would throw before
				// anything else is checked.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The pitch is shown only on the free BEDROOM tier.
				if (bedroom) {
					jteOutput.writeContent("\n    <section class=\"license-pitch\">\n        <h3 class=\"license-pitch-title\">");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.pitch.title"));
					jteOutput.writeContent("</h3>\n        <p class=\"license-pitch-lead\">");
					// writeUnsafeContent emits the message text as-is, so any markup inside the
					// translated string reaches the page as HTML. This differs from the
					// writeUserContent calls, which escape.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.pitch.free"));
					jteOutput.writeContent("</p>\n        <p class=\"license-pitch-lead\">");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.pitch.sync"));
					jteOutput.writeContent("</p>\n        <p class=\"license-pitch-lead\">");
					// The free sync limit is passed as a formatting argument to the message
					// lookup; the FAQ and the BEDROOM gift line below do the same.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.pitch.try", status.freeSyncLimit()));
					jteOutput.writeContent("</p>\n    </section>\n    ");
				}
				// The hero card's class ends in the tier key, so the tier can be styled per class;
				// for example, "license-hero-metric-club".
				jteOutput.writeContent("\n\n    <div class=\"license-hero\">\n        <div class=\"license-hero-metric license-hero-metric-");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(tierKey);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\">\n            ");
				// Two hero layouts: BEDROOM shows quota usage with a progress bar, and the other
				// tiers show the tier name.
				if (bedroom) {
					jteOutput.writeContent("\n            <div class=\"license-hero-kicker\">");
					jteOutput.setContext("div", null);
					// The kicker message receives the human-readable tier label as an argument,
					// not the lower-case key.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.hero.kicker", fr.zalritia.diggo.lib.web.WebLicenseInfo.tierLabel(status.tier())));
					// Static class prefix followed by the tone class written in attribute context,
					// so the element ends up with both classes.
					jteOutput.writeContent("</div>\n            <div class=\"license-hero-number ");
					jteOutput.setContext("div", "class");
					jteOutput.writeUserContent(quotaTone);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseHeroHeadline(status));
					jteOutput.writeContent("</div>\n            ");
					// The sub line and its link target are fetched separately. Only an empty href
					// changes the markup; the sub text itself is always written.
					String heroSub = fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseHeroSub(status);
					jteOutput.writeContent("\n            ");
					String heroSubHref = fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseHeroSubHref(status);
					jteOutput.writeContent("\n            <div class=\"license-hero-sub\">");
					// A non-empty href wraps the sub text in a link, and an empty href writes it
					// as plain div text. Unlike the paid-tier branch, a blank sub text still
					// produces the div here.
					if (!heroSubHref.isEmpty()) {
						jteOutput.writeContent("<a");
						var __jte_html_attribute_1 = heroSubHref;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_1);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						// hx-boost="false" opts the link out of htmx boosting, so following it is
						// an ordinary full navigation. The forms below set the same attribute.
						jteOutput.writeContent(" hx-boost=\"false\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(heroSub);
						jteOutput.writeContent("</a>");
					} else {
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(heroSub);
					}
					jteOutput.writeContent("</div>\n            <div class=\"license-allowance-bar ");
					jteOutput.setContext("div", "class");
					jteOutput.writeUserContent(quotaTone);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\" role=\"progressbar\"\n                ");
					// An int value, so isAttributeRendered receives a number rather than a string.
					var __jte_html_attribute_2 = usedPct;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" aria-valuenow=\"");
						jteOutput.setContext("div", "aria-valuenow");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" aria-valuemin=\"0\" aria-valuemax=\"100\">\n                <span class=\"license-allowance-bar-fill\" style=\"width: ");
					// Style-attribute context for the bar width; for example, usedPct 40 produces
					// "width: 40%". The percent sign is part of the static text that follows.
					jteOutput.setContext("span", "style");
					jteOutput.writeUserContent(usedPct);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("%\"></span>\n            </div>\n            ");
				} else {
					// Paid tiers: the kicker uses a fixed message, and the tier label is shown in
					// its own element.
					jteOutput.writeContent("\n            <div class=\"license-hero-kicker\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.hero.current"));
					// Same tier-key class suffix pattern as the hero card, here on the tier name
					// element.
					jteOutput.writeContent("</div>\n            <div class=\"license-hero-tier license-hero-tier-");
					jteOutput.setContext("div", "class");
					jteOutput.writeUserContent(tierKey);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.WebLicenseInfo.tierLabel(status.tier()));
					jteOutput.writeContent("</div>\n            ");
					String heroSub = fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseHeroSub(status);
					jteOutput.writeContent("\n            ");
					// The paid-tier sub line is omitted entirely when blank, so whitespace-only
					// text produces no empty div.
					if (!heroSub.isBlank()) {
						jteOutput.writeContent("\n            <div class=\"license-hero-sub\">");
						jteOutput.setContext("div", null);
						jteOutput.writeUserContent(heroSub);
						jteOutput.writeContent("</div>\n            ");
					}
					jteOutput.writeContent("\n            ");
				}
				jteOutput.writeContent("\n            ");
				// The notice appears for any tier. Its CSS class comes from status.notice() and
				// its text from the precomputed noticeText, so both must come from the same
				// status.
				if (!noticeText.isBlank()) {
					jteOutput.writeContent("\n            <div class=\"license-notice ");
					jteOutput.setContext("div", "class");
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.WebLicenseInfo.licenseNoticeClass(status.notice()));
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\" role=\"status\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(noticeText);
					jteOutput.writeContent("</div>\n            ");
				}
				jteOutput.writeContent("\n            ");
				// An empty email hides the "registered to" line. Otherwise the email is passed as
				// the message argument and escaped with the rest of the text.
				String keyEmail = fr.zalritia.diggo.lib.web.WebLicenseInfo.keyEmail(status);
				jteOutput.writeContent("\n            ");
				if (!keyEmail.isEmpty()) {
					jteOutput.writeContent("\n            <div class=\"license-hero-licensed\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.key_registered_to", keyEmail));
					jteOutput.writeContent("</div>\n            ");
				}
				jteOutput.writeContent("\n            ");
				// Key management actions appear only when a key is on file: refresh, an optional
				// portal link, replace key, deactivate, and an installation note.
				if (status.keyOnFile()) {
					// Refresh posts to /license/refresh with no fields, so the action depends only
					// on server-side state.
					jteOutput.writeContent("\n            <div class=\"license-hero-actions\">\n                <form method=\"post\" action=\"/license/refresh\" hx-boost=\"false\" class=\"license-inline-form\">\n                    <button class=\"license-cta-link-btn\" type=\"submit\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.refresh"));
					jteOutput.writeContent("</button>\n                </form>\n                ");
					// portalUrl must be non-null. A blank value hides the subscription link here
					// and the portal hint in the activate panel.
					if (!portalUrl.isBlank()) {
						jteOutput.writeContent("\n                <a class=\"license-cta-link-btn\"");
						var __jte_html_attribute_3 = portalUrl;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_3);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						// A new tab with noopener noreferrer, so the opened page gets neither a
						// window.opener handle nor a referrer.
						jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.manage_subscription"));
						jteOutput.writeContent("</a>\n                ");
					}
					// data-reveal names "activate", the same name used for the panel with id
					// panel-activate and by its close button's data-hide.
					jteOutput.writeContent("\n                <button class=\"license-cta-link-btn\" type=\"button\" data-reveal=\"activate\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.replace_key"));
					jteOutput.writeContent("</button>\n                <form method=\"post\" action=\"/license/deactivate\" hx-boost=\"false\" class=\"license-inline-form license-deactivate-form\"\n                     ");
					// The confirmation text is placed on the form as data-confirm and is written
					// only if isAttributeRendered accepts the looked-up message.
					String confirmText = fr.zalritia.diggo.lib.web.Messages.t("license.deactivate.confirm");
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(confirmText)) {
						jteOutput.writeContent(" data-confirm=\"");
						jteOutput.setContext("form", "data-confirm");
						jteOutput.writeUserContent(confirmText);
						jteOutput.setContext("form", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                    <button class=\"license-cta-link-btn\" type=\"submit\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.deactivate"));
					// The installation note follows the actions row and is also shown only when a
					// key is on file.
					jteOutput.writeContent("</button>\n                </form>\n            </div>\n            <p class=\"license-panel-note\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.installation.note"));
					jteOutput.writeContent("</p>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n    </div>\n\n    ");
				// The plan cards are shown only to BEDROOM users. Paid tiers skip straight to the
				// activate panel and the sections after it.
				if (bedroom) {
					jteOutput.writeContent("\n    <h3 class=\"license-section-title\">");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plans.title"));
					// The BEDROOM card always carries is-you, because this whole section renders
					// only for that tier.
					jteOutput.writeContent("</h3>\n    <div class=\"license-plans\">\n        <article class=\"license-plan license-plan-bedroom is-you\" data-tier=\"bedroom\">\n            <h4 class=\"license-plan-name\">");
					jteOutput.setContext("h4", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.bedroom"));
					jteOutput.writeContent("</h4>\n            <div class=\"license-plan-tag\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.tag"));
					// The price figures on the three cards are fixed in the markup, not taken from
					// messages or from status.
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-price\">0 €</div>\n            <div class=\"license-plan-per\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.per"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-scope\">");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.scope"));
					jteOutput.writeContent("</div>\n            <ul class=\"license-plan-features\">\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.f1"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.f2"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.f3"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.f4"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.f5"));
					jteOutput.writeContent("</span></li>\n            </ul>\n            <div class=\"license-plan-gift license-plan-gift-bedroom\"><i class=\"fa-solid fa-gift\" aria-hidden=\"true\"></i><span>");
					// The gift line receives the free sync limit, so its number follows status
					// rather than being fixed.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.bedroom.gift", status.freeSyncLimit()));
					jteOutput.writeContent("</span></div>\n            <div class=\"license-plan-foot\">\n                ");
					// Until the welcome step is completed, the card offers a form posting to
					// /license/bedroom. Afterwards it shows a "this is you" label instead.
					if (!status.welcomeCompleted()) {
						jteOutput.writeContent("\n                <form method=\"post\" action=\"/license/bedroom\" hx-boost=\"false\">\n                    <button class=\"license-cta license-cta-basic\" type=\"submit\">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.continue_bedroom"));
						jteOutput.writeContent("</button>\n                </form>\n                ");
					} else {
						jteOutput.writeContent("\n                <span class=\"license-plan-you\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.you"));
						jteOutput.writeContent("</span>\n                ");
					}
					// The foot ends with a non-breaking-space spacer using the link-button class
					// and hidden from assistive technology. It stands in the slot where the other
					// cards have their have-a-key button.
					jteOutput.writeContent("\n                <span class=\"license-cta-link-btn license-plan-foot-spacer\" aria-hidden=\"true\">&nbsp;</span>\n            </div>\n        </article>\n\n        <article class=\"license-plan license-plan-club\" data-tier=\"club\">\n            <div class=\"license-plan-corner license-plan-corner-popular\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.popular"));
					jteOutput.writeContent("</div>\n            <h4 class=\"license-plan-name\">");
					jteOutput.setContext("h4", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.club"));
					jteOutput.writeContent("</h4>\n            <div class=\"license-plan-tag\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.tag"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-price\">29 €<small>");
					jteOutput.setContext("small", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.per_year"));
					jteOutput.writeContent("</small></div>\n            <div class=\"license-plan-per\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.install"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-scope\">");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.scope"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-includes\">");
					// Nested lookup: the BEDROOM tier name is translated first, then passed as the
					// argument of the "everything in" message.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.everything_in", fr.zalritia.diggo.lib.web.Messages.t("license.tier.bedroom")));
					jteOutput.writeContent("</div>\n            <ul class=\"license-plan-features\">\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f1"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f2"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f3"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f4"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f5"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.f6"));
					jteOutput.writeContent("</span></li>\n            </ul>\n            <div class=\"license-plan-gift license-plan-gift-club\"><i class=\"fa-solid fa-wand-magic-sparkles\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.club.gift"));
					jteOutput.writeContent("</span></div>\n            <div class=\"license-plan-foot\">\n                ");
					// clubUrl must be non-null. A non-empty URL gives a purchase link that opens
					// in a new tab, and an empty one gives a disabled button with a "buy soon"
					// tooltip and the same label.
					if (!clubUrl.isEmpty()) {
						jteOutput.writeContent("\n                <a class=\"license-cta license-cta-club\"");
						var __jte_html_attribute_4 = clubUrl;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_4);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.get_club"));
						jteOutput.writeContent("</a>\n                ");
					} else {
						jteOutput.writeContent("\n                <button class=\"license-cta license-cta-buy\" type=\"button\" disabled");
						// Declared inside the else block, so the identically named local in the
						// festival card does not clash with it.
						String buySoonTitle = fr.zalritia.diggo.lib.web.Messages.t("license.cta.buy_soon");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(buySoonTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(buySoonTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.get_club"));
						jteOutput.writeContent("</button>\n                ");
					}
					// Each paid card offers a have-a-key button that reveals the same activate
					// panel.
					jteOutput.writeContent("\n                <button class=\"license-cta-link-btn\" type=\"button\" data-reveal=\"activate\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.have_key"));
					jteOutput.writeContent("</button>\n            </div>\n        </article>\n\n        <article class=\"license-plan license-plan-festival\" data-tier=\"festival\">\n            <div class=\"license-plan-corner license-plan-corner-launch\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.launch"));
					jteOutput.writeContent("</div>\n            <h4 class=\"license-plan-name\">");
					jteOutput.setContext("h4", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.festival"));
					jteOutput.writeContent("</h4>\n            <div class=\"license-plan-tag\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.tag"));
					// The struck-through element shows a previous price next to the current one,
					// both written as fixed text.
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-price\"><s class=\"license-plan-old\">49 €</s>39 €<small>");
					jteOutput.setContext("small", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.per_year"));
					jteOutput.writeContent("</small></div>\n            <div class=\"license-plan-per\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.launch"));
					// Two escaped messages are joined by a literal line break inside one element.
					jteOutput.writeContent("<br>");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.install"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-scope\">");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.scope"));
					jteOutput.writeContent("</div>\n            <div class=\"license-plan-includes\">");
					// Same nested lookup as the club card, this time naming the club tier.
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.everything_in", fr.zalritia.diggo.lib.web.Messages.t("license.tier.club")));
					jteOutput.writeContent("</div>\n            <ul class=\"license-plan-features\">\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.f1"));
					jteOutput.writeContent("</span></li>\n                <li><i class=\"fa-solid fa-check\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.f2"));
					// Items marked license-plan-later get a clock icon and a trailing "soon" label
					// instead of a check.
					jteOutput.writeContent("</span></li>\n                <li class=\"license-plan-later\"><i class=\"fa-solid fa-clock\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.f3"));
					jteOutput.writeContent(" <em>");
					jteOutput.setContext("em", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.soon"));
					jteOutput.writeContent("</em></span></li>\n                <li class=\"license-plan-later\"><i class=\"fa-solid fa-clock\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.f4"));
					jteOutput.writeContent(" <em>");
					jteOutput.setContext("em", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.soon"));
					jteOutput.writeContent("</em></span></li>\n            </ul>\n            <div class=\"license-plan-gift license-plan-gift-festival\"><i class=\"fa-solid fa-champagne-glasses\" aria-hidden=\"true\"></i><span>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.festival.gift"));
					jteOutput.writeContent("</span></div>\n            <div class=\"license-plan-foot\">\n                ");
					// Same rule as the club card: festivalUrl must be non-null, and an empty URL
					// yields the disabled buy-soon button.
					if (!festivalUrl.isEmpty()) {
						jteOutput.writeContent("\n                <a class=\"license-cta license-cta-festival\"");
						var __jte_html_attribute_5 = festivalUrl;
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_5);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.get_festival"));
						jteOutput.writeContent("</a>\n                ");
					} else {
						jteOutput.writeContent("\n                <button class=\"license-cta license-cta-buy\" type=\"button\" disabled");
						String buySoonTitle = fr.zalritia.diggo.lib.web.Messages.t("license.cta.buy_soon");
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(buySoonTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(buySoonTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.get_festival"));
						jteOutput.writeContent("</button>\n                ");
					}
					jteOutput.writeContent("\n                <button class=\"license-cta-link-btn\" type=\"button\" data-reveal=\"activate\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.have_key"));
					jteOutput.writeContent("</button>\n            </div>\n        </article>\n    </div>\n    ");
				}
				// The activate panel renders for every tier. Only the hidden class depends on
				// openPanel, so the reveal and close controls have a panel to act on whether or
				// not it starts open.
				jteOutput.writeContent("\n\n    <div id=\"panel-activate\" class=\"license-action-panel");
				if (!activatePanelOpen) {
					jteOutput.writeContent(" hidden");
				}
				jteOutput.writeContent("\">\n        <button class=\"license-panel-close\" type=\"button\" data-hide=\"activate\"");
				// The close button shows only a glyph, so its accessible name comes from this
				// aria-label when the label is rendered.
				String closeLabel = fr.zalritia.diggo.lib.web.Messages.t("license.panel.close");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(closeLabel)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(closeLabel);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">✕</button>\n        <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.panel.activate.title"));
				jteOutput.writeContent("</h3>\n        <p class=\"license-panel-note\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.panel.activate.note"));
				jteOutput.writeContent("</p>\n        ");
				// The "where to find your key" hint and its portal link appear only when portalUrl
				// is not blank.
				if (!portalUrl.isBlank()) {
					jteOutput.writeContent("\n        <p class=\"license-panel-note license-key-where\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.panel.activate.where"));
					jteOutput.writeContent("\n            <a");
					var __jte_html_attribute_6 = portalUrl;
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
						jteOutput.writeContent(" href=\"");
						jteOutput.setContext("a", "href");
						jteOutput.writeUserContent(__jte_html_attribute_6);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" target=\"_blank\" rel=\"noopener noreferrer\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.panel.activate.portal"));
					jteOutput.writeContent("</a></p>\n        ");
				}
				// The key is submitted as the form field "key" to /license/activate, with
				// autocomplete and spellcheck turned off.
				jteOutput.writeContent("\n        <form method=\"post\" action=\"/license/activate\" class=\"license-action-form\" hx-boost=\"false\">\n            <input type=\"text\" name=\"key\" autocomplete=\"off\" spellcheck=\"false\"");
				String placeholder = fr.zalritia.diggo.lib.web.Messages.t("license.form.key.placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(placeholder)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(placeholder);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" class=\"field-input\">\n            <button type=\"submit\" class=\"btn-confirm\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.cta.activate"));
				jteOutput.writeContent("</button>\n        </form>\n    </div>\n\n    <section class=\"license-connectors\">\n        <h3 class=\"license-section-title\">");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.connectors.title"));
				jteOutput.writeContent("</h3>\n        <p class=\"license-section-sub\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.connectors.sub"));
				jteOutput.writeContent("</p>\n        <div class=\"license-connector-wall\">\n            ");
				// One tile per catalog connector, in catalog order. The "soon" flag adds a class
				// here and a badge further down, both from the same value.
				for (var connector : fr.zalritia.diggo.lib.web.LicensePageCatalog.connectors()) {
					jteOutput.writeContent("\n            <div class=\"license-connector");
					if (connector.soon()) {
						jteOutput.writeContent(" license-connector-soon");
					}
					// tabindex 0 makes the tile focusable, so its tooltip content can be reached
					// from the keyboard as well as on hover.
					jteOutput.writeContent("\" tabindex=\"0\"");
					var __jte_html_attribute_7 = connector.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
						jteOutput.writeContent(" data-connector=\"");
						jteOutput.setContext("div", "data-connector");
						jteOutput.writeUserContent(__jte_html_attribute_7);
						jteOutput.setContext("div", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                <span class=\"license-connector-logo\">\n                    ");
					// A non-empty image path takes precedence. Otherwise an i element gets its
					// classes from icon() and an optional inline colour.
					if (!connector.image().isEmpty()) {
						jteOutput.writeContent("\n                    <img");
						var __jte_html_attribute_8 = connector.image();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
							jteOutput.writeContent(" src=\"");
							jteOutput.setContext("img", "src");
							jteOutput.writeUserContent(__jte_html_attribute_8);
							jteOutput.setContext("img", null);
							jteOutput.writeContent("\"");
						}
						// Empty alt text, because the connector name is printed next to the logo.
						jteOutput.writeContent(" alt=\"\">\n                    ");
					} else {
						jteOutput.writeContent("\n                    <i");
						var __jte_html_attribute_9 = connector.icon();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
							jteOutput.writeContent(" class=\"");
							jteOutput.setContext("i", "class");
							jteOutput.writeUserContent(__jte_html_attribute_9);
							jteOutput.setContext("i", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(" aria-hidden=\"true\"");
						// An empty colour yields an empty style value instead of a bare "color: ";
						// for example, "#e33" becomes "color: #e33". The string is escaped in
						// style-attribute context.
						var __jte_html_attribute_10 = (connector.color().isEmpty() ? "" : "color: " + connector.color());
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
							jteOutput.writeContent(" style=\"");
							jteOutput.setContext("i", "style");
							jteOutput.writeUserContent(__jte_html_attribute_10);
							jteOutput.setContext("i", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("></i>\n                    ");
					}
					jteOutput.writeContent("\n                </span>\n                <span class=\"license-connector-name\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(connector.label());
					jteOutput.writeContent("</span>\n                ");
					if (connector.soon()) {
						jteOutput.writeContent("\n                <span class=\"license-connector-badge\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.soon"));
						jteOutput.writeContent("</span>\n                ");
					}
					// The tooltip repeats the connector label in bold above its feature list.
					jteOutput.writeContent("\n                <div class=\"license-connector-pop\" role=\"tooltip\">\n                    <b>");
					jteOutput.setContext("b", null);
					jteOutput.writeUserContent(connector.label());
					jteOutput.writeContent("</b>\n                    <ul>\n                        ");
					// One list item per connector feature, in the order features() returns them.
					for (var feature : connector.features()) {
						jteOutput.writeContent("\n                        <li>\n                            <span class=\"license-connector-feature\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(feature.name());
						// The tier badge appears only when the feature names a tier. The tier
						// string is a class suffix, for example "license-connector-tier-club", and
						// tierLabel() supplies the visible text.
						if (!feature.tier().isEmpty()) {
							jteOutput.writeContent(" <i class=\"license-connector-tier license-connector-tier-");
							jteOutput.setContext("i", "class");
							jteOutput.writeUserContent(feature.tier());
							jteOutput.setContext("i", null);
							jteOutput.writeContent("\">");
							jteOutput.setContext("i", null);
							jteOutput.writeUserContent(feature.tierLabel());
							jteOutput.writeContent("</i>");
						}
						jteOutput.writeContent("</span>\n                            <span class=\"license-connector-desc\">");
						jteOutput.writeUnsafeContent(feature.description());
						jteOutput.writeContent("</span>\n                        </li>\n                        ");
					}
					jteOutput.writeContent("\n                    </ul>\n                </div>\n            </div>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n    </section>\n\n    <details class=\"license-fold license-matrix\">\n        <summary><span class=\"license-fold-title\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.matrix.title"));
				jteOutput.writeContent("</span><span class=\"license-fold-hint\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.matrix.hint"));
				// The header has one empty label column and three tier columns, in the order
				// bedroom, club, festival.
				jteOutput.writeContent("</span></summary>\n        <table class=\"license-matrix-table\">\n            <thead>\n            <tr>\n                <th></th>\n                <th class=\"license-matrix-bedroom\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.bedroom"));
				jteOutput.writeContent("</th>\n                <th class=\"license-matrix-club\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.club"));
				jteOutput.writeContent("</th>\n                <th class=\"license-matrix-festival\">");
				jteOutput.setContext("th", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.tier.festival"));
				jteOutput.writeContent("</th>\n            </tr>\n            </thead>\n            <tbody>\n            ");
				// Each group first writes a title row spanning all four columns, then its feature
				// rows. Titles and feature names are stored as message keys and translated here.
				for (var group : fr.zalritia.diggo.lib.web.LicensePageCatalog.matrix()) {
					jteOutput.writeContent("\n            <tr class=\"license-matrix-group\"><td colspan=\"4\">");
					jteOutput.setContext("td", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(group.titleKey()));
					jteOutput.writeContent("</td></tr>\n            ");
					for (var row : group.rows()) {
						jteOutput.writeContent("\n            <tr>\n                <td class=\"license-matrix-feature\"><b>");
						jteOutput.setContext("b", null);
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(row.key()));
						jteOutput.writeContent("</b><small>");
						jteOutput.setContext("small", null);
						// The sub line's key is the row key with ".sub" appended; for example,
						// "x.y" looks up "x.y.sub". Every row therefore needs both keys defined.
						jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t(row.key() + ".sub"));
						jteOutput.writeContent("</small></td>\n                ");
						// Cells fill the tier columns left to right, so the table lines up only
						// when a row supplies one cell per tier column, in header order.
						for (var cell : row.cells()) {
							jteOutput.writeContent("\n                ");
							// YES renders a check and SOON renders a clock with the translated
							// "soon" text. Any other cell value falls through to a minus sign.
							if (cell == fr.zalritia.diggo.lib.web.LicensePageCatalog.Cell.YES) {
								jteOutput.writeContent("\n                <td><i class=\"fa-solid fa-check license-matrix-yes\" aria-label=\"✓\"></i></td>\n                ");
							} else if (cell == fr.zalritia.diggo.lib.web.LicensePageCatalog.Cell.SOON) {
								jteOutput.writeContent("\n                <td class=\"license-matrix-soon\"><i class=\"fa-solid fa-clock\" aria-hidden=\"true\"></i><span>");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plan.soon"));
								jteOutput.writeContent("</span></td>\n                ");
							} else {
								jteOutput.writeContent("\n                <td><i class=\"fa-solid fa-minus license-matrix-no\" aria-label=\"—\"></i></td>\n                ");
							}
							jteOutput.writeContent("\n                ");
						}
						jteOutput.writeContent("\n            </tr>\n            ");
					}
					jteOutput.writeContent("\n            ");
				}
				jteOutput.writeContent("\n            </tbody>\n        </table>\n    </details>\n\n    <details class=\"license-fold license-faq\">\n        <summary><span class=\"license-fold-title\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.title"));
				jteOutput.writeContent("</span><span class=\"license-fold-hint\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.hint"));
				jteOutput.writeContent("</span></summary>\n        <div class=\"license-faq-body\">\n            ");
				// The six FAQ entries are fixed, in this order. Each key builds a question key and
				// an answer key; for example, "try" gives "license.faq.try.q" and
				// "license.faq.try.a". Both lookups receive the free sync limit as an argument.
				for (String faqKey : List.of("try", "over", "why", "cancel", "sources", "machines")) {
					jteOutput.writeContent("\n            <h4>");
					jteOutput.setContext("h4", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq." + faqKey + ".q", status.freeSyncLimit()));
					jteOutput.writeContent("</h4>\n            <p>");
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq." + faqKey + ".a", status.freeSyncLimit()));
					jteOutput.writeContent("</p>\n            ");
				}
				// The "sets" question is outside the loop because its answer spans four paragraphs
				// with separate keys.
				jteOutput.writeContent("\n            <h4>");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.sets.q"));
				jteOutput.writeContent("</h4>\n            <p>");
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.sets.a1"));
				jteOutput.writeContent("</p>\n            <p>");
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.sets.a2"));
				jteOutput.writeContent("</p>\n            <p>");
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.sets.a3"));
				jteOutput.writeContent("</p>\n            <p>");
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.t("license.faq.sets.a4"));
				// A footnote marker is written as fixed markup before the translated text.
				jteOutput.writeContent("</p>\n        </div>\n    </details>\n\n    <div class=\"license-plans-foot\">\n        <p><sup>1</sup> ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plans.counted"));
				jteOutput.writeContent("</p>\n        <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("license.plans.footnote"));
				// The page script is loaded with defer at the end of the page root, so it runs
				// after the document has been parsed.
				jteOutput.writeContent("</p>\n    </div>\n\n    <script src=\"/static/license-page.js\" defer></script>\n</div>\n");
			}
		}, false);
		// Written after the layout call returns, so this newline follows everything the layout
		// produced.
		jteOutput.writeContent("\n");
	}
	/**
	 * Adapts a name-to-value map to render. status and error are read with a plain get, so a
	 * missing entry becomes null and render fails on first use. The other four fall back to ""
	 * only when the key is absent, because a key mapped to null still returns null. A value of the
	 * wrong type fails the cast with ClassCastException.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.core.license.LicenseStatus)params.get("status"), (String)params.get("error"), (String)params.getOrDefault("openPanel", ""), (String)params.getOrDefault("clubUrl", ""), (String)params.getOrDefault("festivalUrl", ""), (String)params.getOrDefault("portalUrl", ""));
	}
}
