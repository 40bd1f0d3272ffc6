package fr.zalritia.diggo.core;

/**
 * A match of a help search.
 *
 * @param slug        page identifier (matches {@link HelpDocsService.HelpDocument#slug()}).
 * @param title       document title.
 * @param snippetHtml short HTML fragment around the match.
 * @param score       relevance score of the match.
 */
public record HelpSearchHit(String slug, String title, String snippetHtml, float score) {
}
