/*
 * Renders one span per grade in LibraryQualityScore.Grade, in the enum's declaration order, each
 * with that grade's CSS class, its name as text and a tooltip from DiggoscoreView.letterTooltip.
 * The span for the score's own grade also gets the is-current class; apart from that class, both
 * branches write the same markup.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.lib.web.DiggoscoreView;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

import java.util.Map;

public final class Jte_diggoscore_lettersGenerated {
	public static final String JTE_NAME = "home/_diggoscore_letters.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,6,6,7,7,8,8,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,9,10,10,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,11,12,12,13,13,14,0,0,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, LibraryQualityScore quality) {
		jteOutput.writeContent("\n");
		// Because values() drives the loop, a grade added to the enum shows up here with no change
		// to this template.
		for (var grade : LibraryQualityScore.Grade.values()) {
			jteOutput.writeContent("\n");
			// The tooltip depends on both the score and the grade, so it is computed again for
			// every letter.
			var tooltip = DiggoscoreView.letterTooltip(quality, grade);
			jteOutput.writeContent("\n");
			// grade() is called on quality for every letter, so quality must not be null.
			if (quality.grade() == grade) {
				jteOutput.writeContent("\n<span class=\"diggoscore-letter ");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(grade.cssClass());
				jteOutput.setContext("span", null);
				jteOutput.writeContent(" is-current\"");
				// The tooltip is escaped once here and written as it is, so a character such as &
				// reaches the page escaped once.
				var escapedTooltip = WebHtmlEscape.text(tooltip);
				// The whole title attribute is left out when isAttributeRendered rejects the
				// escaped tooltip.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(escapedTooltip)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("span", "title");
					jteOutput.writeUnsafeContent(escapedTooltip);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(grade.name());
				jteOutput.writeContent("</span>\n");
			} else {
				jteOutput.writeContent("\n<span class=\"diggoscore-letter ");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(grade.cssClass());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\"");
				// Same escaping and attribute check as the current-grade branch above.
				var escapedTooltip = WebHtmlEscape.text(tooltip);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(escapedTooltip)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("span", "title");
					jteOutput.writeUnsafeContent(escapedTooltip);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(grade.name());
				jteOutput.writeContent("</span>\n");
			}
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing quality key passes null, which fails once render calls quality.grade(); a
		// value of another type throws ClassCastException.
		render(jteOutput, jteHtmlInterceptor, 
			(LibraryQualityScore)params.get("quality")
		);
	}
}
