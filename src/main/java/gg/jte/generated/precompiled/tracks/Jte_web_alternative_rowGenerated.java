/*
 * Renders one web search hit as a list item inside the alternatives block. Optional parts (cover,
 * preview button, version label, offers) are written only when the row carries data for them. The
 * dismiss button builds its POST URL from the view's track id and the row key, and the response
 * replaces the #track-alternatives block. renderMap unpacks a parameter map and calls render.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.WebAlternativesView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * One web hit as a list item: cover, title and artist linking to the shop page, duration and
 * version label, a preview button when the hit has a preview, its shop offers, and the hide
 * button (POST /tracks/{id}/alternatives/dismiss-web?key=…, re-rendering the block).
 */
public final class Jte_web_alternative_rowGenerated {
	public static final String JTE_NAME = "tracks/_web_alternative_row.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,16,16,17,17,19,19,21,21,23,0,0,0};
	/**
	 * web supplies the track id for the dismiss URL, row supplies everything shown, and editor
	 * adds a flag to the dismiss request. row.key() must not be null, because it is both written
	 * into data-key and URL-encoded.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, WebAlternativesView web, WebAlternativesView.Row row, boolean editor) {
		jteOutput.writeContent("\n<li class=\"alternative-row alternative-web");
		jteOutput.setContext("li", "class");
		// Optional class suffixes are written inside the class attribute context: with both flags
		// set the class becomes "alternative-row alternative-web alternative-possible
		// alternative-longer".
		jteOutput.writeUserContent(row.possible() ? " alternative-possible" : "");
		jteOutput.writeUserContent(row.longer() ? " alternative-longer" : "");
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\" data-key=\"");
		jteOutput.setContext("li", "data-key");
		jteOutput.writeUserContent(row.key());
		jteOutput.setContext("li", null);
		jteOutput.writeContent("\">\n");
		// The cover image is written only for a non-empty URL. It has an empty alt and lazy
		// loading.
		if (row.coverUrl() != null && !row.coverUrl().isEmpty()) {
			jteOutput.writeContent("    <img class=\"alternative-cover\" src=\"");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(row.coverUrl());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" alt=\"\" loading=\"lazy\">\n");
		}
		// The preview button is written only when there is a preview URL. A null preview source is
		// written as an empty attribute, so the player script always finds the attribute.
		if (row.previewUrl() != null && !row.previewUrl().isEmpty()) {
			jteOutput.writeContent("    <button type=\"button\" class=\"btn-icon alternative-preview\" data-preview-url=\"");
			jteOutput.setContext("button", "data-preview-url");
			jteOutput.writeUserContent(row.previewUrl());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" data-preview-source=\"");
			jteOutput.setContext("button", "data-preview-source");
			jteOutput.writeUserContent(row.previewSource() == null ? "" : row.previewSource());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"><i class=\"fa-solid fa-play\" aria-hidden=\"true\"></i></button>\n");
		}
		jteOutput.writeContent("    <a class=\"alternative-title\" href=\"");
		jteOutput.setContext("a", "href");
		jteOutput.writeUserContent(row.pageUrl());
		jteOutput.setContext("a", null);
		// The shop page opens in a new tab with noopener and noreferrer, so the new page gets no
		// handle on this window.
		jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(row.title());
		jteOutput.writeContent("</a>\n    <span class=\"alternative-artist\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(row.artist());
		jteOutput.writeContent("</span>\n");
		// labelKey is a message key, translated here, not display text. The label span is left out
		// when the key is null.
		if (row.labelKey() != null) {
			jteOutput.writeContent("    <span class=\"alternative-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t(row.labelKey()));
			jteOutput.writeContent("</span>\n");
		}
		jteOutput.writeContent("    <span class=\"alternative-duration\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(row.duration() == null ? "" : row.duration());
		jteOutput.writeContent("</span>\n");
		// A null offer list is skipped. For each offer, a title attribute carrying the price
		// detail is added only when priceTitle is non-empty.
		if (row.offers() != null) {
			for (WebAlternativesView.OfferView offer : row.offers()) {
				jteOutput.writeContent("    <a class=\"alternative-offer\" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(offer.url());
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\" target=\"_blank\" rel=\"noopener noreferrer\"");
				if (offer.priceTitle() != null && !offer.priceTitle().isEmpty()) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("a", "title");
					jteOutput.writeUserContent(offer.priceTitle());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("a", null);
				// The link text is the shop and the price joined by a space. With a null price it
				// ends with the trailing space, for example "Shop ".
				jteOutput.writeUserContent(offer.shop() + " " + (offer.price() == null ? "" : offer.price()));
				jteOutput.writeContent("</a>\n");
			}
		}
		jteOutput.writeContent("    <button type=\"button\" class=\"btn-icon alternative-dismiss\" hx-post=\"/tracks/");
		jteOutput.setContext("button", "hx-post");
		// The key is URL-encoded as UTF-8 so that spaces or ampersands in it cannot break the
		// query: a key "a b&c" is sent as key=a+b%26c. editor adds &editor=1 after it.
		jteOutput.writeUserContent(web.trackId() + "/alternatives/dismiss-web?key="
				+ java.net.URLEncoder.encode(row.key(), java.nio.charset.StandardCharsets.UTF_8)
				+ (editor ? "&editor=1" : ""));
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\" hx-target=\"#track-alternatives\" hx-swap=\"outerHTML\" hx-select=\"unset\" aria-label=\"×\">×</button>\n</li>\n");
	}
	/**
	 * web and row are read without defaults and must be present, because render dereferences both.
	 * editor defaults to false when absent.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		WebAlternativesView web = (WebAlternativesView)params.get("web");
		WebAlternativesView.Row row = (WebAlternativesView.Row)params.get("row");
		boolean editor = (boolean)params.getOrDefault("editor", false);
		render(jteOutput, jteHtmlInterceptor, web, row, editor);
	}
}
