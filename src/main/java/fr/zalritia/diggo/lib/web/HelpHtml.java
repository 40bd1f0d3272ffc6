package fr.zalritia.diggo.lib.web;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlTemplateOutput;

/** Renders a pre-built HTML string as JTE raw content (null renders as empty). */
public record HelpHtml(String html) implements HtmlContent {

    @Override
    public void writeTo(HtmlTemplateOutput output) {
        // The HTML is written as raw content, not escaped; a null renders as nothing.
        output.writeContent(html != null ? html : "");
    }
}
