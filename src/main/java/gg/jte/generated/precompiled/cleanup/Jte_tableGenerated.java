/*
 * Writes the cleanup table. It starts with a header row of translated column titles. For each
 * section that has entries it writes a heading with the section title and an optional section-wide
 * clean button, then one row per entry. SharedToolsPair entries go to the pair-row renderer, and
 * every other entry is cast to Single and its item goes to the single-row renderer. renderMap
 * unpacks a parameter map and hands the values to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.CleaningSection;
import fr.zalritia.diggo.lib.web.CleanupTableEntry;

public final class Jte_tableGenerated {
	public static final String JTE_NAME = "cleanup/_table.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,10,10,10,11,11,11,13,13,13,15,15,16,16,18,18,18,19,19,21,21,23,23,25,25,26,26,27,27,28,28,29,29,30,30,31,31,32,32,33,33,35,0,0,5,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<CleaningSection> cleaningSections, int totalTracks) {
		jteOutput.writeContent("\n<div class=\"cleanup-table\">\n    <div class=\"cleanup-header\">\n        <span>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.issue"));
		jteOutput.writeContent("</span>\n        <span class=\"cleanup-col-count\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.items"));
		jteOutput.writeContent("</span>\n        <span class=\"cleanup-col-pct\">%</span>\n        <span class=\"cleanup-col-tools\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.col.tools"));
		jteOutput.writeContent("</span>\n    </div>\n    ");
		for (var section : cleaningSections) {
			jteOutput.writeContent("\n    ");
			// An empty section writes only whitespace, so no heading or rows appear for it.
			if (!section.isEmpty()) {
				jteOutput.writeContent("\n    <div class=\"cleanup-section-header\" role=\"heading\" aria-level=\"3\">\n        <span class=\"cleanup-section-header-title\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(section.title());
				jteOutput.writeContent("</span>\n        ");
				// The clean button is written only when the section has a section tool; otherwise
				// the heading holds just the title.
				if (section.sectionTool() != null) {
					jteOutput.writeContent("\n        <span class=\"cleanup-section-clean\">\n            ");
					gg.jte.generated.precompiled.cleanup.Jte_hygiene_clean_buttonGenerated.render(jteOutput, jteHtmlInterceptor, section.sectionTool());
					jteOutput.writeContent("\n        </span>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n    ");
				for (var entry : section.entries()) {
					jteOutput.writeContent("\n    ");
					// The pattern match binds the entry as a SharedToolsPair so the pair renderer
					// receives both items of the pair together.
					if (entry instanceof CleanupTableEntry.SharedToolsPair __jte_model0) {
						jteOutput.writeContent("\n    ");
						gg.jte.generated.precompiled.cleanup.Jte_table_row_pairGenerated.render(jteOutput, jteHtmlInterceptor, __jte_model0);
						jteOutput.writeContent("\n    ");
					} else {
						jteOutput.writeContent("\n    ");
						// Any entry that is not a SharedToolsPair must be a Single; another
						// CleanupTableEntry type would throw ClassCastException at this cast.
						gg.jte.generated.precompiled.cleanup.Jte_table_rowGenerated.render(jteOutput, jteHtmlInterceptor, ((CleanupTableEntry.Single) entry).item());
						jteOutput.writeContent("\n    ");
					}
					jteOutput.writeContent("\n    ");
				}
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<CleaningSection> cleaningSections = (java.util.List)params.get("cleaningSections");
		// The Integer cast unboxes, so a missing totalTracks key throws NullPointerException
		// instead of falling back to a default.
		int totalTracks = (Integer)params.get("totalTracks");
		render(jteOutput, jteHtmlInterceptor, cleaningSections, totalTracks);
	}
}
