/*
 * Renders the proposals grid template straight into a string and checks its source list markup.
 * Each source's icon value decides its markup: a static path becomes an img tag, while class names
 * become an i element. The grid's list of hidden sources shows up as a data-hidden attribute, and
 * the refresh action is always present.
 */
package gg.jte.generated.precompiled.tracks;

import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.lib.web.ProposalGrid;
import fr.zalritia.diggo.lib.web.ProposalSourceStatView;

import gg.jte.html.OwaspHtmlTemplateOutput;
import gg.jte.output.StringOutput;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class Jte_proposals_gridGeneratedTest {

    @Test
    void sourcesShowImageIconsAndTheirHiddenState() {
        StringOutput out = new StringOutput();
        // The leading nulls are arguments the asserted markup does not use; the grid marks
        // "discogs" hidden, and the two sources cover both icon forms.
        Jte_proposals_gridGenerated.render(new OwaspHtmlTemplateOutput(out), null, null, null,
                new ProposalGrid(List.of(), null, List.of("discogs")),
                List.of(new ProposalSourceStatView("discogs", "Discogs", "/static/icons/catalogs/discogs.png", 2),
                        new ProposalSourceStatView("deezer", "Deezer", "fa-brands fa-deezer", 1)),
                Map.of());
        String html = out.toString();
        assertTrue(html.contains("<img src=\"/static/icons/catalogs/discogs.png\""), html);
        // The match leaves the class attribute open, so extra classes may follow.
        assertTrue(html.contains("<i class=\"fa-brands fa-deezer"), html);
        assertTrue(html.contains("data-hidden=\"discogs\""), html);
        // The hidden source still gets its own list item and toggle button, rendered with
        // aria-pressed="false".
        assertTrue(html.contains("<li data-source=\"discogs\"><button type=\"button\" class=\"proposals-source\" data-source-toggle aria-pressed=\"false\">"), html);
        assertTrue(html.contains("data-action=\"proposals-refresh\""), html);
    }
}
