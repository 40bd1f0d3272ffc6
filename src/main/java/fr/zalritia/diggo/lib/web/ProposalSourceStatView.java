package fr.zalritia.diggo.lib.web;

/**
 * Per-source result count of a proposal resolve (one line of the summary: "3 YouTube").
 *
 * @param id          the source's id
 * @param label       display name ("YouTube")
 * @param iconClass   icon class of the source's logo
 * @param resultCount number of proposals this source contributed
 */
public record ProposalSourceStatView(String id, String label, String iconClass, int resultCount) {
}
