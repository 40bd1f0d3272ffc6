/*
 * Renders the comparison card for one probable library match. render writes the details wrapper
 * and body and calls row once per compared field; row calls segments once for each side. renderMap
 * fills in defaults for every parameter except match and delegates to render.
 */
package gg.jte.generated.precompiled.discover;

import fr.zalritia.diggo.lib.web.DiscoverMatchDiff;
import fr.zalritia.diggo.lib.web.DiscoverSearchView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

/**
 * A probable library match of a search or catalogue row, as a details element with the given id:
 * the "probable" badge as summary, then title, artist and duration side by side (found vs
 * library), the differing parts highlighted, and a link to the library track.
 */
@SuppressWarnings("unchecked")
public final class Jte_match_cardGenerated {
	public static final String JTE_NAME = "discover/_match_card.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,0,0,0,0,0,0,0,0,18,18,19,19,21,21,23,23,25,0,0,0};
	/**
	 * hint goes into the summary's title attribute and heading into the first paragraph. match
	 * must not be null, because its accessors are called without a check.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, DiscoverSearchView.ProbableMatch match, String cardId, boolean open, String heading, String hint) {
		jteOutput.writeContent("\n<details class=\"match-card\" id=\"");
		jteOutput.setContext("details", "id");
		jteOutput.writeUserContent(cardId);
		jteOutput.setContext("details", null);
		jteOutput.writeContent("\"");
		// open adds the bare open attribute, so the details element starts expanded. With false,
		// the body stays collapsed until the summary is clicked.
		if (open) {
			jteOutput.writeContent(" open");
		}
		jteOutput.writeContent(">\n    <summary class=\"remote-status remote-status--probable\" title=\"");
		jteOutput.setContext("summary", "title");
		jteOutput.writeUserContent(hint);
		jteOutput.setContext("summary", null);
		jteOutput.writeContent("\"><i class=\"fa-solid fa-circle-half-stroke\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("summary", null);
		jteOutput.writeUserContent(Messages.t("tracks.remote.probable"));
		jteOutput.writeContent("</summary>\n    <div class=\"match-card-body\">\n        <p class=\"match-card-heading\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(heading);
		jteOutput.writeContent("</p>\n        <table class=\"match-card-diff\">\n");
		// The three rows are always written, in this order, even when a field has no segments.
		row(jteOutput, Messages.t("discover.search.match.title"), match.titleHit(), match.titleLibrary());
		row(jteOutput, Messages.t("discover.search.match.artist"), match.artistHit(), match.artistLibrary());
		row(jteOutput, Messages.t("discover.search.match.duration"), match.durationHit(), match.durationLibrary());
		jteOutput.writeContent("        </table>\n");
		// The delta line appears only for a non-null, non-empty durationDelta string.
		if (match.durationDelta() != null && !match.durationDelta().isEmpty()) {
			jteOutput.writeContent("        <p class=\"match-card-delta\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(match.durationDelta());
			jteOutput.writeContent("</p>\n");
		}
		jteOutput.writeContent("        <a class=\"match-card-open\" href=\"/tracks/");
		// trackId is escaped for the href attribute after the literal /tracks/ prefix, so a
		// trackId of 42 links to /tracks/42.
		jteOutput.setContext("a", "href");
		jteOutput.writeUserContent(match.trackId());
		jteOutput.setContext("a", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(match.libraryTitle());
		jteOutput.writeContent("</a>\n    </div>\n</details>\n");
	}
	/** One compared field: label, the found value and the library value, highlighted parts in mark. */
	private static void row(HtmlTemplateOutput jteOutput, String label, List<DiscoverMatchDiff.Segment> hit, List<DiscoverMatchDiff.Segment> library) {
		jteOutput.writeContent("            <tr><th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(label);
		jteOutput.writeContent("</th><td>");
		segments(jteOutput, hit);
		jteOutput.writeContent("</td><td>");
		segments(jteOutput, library);
		jteOutput.writeContent("</td></tr>\n");
	}
	/**
	 * Writes one side of a row. A null list writes nothing, leaving the cell empty. Each segment's
	 * text is escaped as cell text, and highlighted segments are wrapped in mark. For segments
	 * ("Daft ", plain) and ("Punk", highlighted) the output is Daft <mark>Punk</mark>.
	 */
	private static void segments(HtmlTemplateOutput jteOutput, List<DiscoverMatchDiff.Segment> segments) {
		if (segments == null) {
			return;
		}
		for (DiscoverMatchDiff.Segment s : segments) {
			if (s.highlighted()) {
				jteOutput.writeContent("<mark>");
			}
			jteOutput.setContext("td", null);
			jteOutput.writeUserContent(s.text());
			if (s.highlighted()) {
				jteOutput.writeContent("</mark>");
			}
		}
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		DiscoverSearchView.ProbableMatch match = (DiscoverSearchView.ProbableMatch)params.get("match");
		// Defaults are cardId match-card, closed, and empty heading and hint. Cards rendered with
		// the default all share that id, so several cards on one page need distinct ids passed in.
		// A key present with a null value bypasses getOrDefault, so a null open throws
		// NullPointerException when unboxed.
		String cardId = (String)params.getOrDefault("cardId", "match-card");
		boolean open = (boolean)params.getOrDefault("open", false);
		String heading = (String)params.getOrDefault("heading", "");
		String hint = (String)params.getOrDefault("hint", "");
		render(jteOutput, jteHtmlInterceptor, match, cardId, open, heading, hint);
	}
}
