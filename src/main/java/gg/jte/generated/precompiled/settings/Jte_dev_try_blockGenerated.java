/*
 * Renders one DevTryJob.Block as a collapsible details element, with the block title as its
 * summary and the block text inside a pre so that line breaks in the text are kept.
 */
package gg.jte.generated.precompiled.settings;

public final class Jte_dev_try_blockGenerated {
	public static final String JTE_NAME = "settings/_dev_try_block.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,4,6,6,6,7,7,7,9,9,11,11,11,12,12,12,14,14,15,0,0,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.DevTryJob.Block block) {
		jteOutput.writeContent("\n");
		// The two branches differ only in the open attribute: when block.open() is true the
		// details element starts expanded, otherwise it starts collapsed.
		if ((block.open())) {
			jteOutput.writeContent("\n<details class=\"dev-try-block\" open>\n  <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(block.title());
			jteOutput.writeContent("</summary>\n  <pre class=\"dev-mcp-snippet\">");
			jteOutput.setContext("pre", null);
			jteOutput.writeUserContent(block.text());
			jteOutput.writeContent("</pre>\n</details>\n");
		} else {
			jteOutput.writeContent("\n<details class=\"dev-try-block\">\n  <summary>");
			jteOutput.setContext("summary", null);
			jteOutput.writeUserContent(block.title());
			jteOutput.writeContent("</summary>\n  <pre class=\"dev-mcp-snippet\">");
			jteOutput.setContext("pre", null);
			jteOutput.writeUserContent(block.text());
			jteOutput.writeContent("</pre>\n</details>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Reads the block from the "block" key, so an absent key passes null to render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.DevTryJob.Block)params.get("block"));
	}
}
