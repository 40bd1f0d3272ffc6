/*
 * Renders the duplicate-merge page for one left/right pair of tracks inside the shared layout: a
 * header with a back link, status banners, action forms, an optional cue-strategy panel, the
 * side-by-side field table and a hidden apply form. Each form posts the session id as s and the
 * right track id as right, so every action names the same pair. The source parameter switches
 * between a single-track flow ("track") and the grouped cleanup flow. renderMap casts map entries
 * into the typed render, which writes fixed markup and escaped values strictly in order.
 */
package gg.jte.generated.precompiled.duplicates;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;
import fr.zalritia.diggo.lib.web.MergeTrackSideView;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.ProposalFieldView;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.generated.precompiled.license.Jte_gated_actionGenerated;
import gg.jte.generated.precompiled.tracks.Jte_merge_pair_tableGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class JtemergeGenerated {
	public static final String JTE_NAME = "duplicates/merge.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,24,24,24,29,29,29,29,29,29,29,29,29,30,30,30,30,30,30,30,30,30,31,31,31,31,31,31,31,31,31,33,33,34,34,34,34,34,34,34,35,35,36,36,36,37,37,38,38,39,39,39,40,40,43,43,44,44,44,45,45,46,46,47,47,47,48,48,52,52,52,52,52,52,52,52,52,53,53,53,53,53,53,53,53,53,54,54,54,54,54,54,54,54,54,55,55,55,58,58,59,59,60,60,61,61,61,61,61,61,61,61,61,61,61,61,62,62,63,63,63,64,64,66,66,66,66,66,66,66,66,66,67,67,67,67,67,67,67,67,67,68,68,68,70,70,72,72,72,72,72,72,72,72,72,73,73,73,73,73,73,73,73,73,74,74,74,74,74,74,74,74,74,74,74,74,79,79,81,81,81,82,82,82,82,82,82,82,82,83,83,83,83,83,83,83,83,84,84,84,86,86,88,89,92,92,92,92,92,92,92,92,92,93,93,93,93,93,93,93,93,93,96,96,96,97,0,0,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,0,0,0};
	/**
	 * Every value passed to writeUserContent is escaped for the context set just before it; each
	 * setContext naming an attribute is reset to the bare element with null afterwards, so later
	 * text is not escaped as attribute content. source, leftSide and rightSide must be non-null,
	 * because equals and track() are called on them without a check.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String sessionId, String sessionQuery, String source, int groupIndex, int groupCount, MergeTrackSideView leftSide, MergeTrackSideView rightSide, List<ProposalFieldView> fields, int rightIndex, int rightTotal, java.util.List<String> otherRights, String errorMessage, boolean hasCueConflict, boolean showCuePanel, String defaultCueStrategy, boolean mergedBanner, boolean mergeApplyLocked) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.merge_duplicates"), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<link rel=\"stylesheet\" href=\"/static/proposal-merge.css\">\n<script src=\"/static/merge-align.js?v=23\" defer></script>\n\n<div class=\"track-detail proposal-merge-page merge-align-page\" data-mode=\"duplicate\"\n     data-apply-url=\"/duplicates/merge/apply\"");
				// The session id goes through a local so the attribute is written only when jte
				// considers it renderable; a null id leaves data-session-id out instead of writing
				// it.
				String sessionIdAttr = sessionId;
				if (TemplateUtils.isAttributeRendered(sessionIdAttr)) {
					jteOutput.writeContent(" data-session-id=\"");
					jteOutput.setContext("div", "data-session-id");
					jteOutput.writeUserContent(sessionIdAttr);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n    ");
				// For a boolean the attribute is rendered only when the value is true, so
				// data-merge-locked appears on locked pages and is absent otherwise.
				boolean mergeLockedAttr = mergeApplyLocked;
				if (TemplateUtils.isAttributeRendered(mergeLockedAttr)) {
					jteOutput.writeContent(" data-merge-locked=\"");
					jteOutput.setContext("div", "data-merge-locked");
					jteOutput.writeUserContent(mergeLockedAttr);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n    ");
				// The artwork flag is decided from the left track alone and is always the literal
				// string "true" or "false", so this attribute is always present.
				String artworkEmbeddableAttr = ArtworkLoader.canAssignArtwork(leftSide.track()) ? "true" : "false";
				if (TemplateUtils.isAttributeRendered(artworkEmbeddableAttr)) {
					jteOutput.writeContent(" data-artwork-embeddable=\"");
					jteOutput.setContext("div", "data-artwork-embeddable");
					jteOutput.writeUserContent(artworkEmbeddableAttr);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    <div class=\"detail-header\">\n        ");
				// With source "track" the back link returns to the left track's legacy page, e.g.
				// id abc gives /tracks/abc/legacy, with the id escaped as href content; any other
				// source returns to /cleanup.
				if (source.equals("track")) {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/tracks/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(leftSide.track().id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("/legacy\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("tracks.back"));
					jteOutput.writeContent("</a>\n        ");
				} else {
					jteOutput.writeContent("\n        <a class=\"cleanup-back\" href=\"/cleanup\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("cleanup.back"));
					jteOutput.writeContent("</a>\n        ");
				}
				jteOutput.writeContent("\n        ");
				// Group progress appears only in the cleanup flow; with groupIndex 2 and
				// groupCount 5 both numbers are passed as arguments to the group_progress message
				// key.
				if (!source.equals("track")) {
					jteOutput.writeContent("\n        <span class=\"proposal-pending-hint\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("duplicates.group_progress", groupIndex, groupCount));
					jteOutput.writeContent("</span>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n\n    ");
				// The success banner depends only on mergedBanner and can appear together with the
				// error banner below it.
				if (mergedBanner) {
					jteOutput.writeContent("\n    <div class=\"success-banner\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("duplicates.applied"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// Both null and empty error messages suppress the banner; a non-empty message is
				// written escaped as text, not as markup.
				if (errorMessage != null && !errorMessage.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"error-banner\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(errorMessage);
					jteOutput.writeContent("</div>\n    ");
				}
				// The swap form is present in both flows; like every form after it, it carries s
				// and right as hidden inputs built in the same way.
				jteOutput.writeContent("\n\n    <div class=\"proposal-merge-actions\">\n        <form method=\"post\" action=\"/duplicates/merge/swap\" class=\"merge-inline-form\">\n            <input type=\"hidden\" name=\"s\"");
				String swapSessionId = sessionId;
				if (TemplateUtils.isAttributeRendered(swapSessionId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(swapSessionId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <input type=\"hidden\" name=\"right\"");
				String swapRightId = rightSide.track().id();
				if (TemplateUtils.isAttributeRendered(swapRightId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(swapRightId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-cancel\"");
				String swapTitle = Messages.t("duplicates.swap_title");
				if (TemplateUtils.isAttributeRendered(swapTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(swapTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <i class=\"fa-solid fa-right-left\"></i> ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("action.swap"));
				jteOutput.writeContent("\n            </button>\n        </form>\n        ");
				// When apply is locked, the shared gated-action partial replaces the merge button,
				// so no element with id btn-merge-save exists on the page; code that looks up that
				// id has to allow for its absence.
				if (mergeApplyLocked) {
					jteOutput.writeContent("\n        ");
					Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("action.merge"), "btn-save");
					jteOutput.writeContent("\n        ");
				} else {
					// In the unlocked case the merge button is type button rather than submit and
					// sits outside any form, so pressing it submits nothing on its own.
					jteOutput.writeContent("\n        <button type=\"button\" id=\"btn-merge-save\" class=\"btn-save\"");
					String keepLeftTitle = Messages.t("duplicates.keep_left_title");
					if (TemplateUtils.isAttributeRendered(keepLeftTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(keepLeftTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("action.merge"));
					jteOutput.writeContent("</button>\n        ");
				}
				// The discard button likewise has no form or action here, only an id, and is
				// rendered regardless of the lock.
				jteOutput.writeContent("\n        <button type=\"button\" id=\"btn-merge-discard\" class=\"btn-cancel\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("duplicates.discard_edits"));
				jteOutput.writeContent("</button>\n        ");
				// The skip form exists only in the cleanup flow; with source "track" it is
				// omitted, matching the missing progress hint.
				if (!source.equals("track")) {
					jteOutput.writeContent("\n        <form method=\"post\" action=\"/duplicates/merge/skip\" class=\"merge-inline-form\">\n            <input type=\"hidden\" name=\"s\"");
					String skipSessionId = sessionId;
					if (TemplateUtils.isAttributeRendered(skipSessionId)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(skipSessionId);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n            <input type=\"hidden\" name=\"right\"");
					String skipRightId = rightSide.track().id();
					if (TemplateUtils.isAttributeRendered(skipRightId)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(skipRightId);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-cancel\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("duplicates.skip_pair"));
					jteOutput.writeContent("</button>\n        </form>\n        ");
				}
				// The dismiss form renders in both flows; its button shows the not-duplicates
				// label and uses the never-again text as its tooltip.
				jteOutput.writeContent("\n        <form method=\"post\" action=\"/duplicates/merge/dismiss\" class=\"merge-inline-form\">\n            <input type=\"hidden\" name=\"s\"");
				String dismissSessionId = sessionId;
				if (TemplateUtils.isAttributeRendered(dismissSessionId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(dismissSessionId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <input type=\"hidden\" name=\"right\"");
				String dismissRightId = rightSide.track().id();
				if (TemplateUtils.isAttributeRendered(dismissRightId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(dismissRightId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-not-duplicates\"");
				String neverAgainTitle = Messages.t("duplicates.never_again");
				if (TemplateUtils.isAttributeRendered(neverAgainTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(neverAgainTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("duplicates.not_duplicates"));
				jteOutput.writeContent("</button>\n        </form>\n        <span id=\"merge-pending-hint\" class=\"proposal-pending-hint\"></span>\n    </div>\n\n    ");
				// Whether the cue panel appears depends on showCuePanel alone; hasCueConflict only
				// picks which heading message is shown inside it.
				if (showCuePanel) {
					jteOutput.writeContent("\n    <div class=\"duplicate-cue-panel\" id=\"duplicate-cue-panel\">\n        <p class=\"detail-section-title\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t(hasCueConflict ? "duplicates.cue_conflict" : "duplicates.cue_choice"));
					jteOutput.writeContent("</p>\n        <label><input type=\"radio\" name=\"cueStrategy\" value=\"KEEP_KEPT\"");
					// Calling equals on the literal means a null defaultCueStrategy just yields
					// false: null or any unknown value leaves every radio unchecked, while
					// "KEEP_REMOVED" checks only the second one.
					if ("KEEP_KEPT".equals(defaultCueStrategy)) {
						jteOutput.writeContent(" checked");
					}
					jteOutput.writeContent("> ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(Messages.t("duplicates.keep_left_cues"));
					jteOutput.writeContent("</label>\n        <label><input type=\"radio\" name=\"cueStrategy\" value=\"KEEP_REMOVED\"");
					if ("KEEP_REMOVED".equals(defaultCueStrategy)) {
						jteOutput.writeContent(" checked");
					}
					jteOutput.writeContent("> ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(Messages.t("duplicates.keep_right_cues"));
					// MERGE_ALL has no checked branch, so defaultCueStrategy can never preselect
					// it.
					jteOutput.writeContent("</label>\n        <label><input type=\"radio\" name=\"cueStrategy\" value=\"MERGE_ALL\"> ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(Messages.t("duplicates.merge_all_cues"));
					jteOutput.writeContent("</label>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The field table receives the two side views, the field rows, the right-side
				// position and total, the other right ids and sessionQuery; this page never writes
				// sessionQuery itself.
				Jte_merge_pair_tableGenerated.render(jteOutput, jteHtmlInterceptor, leftSide, rightSide, fields, rightIndex, rightTotal, otherRights, sessionQuery);
				// The apply form is hidden and has no submit button; it posts to the same URL as
				// data-apply-url on the page root and carries the same s and right values as the
				// visible forms.
				jteOutput.writeContent("\n\n    <form id=\"duplicate-merge-apply-form\" method=\"post\" action=\"/duplicates/merge/apply\" class=\"hidden\">\n        <input type=\"hidden\" name=\"s\"");
				String applySessionId = sessionId;
				if (TemplateUtils.isAttributeRendered(applySessionId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(applySessionId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n        <input type=\"hidden\" name=\"right\"");
				String applyRightId = rightSide.track().id();
				if (TemplateUtils.isAttributeRendered(applyRightId)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(applyRightId);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    </form>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	
	/**
	 * Map values are cast unchecked; the int and boolean parameters are unboxed, so a missing or
	 * null entry for any of them throws NullPointerException before anything is written, while a
	 * missing String, view or list entry is passed on as null.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("sessionId"), (String)params.get("sessionQuery"), (String)params.get("source"), (Integer)params.get("groupIndex"), (Integer)params.get("groupCount"), (MergeTrackSideView)params.get("leftSide"), (MergeTrackSideView)params.get("rightSide"), (List<ProposalFieldView>)params.get("fields"), (Integer)params.get("rightIndex"), (Integer)params.get("rightTotal"), (java.util.List<String>)params.get("otherRights"), (String)params.get("errorMessage"), (Boolean)params.get("hasCueConflict"), (Boolean)params.get("showCuePanel"), (String)params.get("defaultCueStrategy"), (Boolean)params.get("mergedBanner"), (Boolean)params.get("mergeApplyLocked"));
	}
}
