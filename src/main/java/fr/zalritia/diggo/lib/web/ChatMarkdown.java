package fr.zalritia.diggo.lib.web;

import java.util.List;
import java.util.function.Function;

import org.commonmark.Extension;
import org.commonmark.ext.gfm.tables.TablesExtension;
import org.commonmark.node.AbstractVisitor;
import org.commonmark.node.Link;
import org.commonmark.node.Node;
import org.commonmark.node.Text;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Renders assistant chat replies as safe HTML for the chat UI.
 * Diggo deep links ({@code /path}, {@code http://localhost/path}, {@code tauri://path}) keep a path-based
 * {@code href} (converted to a relative URL) but have link text replaced with a short page name.
 */
public final class ChatMarkdown {
	/**
	 * The parser and renderer share one extension list so that parsed table nodes can also be
	 * rendered.
	 */
	private static final List<Extension> EXTENSIONS = List.of(TablesExtension.create());
	private static final Parser PARSER = Parser.builder().extensions(EXTENSIONS).build();
	/**
	 * Raw HTML in replies is escaped and unsafe URL schemes are sanitized, because the output is
	 * written unescaped into the page.
	 */
	private static final HtmlRenderer RENDERER = HtmlRenderer.builder()
			.extensions(EXTENSIONS)
			.escapeHtml(true)
			.sanitizeUrls(true)
			.build();

	private ChatMarkdown() {
	}

	public static String toHtml(String markdown) {
		return toHtml(markdown, key -> Messages.t(key));
	}

	public static String toHtml(String markdown, Function<String, String> messages) {
		if (markdown == null || markdown.isBlank()) {
			return "";
		}
		Node document = PARSER.parse(markdown);
		// The tree is rewritten before rendering, so the renderer only ever sees the relative href
		// and the replacement text.
		document.accept(new DiggoDeepLinkVisitor(messages));
		return RENDERER.render(document).trim();
	}

	private static final class DiggoDeepLinkVisitor extends AbstractVisitor {
		private final Function<String, String> messages;

		DiggoDeepLinkVisitor(Function<String, String> messages) {
			this.messages = messages;
		}

		@Override
		public void visit(Link link) {
			String dest = link.getDestination();
			if (ChatDeepLinkLabels.isDiggoHref(dest)) {
				String relative = ChatDeepLinkLabels.toRelativeHref(dest);
				link.setDestination(relative);
				String label = ChatDeepLinkLabels.labelForHref(relative, messages);
				// All original link text is removed. If no label can be derived, the link is left
				// with no text.
				while (link.getFirstChild() != null) {
					link.getFirstChild().unlink();
				}
				if (label != null && !label.isBlank()) {
					link.appendChild(new Text(label));
				}
			}
			// After the rewrite only the new Text child, or nothing, is visited.
			visitChildren(link);
		}
	}
}
