package fr.zalritia.diggo.lib.web;

import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlTemplateOutput;

/**
 * Inline JSON island for the proposal modal, written as raw HTML content by JTE.
 */
public record ProposalMergeScriptPayload(String json) implements HtmlContent {

  @Override
  public void writeTo(HtmlTemplateOutput output) {
    // A null json still writes a valid empty island, so the script never parses an empty string.
    // Content is written raw, which relies on the "</" escaping done by ProposalMergeJson.
    output.writeContent(json != null ? json : "{\"proposals\":[]}");
  }
}
