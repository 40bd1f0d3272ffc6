package fr.zalritia.diggo.core;

/**
 * A documentation page ready to render in {@code /help}.
 *
 * @param slug                       page identifier matching the {@code help/<lang>/<slug>.md}
 *                                   resource name (e.g. {@code "setup"}).
 * @param title                      value of the {@code title:} frontmatter field.
 * @param html                       CommonMark-rendered body, with raw HTML escaped.
 * @param lang                       locale this page's content was actually loaded from —
 *                                   {@code "fr"}, {@code "en"}, or {@code "en"} as a fallback
 *                                   when the requested locale lacks a translation.
 * @param fellBackFromMissingLocale  {@code true} when the requested locale lacks a translation
 *                                   and the English content is being shown instead.
 */
public record HelpPage(String slug, String title, String html, String lang, boolean fellBackFromMissingLocale) {
}
