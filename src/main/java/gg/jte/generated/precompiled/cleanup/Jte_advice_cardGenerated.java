/*
 * Renders one cleanup advice card as a div whose modifier class comes from the card's kind. The
 * div holds an optional heading, the body paragraph and, only when the card is linked, a link
 * button. All card text except kind goes through WebHtmlEscape.text and is written raw. kind is
 * written with jte's own escaping in the class-attribute context.
 */
package gg.jte.generated.precompiled.cleanup;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_advice_cardGenerated {
	public static final String JTE_NAME = "cleanup/_advice_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,6,6,7,7,7,8,8,9,9,9,10,10,11,11,11,11,11,11,11,11,11,11,11,11,12,12,14,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.CleanupAdviceView.AdviceCard card) {
		jteOutput.writeContent("\n<div class=\"cleanup-advice-card cleanup-advice-card--");
		jteOutput.setContext("div", "class");
		// kind is appended to the class prefix, so a kind of drag gives the classes
		// cleanup-advice-card cleanup-advice-card--drag.
		jteOutput.writeUserContent(card.kind());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\">\n    ");
		// When heading is null the h4 is omitted entirely, and the card starts at the body
		// paragraph.
		if (card.heading() != null) {
			jteOutput.writeContent("\n    <h4 class=\"cleanup-advice-heading\">");
			jteOutput.setContext("h4", null);
			// Heading, body, href and link text are escaped once by WebHtmlEscape.text and
			// written as they are, so jte does not escape them a second time.
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(card.heading()));
			jteOutput.writeContent("</h4>\n    ");
		}
		jteOutput.writeContent("\n    <p class=\"cleanup-advice-body\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(card.body()));
		jteOutput.writeContent("</p>\n    ");
		// Only linked cards get the anchor, so href() and cta() are not read for unlinked cards.
		if (card.linked()) {
			jteOutput.writeContent("\n    <a class=\"tool-btn\"");
			var href = fr.zalritia.diggo.lib.web.WebHtmlEscape.text(card.href());
			// When isAttributeRendered rejects the escaped href, the attribute is dropped and the
			// anchor keeps only its class and hx-boost.
			if (TemplateUtils.isAttributeRendered(href)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUnsafeContent(href);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			// hx-boost false tells htmx to treat this link as a normal navigation instead of
			// boosting it.
			jteOutput.writeContent(" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(card.cta()));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * Reads the card from the "card" key, which has no default.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.CleanupAdviceView.AdviceCard)params.get("card"));
	}
}
