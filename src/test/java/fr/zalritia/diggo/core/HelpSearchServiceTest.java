/*
 * Runs full-text search over the bundled help pages at article and section level, and checks that
 * the navigation pages and the release notes for the running build's minor version ship with them.
 */
package fr.zalritia.diggo.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class HelpSearchServiceTest {

    private final HelpDocsService docs = new HelpDocsService();

    @Test
    void aWordOfTheRenamePageFindsTheArticleAndItsSection() {
        HelpSearchService search = new HelpSearchService(docs);

        // The third argument caps the number of hits; only the top hit is checked.
        List<HelpSearchHit> hits = search.search("en", "collisions", 5);
        assertEquals("rename", hits.getFirst().slug());

        HelpSectionHit section = search.searchSections("en", "collisions", 5).getFirst();
        assertEquals("rename", section.slug());
        assertEquals("review-the-plan", section.anchor());
        // French has no pages of its own and reads the English ones.
        assertEquals("rename", search.search("fr", "collisions", 5).getFirst().slug());
    }

    @Test
    void everyNavPageAndTheRunningVersionsNotesAreBundled() {
        assertEquals(HelpDocsService.FIXED_NAV_SLUGS,
                docs.listPages("en").stream().map(HelpPage::slug).toList());
        // orElseThrow fails the test when the build version has no minor part to derive a release
        // slug from.
        String minor = WhatsNewService.minorOf(BuildInfo.getInstance().getVersion()).orElseThrow();
        assertTrue(docs.listReleasePages("en").stream()
                .anyMatch(p -> p.slug().equals(HelpDocsService.releaseSlug(minor))));
    }
}
