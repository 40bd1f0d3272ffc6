/*
 * Renders the home page's time-saved card from a TimeSavedView.Card as a collapsible details
 * block. It shows a title, the card's total and a show/hide summary. Then it lists either one
 * zero-minute "nothing" row or one row per card line, followed by an optional equivalent note and
 * a fixed closing note. renderMap only unpacks the "card" entry and delegates to render.
 */
package gg.jte.generated.precompiled.home;

public final class Jte_time_savedGenerated {
	public static final String JTE_NAME = "home/_time_saved.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,7,7,7,10,10,10,11,11,11,14,14,15,15,15,15,15,15,16,16,17,17,18,18,18,18,18,18,19,19,20,20,21,21,22,22,22,23,23,24,24,24,28,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TimeSavedView.Card card) {
		jteOutput.writeContent("\n<div class=\"home-time-saved\" id=\"home-time-saved\">\n    <h2>");
		// The context names the element that the next user content lands in, so that
		// writeUserContent escapes the text for that position; each dynamic value below is
		// preceded by a matching setContext call.
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.title"));
		jteOutput.writeContent("</h2>\n    <div class=\"home-time-saved-total\">");
		jteOutput.setContext("div", null);
		// The card's total is passed as a format argument to the message, so the localized text
		// decides how it is worded.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.total", card.total()));
		jteOutput.writeContent("</div>\n    <details class=\"home-time-saved-detail\">\n        <summary>\n            <span class=\"home-time-saved-show\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.show_detail"));
		jteOutput.writeContent("</span>\n            <span class=\"home-time-saved-hide\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.hide_detail"));
		jteOutput.writeContent("</span>\n        </summary>\n        <div class=\"home-time-saved-lines\">\n            ");
		// An empty card still renders one row, with the "nothing" label and a value built from
		// zero minutes through the same value key, so its layout matches a populated card.
		if (card.empty()) {
			jteOutput.writeContent("\n            <div class=\"home-time-saved-line\"><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.nothing"));
			jteOutput.writeContent("</span><span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.value", fr.zalritia.diggo.lib.web.TimeSavedView.minutes(0L)));
			jteOutput.writeContent("</span></div>\n            ");
		} else {
			jteOutput.writeContent("\n            ");
			// Each line yields one row: the label is written as given (escaped), and the value
			// goes through the shared value message key.
			for (fr.zalritia.diggo.lib.web.TimeSavedView.Line line : card.lines()) {
				jteOutput.writeContent("\n            <div class=\"home-time-saved-line\"><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(line.label());
				jteOutput.writeContent("</span><span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.value", line.value()));
				jteOutput.writeContent("</span></div>\n            ");
			}
			jteOutput.writeContent("\n            ");
		}
		jteOutput.writeContent("\n            ");
		// The equivalent note is optional; a null equivalent skips the whole span and leaves only
		// the general note below.
		if (card.equivalent() != null) {
			jteOutput.writeContent("\n            <span class=\"home-time-saved-note\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(card.equivalent());
			jteOutput.writeContent("</span>\n            ");
		}
		jteOutput.writeContent("\n            <span class=\"home-time-saved-note\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.time_saved.note"));
		jteOutput.writeContent("</span>\n        </div>\n    </details>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// The cast throws ClassCastException if "card" holds another type; a missing key gives
		// null, and render then fails on card.total().
		fr.zalritia.diggo.lib.web.TimeSavedView.Card card = (fr.zalritia.diggo.lib.web.TimeSavedView.Card)params.get("card");
		render(jteOutput, jteHtmlInterceptor, card);
	}
}
