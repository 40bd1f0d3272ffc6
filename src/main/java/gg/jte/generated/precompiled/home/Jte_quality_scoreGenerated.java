/*
 * Renders the library quality score as a block that refreshes itself through htmx, in one of two
 * layouts chosen by compact. It first derives local strings: a provisional hint from
 * DiggoscoreView, a polling trigger, an id, CSS class and fragment URL that differ per layout, and
 * an aria label joining the localized heading with the grade name. The outer div fetches its
 * fragment URL and swaps itself out via outerHTML, so each returned block's own trigger decides
 * whether polling goes on. The grade letters are drawn by Jte_diggoscore_lettersGenerated inside a
 * link to /cleanup. renderMap reads "quality" and an optional "compact" flag.
 */
package gg.jte.generated.precompiled.home;

import fr.zalritia.diggo.lib.web.DiggoscoreView;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

@SuppressWarnings("unchecked")
public final class Jte_quality_scoreGenerated {
	public static final String JTE_NAME = "home/_quality_score.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,8,8,9,9,10,10,11,11,12,12,13,13,14,14,14,14,14,14,14,14,14,14,15,15,15,15,15,15,15,15,15,16,16,16,16,16,16,16,16,16,18,18,18,18,18,18,18,18,18,23,23,24,24,26,26,26,26,26,26,26,26,26,27,27,27,27,27,27,27,27,27,28,28,29,29,31,31,31,32,32,34,34,34,34,34,34,34,34,34,35,35,35,35,35,35,35,35,35,36,36,38,38,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,44,44,46,46,46,46,46,46,46,46,46,46,46,46,47,47,49,0,0,5,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.core.cleaning.LibraryQualityScore quality, boolean compact) {
		jteOutput.writeContent("\n");
		String hint = DiggoscoreView.provisionalHint(quality) ;
		jteOutput.writeContent("\n");
		// An incomplete score yields hx-trigger="every 3s", so the block re-requests its fragment
		// every three seconds; once quality.complete() is true the trigger "none" stops further
		// requests.
		String trigger = quality.complete() ? "none" : "every 3s" ;
		jteOutput.writeContent("\n");
		// compact=true gives id and class "cleanup-diggoscore" with /cleanup/diggoscore/fragment;
		// compact=false gives id "home-diggoscore", class "home-quality" and
		// /home/diggoscore/fragment.
		String id = compact ? "cleanup-diggoscore" : "home-diggoscore" ;
		jteOutput.writeContent("\n");
		String cssClass = compact ? "cleanup-diggoscore" : "home-quality" ;
		jteOutput.writeContent("\n");
		String fragmentUrl = compact ? "/cleanup/diggoscore/fragment" : "/home/diggoscore/fragment" ;
		jteOutput.writeContent("\n");
		// The label is the localized heading, one space, then the grade name, so quality.grade()
		// must be non-null.
		String ariaLabel = Messages.t("home.diggoscore") + " " + quality.grade().name() ;
		jteOutput.writeContent("\n<div");
		String __jte_attr_value1 = id;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value1)) {
			jteOutput.writeContent(" id=\"");
			jteOutput.setContext("div", "id");
			jteOutput.writeUserContent(__jte_attr_value1);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		String __jte_attr_value2 = cssClass;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value2)) {
			jteOutput.writeContent(" class=\"");
			jteOutput.setContext("div", "class");
			jteOutput.writeUserContent(__jte_attr_value2);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		String __jte_attr_value3 = fragmentUrl;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value3)) {
			jteOutput.writeContent(" hx-get=\"");
			jteOutput.setContext("div", "hx-get");
			jteOutput.writeUserContent(__jte_attr_value3);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// hx-target="this" together with hx-swap="outerHTML" below makes the div replace itself,
		// not just its contents.
		jteOutput.writeContent("\n     hx-target=\"this\"\n    ");
		String __jte_attr_value4 = trigger;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value4)) {
			jteOutput.writeContent(" hx-trigger=\"");
			jteOutput.setContext("div", "hx-trigger");
			jteOutput.writeUserContent(__jte_attr_value4);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// hx-disinherit="*" keeps the links and children inside from inheriting these hx
		// attributes, and hx-select="unset" clears any inherited selection, so the whole response
		// is used.
		jteOutput.writeContent("\n     hx-select=\"unset\"\n     hx-swap=\"outerHTML\"\n     hx-disinherit=\"*\"\n     data-busy=\"false\">\n    ");
		if (compact) {
			jteOutput.writeContent("\n    ");
			// A null hint means no hourglass icon; both layouts emit the icon only when a hint
			// exists.
			if (hint != null) {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-hourglass home-diggoscore-wait\"\n      ");
				// The hint goes through WebHtmlEscape.text and is then written with
				// writeUnsafeContent, which jte emits without adding its own escaping, so escaping
				// of title and aria-label rests on that call alone.
				var __jte_attr_value5 = WebHtmlEscape.text(hint);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value5)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("i", "title");
					jteOutput.writeUnsafeContent(__jte_attr_value5);
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n      ");
				var __jte_attr_value6 = WebHtmlEscape.text(hint);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value6)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("i", "aria-label");
					jteOutput.writeUnsafeContent(__jte_attr_value6);
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("></i>\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		else {
			// The full layout adds a visible heading that holds the hourglass icon; the compact
			// layout shows the icon alone with no heading.
			jteOutput.writeContent("\n    <h3 class=\"detail-section-title home-diggoscore-title\">\n        ");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(Messages.t("home.diggoscore"));
			jteOutput.writeContent("\n        ");
			if (hint != null) {
				jteOutput.writeContent("\n        <i class=\"fa-solid fa-hourglass home-diggoscore-wait\"\n          ");
				var __jte_attr_value7 = WebHtmlEscape.text(hint);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value7)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("i", "title");
					jteOutput.writeUnsafeContent(__jte_attr_value7);
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n          ");
				var __jte_attr_value8 = WebHtmlEscape.text(hint);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value8)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("i", "aria-label");
					jteOutput.writeUnsafeContent(__jte_attr_value8);
					jteOutput.setContext("i", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("></i>\n        ");
			}
			jteOutput.writeContent("\n    </h3>\n    ");
		}
		// hx-boost="false" makes the click a normal full-page navigation to /cleanup instead of an
		// htmx-boosted swap.
		jteOutput.writeContent("\n    <a class=\"diggoscore\" href=\"/cleanup\" hx-boost=\"false\"\n      ");
		var __jte_attr_value9 = ariaLabel;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value9)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("a", "aria-label");
			jteOutput.writeUserContent(__jte_attr_value9);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n      ");
		var __jte_attr_value10 = Messages.t("js.busy.analyzing_library");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value10)) {
			jteOutput.writeContent(" data-busy-message=\"");
			jteOutput.setContext("a", "data-busy-message");
			jteOutput.writeUserContent(__jte_attr_value10);
			jteOutput.setContext("a", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        ");
		Jte_diggoscore_lettersGenerated.render(jteOutput, jteHtmlInterceptor, quality);
		jteOutput.writeContent("\n    </a>\n    ");
		// Only the full layout adds a second "improve library" link to /cleanup, carrying the same
		// busy message as the score link.
		if (!compact) {
			jteOutput.writeContent("\n    <a class=\"home-improve-library\" href=\"/cleanup\" hx-boost=\"false\"\n      ");
			var __jte_attr_value11 = Messages.t("js.busy.analyzing_library");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_attr_value11)) {
				jteOutput.writeContent(" data-busy-message=\"");
				jteOutput.setContext("a", "data-busy-message");
				jteOutput.writeUserContent(__jte_attr_value11);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("home.improve_library"));
			jteOutput.writeContent("</a>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.core.cleaning.LibraryQualityScore quality = (fr.zalritia.diggo.core.cleaning.LibraryQualityScore)params.get("quality");
		// compact defaults to false, so callers that omit it get the home layout; "quality" has no
		// default, and render dereferences it.
		boolean compact = (boolean)params.getOrDefault("compact", false);
		render(jteOutput, jteHtmlInterceptor, quality, compact);
	}
}
