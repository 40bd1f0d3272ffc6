package fr.zalritia.diggo.lib.web;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlTemplateOutput;

/**
 * Trusted HTML written to the template output without escaping.
 */
public record TrustedHtmlFragment(String html) implements HtmlContent {
    @Override
    public void writeTo(HtmlTemplateOutput output) {
        // A null fragment writes nothing instead of failing the render.
        output.writeContent(html != null ? html : "");
    }
}
