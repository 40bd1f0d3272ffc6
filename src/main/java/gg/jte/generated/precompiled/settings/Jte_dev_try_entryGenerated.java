/*
 * Renders one trial result, choosing between an error paragraph and a details panel. A non-empty
 * entry.error() yields only the flash-error message. Otherwise the panel shows the title and
 * artist, a fact list, an optional ranking, a chips section for the effnet plugin, and every block
 * through the block template. Both branches carry the id dev-try-<pluginId>-<index>, so plugin
 * demo at index 3 gives dev-try-demo-3 and each result in a run gets a distinct id. The entries
 * and poll templates call this with the entry's index within the snapshot.
 */
package gg.jte.generated.precompiled.settings;

public final class Jte_dev_try_entryGenerated {
	public static final String JTE_NAME = "settings/_dev_try_entry.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,8,8,8,8,8,8,8,8,8,8,8,9,9,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,13,13,14,14,14,14,14,14,15,15,17,17,18,18,18,20,20,21,21,21,21,21,21,22,22,24,24,25,25,26,26,26,27,27,28,28,28,29,29,31,31,32,32,32,32,32,32,32,32,32,32,32,32,32,32,32,32,33,33,35,35,36,36,37,37,38,38,39,39,41,41,42,0,0,3,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.lang.String pluginId, int index, fr.zalritia.diggo.lib.web.DevTryJob.Entry entry) {
		jteOutput.writeContent("\n");
		// The error takes precedence: a non-empty error string suppresses the payload entirely,
		// and error() must be non-null because isEmpty is called on it.
		if (!entry.error().isEmpty()) {
			jteOutput.writeContent("\n<p class=\"flash-error\" id=\"dev-try-");
			jteOutput.setContext("p", "id");
			jteOutput.writeUserContent(pluginId);
			jteOutput.setContext("p", null);
			jteOutput.writeContent("-");
			jteOutput.setContext("p", "id");
			jteOutput.writeUserContent(index);
			jteOutput.setContext("p", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("p", null);
			// The error message key is plugin-specific and receives the entry title and the error
			// text as its two arguments.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.error", entry.title(), entry.error()));
			jteOutput.writeContent("</p>\n");
		} else {
			jteOutput.writeContent("\n<details open class=\"dev-try-entry\" id=\"dev-try-");
			jteOutput.setContext("details", "id");
			jteOutput.writeUserContent(pluginId);
			jteOutput.setContext("details", null);
			jteOutput.writeContent("-");
			jteOutput.setContext("details", "id");
			jteOutput.writeUserContent(index);
			jteOutput.setContext("details", null);
			jteOutput.writeContent("\">\n  <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(entry.title());
			// The artist is appended after a dash only when it has non-whitespace content, so
			// title Song with artist Band shows "Song - Band", while a blank artist shows just
			// "Song".
			if (!entry.artist().isBlank()) {
				jteOutput.writeContent(" - ");
				jteOutput.setContext("summary", null);
				jteOutput.writeUserContent(entry.artist());
			}
			jteOutput.writeContent("</summary>\n  <dl class=\"dev-try-facts\">\n    ");
			// Facts become label/value pairs in a definition list; an empty facts list still
			// writes an empty dl.
			for (fr.zalritia.diggo.lib.web.DevTryJob.Fact fact : entry.payload().facts()) {
				jteOutput.writeContent("\n    <dt>");
				jteOutput.setContext("dt", null);
				jteOutput.writeUserContent(fact.label());
				jteOutput.writeContent("</dt><dd>");
				jteOutput.setContext("dd", null);
				jteOutput.writeUserContent(fact.value());
				jteOutput.writeContent("</dd>\n    ");
			}
			jteOutput.writeContent("\n  </dl>\n  ");
			// The ranking heading and ordered list appear only when there is at least one ranking
			// fact, so no empty ol is ever written.
			if (!entry.payload().ranking().isEmpty()) {
				jteOutput.writeContent("\n  <h4>");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins." + pluginId + ".dev.top.title"));
				jteOutput.writeContent("</h4>\n  <ol class=\"dev-try-ranking\">\n    ");
				for (fr.zalritia.diggo.lib.web.DevTryJob.Fact fact : entry.payload().ranking()) {
					jteOutput.writeContent("\n    <li>");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(fact.label());
					jteOutput.writeContent(" <span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(fact.value());
					jteOutput.writeContent("</span></li>\n    ");
				}
				jteOutput.writeContent("\n  </ol>\n  ");
			}
			jteOutput.writeContent("\n  ");
			// Chip output is tied to the literal plugin id effnet; other plugins never show this
			// section, even if their payload has chips.
			if (pluginId.equals("effnet")) {
				jteOutput.writeContent("\n  <h4>");
				jteOutput.setContext("h4", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.dev.chips.title"));
				jteOutput.writeContent("</h4>\n  ");
				// For effnet, an empty chip list shows a hint paragraph instead of an empty
				// container.
				if (entry.payload().chips().isEmpty()) {
					jteOutput.writeContent("\n  <p class=\"settings-hub-hint\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.plugins.effnet.dev.chips.none"));
					jteOutput.writeContent("</p>\n  ");
				} else {
					jteOutput.writeContent("\n  <span class=\"genre-mir-chips\">\n    ");
					for (fr.zalritia.diggo.lib.genre.MirGenreChip chip : entry.payload().chips()) {
						jteOutput.writeContent("\n    <span class=\"genre-mir-chip genre-mir-chip--");
						jteOutput.setContext("span", "class");
						// The confidence's cssModifier becomes a class suffix after
						// genre-mir-chip--, written in class-attribute context.
						jteOutput.writeUserContent(chip.confidence().cssModifier());
						jteOutput.setContext("span", null);
						jteOutput.writeContent("\"");
						java.lang.String s = chip.tooltip();
						// The title tooltip attribute is written only when isAttributeRendered
						// accepts the string; otherwise the span gets no title.
						if (!gg.jte.runtime.TemplateUtils.isAttributeRendered(s)) {
						}
						else {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("span", "title");
							jteOutput.writeUserContent(s);
							jteOutput.setContext("span", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(chip.label());
						jteOutput.writeContent("</span>\n    ");
					}
					jteOutput.writeContent("\n  </span>\n  ");
				}
				jteOutput.writeContent("\n  ");
			}
			jteOutput.writeContent("\n  ");
			// Blocks are rendered last, in payload order, each through the block template.
			for (fr.zalritia.diggo.lib.web.DevTryJob.Block block : entry.payload().blocks()) {
				jteOutput.writeContent("\n  ");
				gg.jte.generated.precompiled.settings.Jte_dev_try_blockGenerated.render(jteOutput, jteHtmlInterceptor, block);
				jteOutput.writeContent("\n  ");
			}
			jteOutput.writeContent("\n</details>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * index is unboxed from the map, so a missing "index" key throws NullPointerException rather
	 * than passing a default.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (java.lang.String)params.get("pluginId"), (int)params.get("index"), (fr.zalritia.diggo.lib.web.DevTryJob.Entry)params.get("entry"));
	}
}
