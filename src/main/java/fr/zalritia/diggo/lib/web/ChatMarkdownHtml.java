/*
 * Wraps assistant markdown already converted to HTML, so JTE writes it as raw content rather than
 * escaped text; a null html writes nothing.
 */
package fr.zalritia.diggo.lib.web;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlTemplateOutput;

/**
 * JTE {@link HtmlContent} rendered from assistant markdown.
 */
public record ChatMarkdownHtml(String html) implements HtmlContent {

	public static ChatMarkdownHtml ofMarkdown(String markdown) {
		return new ChatMarkdownHtml(ChatMarkdown.toHtml(markdown));
	}

	@Override
	public void writeTo(HtmlTemplateOutput output) {
		output.writeContent(html != null ? html : "");
	}
}
