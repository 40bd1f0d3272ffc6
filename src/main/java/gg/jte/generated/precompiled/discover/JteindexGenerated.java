/*
 * Renders the discover page inside the shared layout: four link cards, a download-by-URL form and
 * a search section. The page title comes from key discover.page_title. render hands the layout an
 * anonymous HtmlContent, so no body markup is produced until something calls its writeTo with an
 * output. All visible text comes from Messages.t lookups, and the page takes no parameters, so
 * renderMap ignores its map. Every looked-up value goes through writeUserContent after setContext
 * names the tag or attribute it lands in, so escaping fits its place in the markup.
 */
package gg.jte.generated.precompiled.discover;

public final class JteindexGenerated {
	/**
	 * Name under which the jte runtime knows this page.
	 */
	public static final String JTE_NAME = "discover/index.jte";
	/**
	 * Table the jte runtime reads to relate statements of render to template lines when reporting
	 * errors. It has to stay in step with the statements below, so editing render by hand leaves
	 * it pointing at wrong lines.
	 */
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,2,2,2,5,5,5,6,6,6,10,10,10,11,11,11,12,12,12,15,15,15,16,16,16,17,17,17,20,20,20,21,21,21,22,22,22,25,25,25,26,26,26,29,29,29,29,29,29,29,29,29,30,30,30,30,30,30,30,30,30,31,31,31,33,33,33,37,37,37,37,37,37,37,37,37,38,38,38,38,38,38,38,38,38,39,39,39,39,39,39,39,39,39,40,40,40,40,40,40,40,40,40,41,41,41,41,41,41,41,41,41,42,42,42,42,42,42,42,42,42,43,43,43,43,43,43,43,43,43,46,46,46,50,50,50,50,50,50,50,50,50,53,53,53,53,53,53,53,53,53,57,57,57,57,57,57,57,57,57,57,57,57,57,57,57,57,57,62,62,62,62,62,62,62,62,62,67,67,67,67,67,67,67,67,67,67,67,67,67,67,67,67,67,68,68,68,69,69,69,70,70,70,71,71,71,72,72,72,73,73,73,74,74,74,75,75,75,81,81,81,87,87,87,88,0,0,0,0,0};
	/**
	 * Writes the whole page to jteOutput. jteHtmlInterceptor is only forwarded to the layout;
	 * nothing in this method calls it.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor) {
		jteOutput.writeContent("\n");
		// The body's writeTo shadows the outer jteOutput with the one it receives, so the body
		// always writes wherever its caller directs. The trailing false is passed to the layout
		// unchanged.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("discover.page_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// Static markup goes through writeContent without escaping, so each literal must
				// be valid HTML by itself. Dynamic text is always written separately through
				// writeUserContent.
				jteOutput.writeContent("\n<section class=\"discover-page\">\n    <div class=\"discover-head\">\n        <h1>");
				// setContext tells the output which element the next writeUserContent lands in, so
				// the message is escaped as element text. A null attribute means text content
				// rather than an attribute value.
				jteOutput.setContext("h1", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.title"));
				jteOutput.writeContent("</h1>\n        <p class=\"discover-intro\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.intro"));
				// The four cards share one pattern: an icon and title in h2, a text paragraph,
				// then a call-to-action link with a fixed href.
				jteOutput.writeContent("</p>\n    </div>\n    <div class=\"discover-grid\">\n        <div class=\"discover-card\">\n            <h2><i class=\"fa-solid fa-layer-group\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.versions.title"));
				jteOutput.writeContent("</h2>\n            <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.versions.text"));
				jteOutput.writeContent("</p>\n            <a class=\"discover-link\" href=\"/tracks\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.versions.cta"));
				jteOutput.writeContent("</a>\n        </div>\n        <div class=\"discover-card\">\n            <h2><i class=\"fa-solid fa-cart-shopping\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.shop.title"));
				jteOutput.writeContent("</h2>\n            <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.shop.text"));
				// Only this card link carries hx-boost="false", which opts it out of htmx boosting
				// so /settings/plugins opens as a full page load.
				jteOutput.writeContent("</p>\n            <a class=\"discover-link\" href=\"/settings/plugins\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.shop.cta"));
				jteOutput.writeContent("</a>\n        </div>\n        <div class=\"discover-card\">\n            <h2><i class=\"fa-solid fa-wave-square\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.similar.title"));
				jteOutput.writeContent("</h2>\n            <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.similar.text"));
				jteOutput.writeContent("</p>\n            <a class=\"discover-link\" href=\"/playlists/assistant\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.similar.cta"));
				jteOutput.writeContent("</a>\n        </div>\n        <div class=\"discover-card\">\n            <h2><i class=\"fa-solid fa-download\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.download.title"));
				jteOutput.writeContent("</h2>\n            <p>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.download.text"));
				// The download form submits url by GET to /discover/download, so the entered value
				// travels in the query string.
				jteOutput.writeContent("</p>\n            <form class=\"discover-download-form\" method=\"get\" action=\"/discover/download\">\n                <input type=\"text\" name=\"url\" class=\"field-input\" autocomplete=\"off\"\n                      ");
				// Attribute values are looked up into a local first so isAttributeRendered can
				// decide whether to write the attribute at all. When it declines, for instance on
				// a null lookup, neither the name nor the quotes are written.
				var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("discover.download.placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" placeholder=\"");
					// Switching the context to the placeholder attribute makes writeUserContent
					// apply attribute-value escaping, so a quote in the message cannot end the
					// attribute. The context is reset to the bare tag right after, so later output
					// is not treated as still inside the attribute.
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				// The same placeholder key is looked up a second time and doubles as the
				// aria-label, so both attributes change together when the message changes.
				var __jte_html_attribute_1 = fr.zalritia.diggo.lib.web.Messages.t("discover.download.placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("input", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <button type=\"submit\" class=\"btn-secondary\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.download.cta"));
				// Besides the inline form, this plain link leads to the same /discover/download
				// path without a url value.
				jteOutput.writeContent("</button>\n            </form>\n            <a class=\"discover-link\" href=\"/discover/download\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.download.open"));
				// The search section carries its settings as data attributes: the stream endpoint,
				// data-min="2" and, below, one message per data-msg-* attribute. This class only
				// writes them and reads none of them back.
				jteOutput.writeContent("</a>\n        </div>\n    </div>\n    <section class=\"discover-search\" data-discover-search data-url=\"/discover/search/stream\" data-min=\"2\"\n            ");
				// Each data-msg-* attribute repeats the same steps: look up, check, switch the
				// context, write, reset. An attribute that isAttributeRendered rejects is simply
				// left off the section, while the others still appear.
				var __jte_html_attribute_2 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.empty");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" data-msg-empty=\"");
					jteOutput.setContext("section", "data-msg-empty");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_3 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.error");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" data-msg-error=\"");
					jteOutput.setContext("section", "data-msg-error");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_4 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.in_library");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-msg-in-library=\"");
					jteOutput.setContext("section", "data-msg-in-library");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_5 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.open");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" data-msg-open=\"");
					jteOutput.setContext("section", "data-msg-open");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_6 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.too_short");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" data-msg-too-short=\"");
					jteOutput.setContext("section", "data-msg-too-short");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_7 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.more");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
					jteOutput.writeContent(" data-msg-more=\"");
					jteOutput.setContext("section", "data-msg-more");
					jteOutput.writeUserContent(__jte_html_attribute_7);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n            ");
				var __jte_html_attribute_8 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.history.gone");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
					jteOutput.writeContent(" data-msg-history-gone=\"");
					jteOutput.setContext("section", "data-msg-history-gone");
					jteOutput.writeUserContent(__jte_html_attribute_8);
					jteOutput.setContext("section", null);
					jteOutput.writeContent("\"");
				}
				// The literal data-history-url ends the section's opening tag, so it must stay
				// after all the conditional attributes above.
				jteOutput.writeContent("\n             data-history-url=\"/discover/search/history\">\n        <div class=\"discover-search-bar\">\n            <label class=\"home-chat-prompt-label\" for=\"discover-search-input\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("home.search.label"));
				// maxlength="200" limits the input only in the browser; this class does not check
				// the length.
				jteOutput.writeContent("</label>\n            <div class=\"home-chat-prompt-row\">\n                <div class=\"combo-wrap discover-history-wrap\">\n                    <input id=\"discover-search-input\" type=\"search\" autocomplete=\"off\" maxlength=\"200\"\n                          ");
				var __jte_html_attribute_9 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("input", "placeholder");
					jteOutput.writeUserContent(__jte_html_attribute_9);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// The history popover starts hidden, and its list is written with no items.
				jteOutput.writeContent(" data-discover-input>\n                    <div class=\"combo-popover\" data-discover-history-popover hidden>\n                        <ul id=\"discover-history-list\" class=\"combo-list\" role=\"listbox\" data-discover-history\n                           ");
				var __jte_html_attribute_10 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.history.label");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("ul", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_10);
					jteOutput.setContext("ul", null);
					jteOutput.writeContent("\"");
				}
				// The button is type="button", so pressing it submits no form; it carries only the
				// data-discover-submit marker.
				jteOutput.writeContent("></ul>\n                    </div>\n                </div>\n                <button type=\"button\" class=\"diggo-chat-send\" data-discover-submit\n                       ");
				// home.search.button supplies both title and aria-label, through two separate
				// lookups.
				var __jte_html_attribute_11 = fr.zalritia.diggo.lib.web.Messages.t("home.search.button");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(__jte_html_attribute_11);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				var __jte_html_attribute_12 = fr.zalritia.diggo.lib.web.Messages.t("home.search.button");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_12)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_12);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				// The chips container is written empty, with only its group role and optional
				// aria-label.
				jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-magnifying-glass\" aria-hidden=\"true\"></i>\n                </button>\n            </div>\n        </div>\n        <div class=\"discover-search-chips\" role=\"group\" data-discover-chips");
				var __jte_html_attribute_13 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.chips");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_13)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("div", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_13);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				// The results table starts hidden with an empty tbody. Each sortable column header
				// is a button whose data-sort value names its column.
				jteOutput.writeContent("></div>\n        <div class=\"discover-search-scroll\">\n            <table class=\"discover-search-table\" data-discover-table hidden>\n                <thead>\n                    <tr>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"source\"");
				// The source header shows only an icon, so col.source supplies its aria-label and
				// title, looked up twice.
				var __jte_html_attribute_14 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.source");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_14)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_14);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				var __jte_html_attribute_15 = fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.source");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_15)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(__jte_html_attribute_15);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("><i class=\"fa-solid fa-earth-americas\" aria-hidden=\"true\"></i></button></th>\n                        <th scope=\"col\">");
				jteOutput.setContext("th", null);
				// The cover column has no sort button, and the last header cell is left empty.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.cover"));
				jteOutput.writeContent("</th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"title\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.title"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"artist\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.artist"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"genre\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.genre"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"year\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.year"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"album\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.album"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"label\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.label"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"><button type=\"button\" data-sort=\"duration\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.col.duration"));
				jteOutput.writeContent("</button></th>\n                        <th scope=\"col\"></th>\n                    </tr>\n                </thead>\n                <tbody data-discover-body></tbody>\n            </table>\n            <p class=\"discover-search-hint\" data-discover-hint>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("discover.search.hint"));
				// Both scripts load with defer, so they run after the document is parsed, when all
				// the elements above exist. Changing a ?v= value changes the URL browsers fetch.
				jteOutput.writeContent("</p>\n        </div>\n    </section>\n</section>\n<script src=\"/static/discover-search.js?v=6\" defer></script>\n<script src=\"/static/discover-history.js?v=1\" defer></script>\n");
			}
		}, false);
		// A trailing newline is written after the layout call returns.
		jteOutput.writeContent("\n");
	}

	/**
	 * The map is ignored because render takes no template parameters, so any map, including an
	 * empty one, renders the same page.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
