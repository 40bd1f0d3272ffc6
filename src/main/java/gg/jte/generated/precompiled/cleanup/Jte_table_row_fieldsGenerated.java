/*
 * Writes the label, count and percentage cells for one cleanup table row from a CleaningItem.
 * render first reads the row link, the count link and a count style suffix. It then picks one of
 * three label forms and one of two count/percent layouts, depending on whether a row link exists
 * and whether the count is pending. Each item value goes through writeUserContent after setContext
 * names the enclosing tag and attribute, so the output can escape it for that position. renderMap
 * pulls the item from a parameter map and hands it to render.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.web.CleaningItem;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_table_row_fieldsGenerated {
	public static final String JTE_NAME = "cleanup/_table_row_fields.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,5,5,6,6,7,8,11,11,12,12,12,12,12,12,12,12,12,12,12,12,13,13,14,14,14,15,15,16,16,16,17,17,19,19,21,21,22,22,22,22,22,22,22,22,22,23,23,25,25,28,28,29,29,29,29,30,30,31,31,31,31,31,31,31,31,31,31,31,31,32,32,33,33,33,34,34,36,36,38,38,40,40,41,41,41,42,42,43,43,44,0,0,2,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, CleaningItem item) {
		jteOutput.writeContent("\n");
		
    String rowLinkUrl = item.rowLinkUrl();
		jteOutput.writeContent("\n");
    String countHref = item.countHref();
		jteOutput.writeContent("\n");
    // The suffix starts with a space so it can be appended directly after "cleanup-num" in the
    // class attribute. For example, count 0 gives the clean class. With noPercent, count 3 gives
    // warn and count 7 gives nothing. Otherwise, pct 4 gives warn and pct 12 gives nothing.
    String countClass = item.count() == 0 ? " cleanup-num--clean"
        : item.noPercent()
          ? (item.count() < 5 ? " cleanup-num--warn" : "")
          : (item.pct() < 5 ? " cleanup-num--warn" : "");
    
		jteOutput.writeContent("\n\n<div class=\"cleanup-label\">\n    ");
		// A row link takes precedence even when the count is pending. The pending span appears
		// only without a link, and any other row gets an anchor with no href and the disabled
		// class.
		if (rowLinkUrl != null) {
			jteOutput.writeContent("\n    <a");
			var __jte_html_attribute_0 = rowLinkUrl;
			// When the check fails, the href attribute is left out entirely, but the anchor still
			// opens and carries hx-boost="false".
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" hx-boost=\"false\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(item.label());
			jteOutput.writeContent("</a>\n    ");
		} else if (item.countPending()) {
			jteOutput.writeContent("\n    <span class=\"cleanup-pending-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(item.label());
			jteOutput.writeContent("</span>\n    ");
		} else {
			jteOutput.writeContent("\n    <a class=\"disabled\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(item.label());
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
		// A pending row shows a dash in both the count and percent columns, so countClass and the
		// numeric count are not used on this path.
		if (item.countPending()) {
			jteOutput.writeContent("\n<div class=\"cleanup-col-count cleanup-num cleanup-num--pending\">\n    ");
			if (countHref != null) {
				jteOutput.writeContent("\n    <a");
				var __jte_html_attribute_1 = countHref;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// The dash becomes a link only when a count link exists; otherwise it is written
				// as plain text.
				jteOutput.writeContent(" class=\"count-debug-link\" hx-boost=\"false\">—</a>\n    ");
			} else {
				jteOutput.writeContent("\n    —\n    ");
			}
			jteOutput.writeContent("\n</div>\n<div class=\"cleanup-col-pct cleanup-pct cleanup-pct--pending\">—</div>\n");
		} else {
			jteOutput.writeContent("\n<div class=\"cleanup-col-count cleanup-num");
			// The class context lets countClass be written inside the open class attribute that
			// was started on the previous write.
			jteOutput.setContext("div", "class");
			jteOutput.writeUserContent(countClass);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\">\n    ");
			if (countHref != null) {
				jteOutput.writeContent("\n    <a");
				var __jte_html_attribute_2 = countHref;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(" class=\"count-debug-link\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(item.count());
				jteOutput.writeContent("</a>\n    ");
			} else {
				jteOutput.writeContent("\n    ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(item.count());
				jteOutput.writeContent("\n    ");
			}
			jteOutput.writeContent("\n</div>\n");
			// The clean check is tested before noPercent, so a check mark wins even for an item
			// that has no percentage.
			if (item.showsCleanCheck()) {
				jteOutput.writeContent("\n<div class=\"cleanup-col-pct cleanup-pct cleanup-pct--clean\">✓</div>\n");
			} else if (item.noPercent()) {
				jteOutput.writeContent("\n<div class=\"cleanup-col-pct\">—</div>\n");
			} else {
				jteOutput.writeContent("\n<div class=\"cleanup-col-pct cleanup-pct\">");
				jteOutput.setContext("div", null);
				// The percent sign is literal text after the number, so pct 12 renders as "12%".
				jteOutput.writeUserContent(item.pct());
				jteOutput.writeContent("%</div>\n");
			}
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * The item is cast from the "item" key. If the key is missing, item is null and render fails
	 * on its first call, item.rowLinkUrl().
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		CleaningItem item = (CleaningItem)params.get("item");
		render(jteOutput, jteHtmlInterceptor, item);
	}
}
