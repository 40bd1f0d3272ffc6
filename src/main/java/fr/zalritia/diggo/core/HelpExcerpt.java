package fr.zalritia.diggo.core;

/**
 * A passage of the documentation retrieved as chat context.
 *
 * <p>The unit is a markdown section ({@link HelpDocsService.HelpSection}); the {@code anchor}
 * ties a citation back to the exact section in {@code /help}, and the titles carry the
 * section's place in the article.</p>
 *
 * @param slug         help page slug.
 * @param anchor       stable anchor of the section in the page ({@link HelpAnchors}).
 * @param articleTitle the page title (frontmatter).
 * @param sectionTitle the enclosing heading's text.
 * @param text         passage text to inject in the chat context.
 */
public record HelpExcerpt(String slug, String anchor, String articleTitle, String sectionTitle, String text) {
}
