package fr.zalritia.diggo.core;

/**
 * One matched article section, for the section-level search.
 *
 * @param slug         article slug
 * @param anchor       the section's anchor
 * @param articleTitle the parent article title
 * @param sectionTitle the section's title
 * @param snippetHtml  a short window around the best match in the section, terms wrapped in {@code <mark>}
 * @param score        relevance score (higher is better)
 */
public record HelpSectionHit(
        String slug,
        String anchor,
        String articleTitle,
        String sectionTitle,
        String snippetHtml,
        float score) {
}
