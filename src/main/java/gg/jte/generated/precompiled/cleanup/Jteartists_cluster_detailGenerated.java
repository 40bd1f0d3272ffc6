/*
 * Renders the expandable detail panel for one cluster of similar artist names. The user picks
 * which variant to keep, or types a custom name, then applies or skips. The suggested canonical
 * artist's id is the key for the whole panel: the data attributes, the radio group name, the
 * custom input id, the apply button id and its onclick argument, and the skip request path. The
 * same variants list is walked twice, once for the radio choices and once for sample tracks looked
 * up by variant id. The apply area depends on artistApplyLocked, while the skip button is always
 * written. User-facing text comes from Messages.t keys, some with counts and names as arguments.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.core.ArtistCleanupSnapshot;
import fr.zalritia.diggo.core.ArtistCluster;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.license.Jte_gated_actionGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class Jteartists_cluster_detailGenerated {
	public static final String JTE_NAME = "cleanup/artists_cluster_detail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,14,14,14,16,16,17,17,19,19,19,19,20,20,20,20,20,20,20,20,20,21,21,21,21,21,21,21,21,21,24,24,24,25,25,25,27,27,29,29,29,29,30,30,30,30,30,30,30,30,30,31,31,31,31,31,31,31,31,31,33,33,33,34,34,34,36,36,37,37,40,40,40,40,40,40,40,41,41,41,41,42,42,42,42,42,42,42,42,42,48,48,48,49,49,50,50,51,51,53,53,53,54,54,55,55,57,57,58,58,58,58,60,60,60,61,61,63,63,64,64,68,68,69,69,70,70,72,72,72,72,73,73,73,73,74,74,74,76,76,78,78,78,78,81,81,81,84,0,0,6,7,8,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, ArtistCluster cluster, Map<String, List<ArtistCleanupSnapshot.SampleTrack>> samplesByVariantId, boolean artistApplyLocked) {
		jteOutput.writeContent("\n<div class=\"detail-inner\"");
		// The canonical id is written as both data-canonical-id and data-suggested-id, with the
		// same value at render time.
		var __jte_html_attribute_0 = cluster.suggestedCanonical().id();
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-canonical-id=\"");
			jteOutput.setContext("div", "data-canonical-id");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		var __jte_html_attribute_1 = cluster.suggestedCanonical().id();
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" data-suggested-id=\"");
			jteOutput.setContext("div", "data-suggested-id");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		// The cluster's total track count is exposed as a data attribute next to the ids, and the
		// apply button label below reuses that total.
		var __jte_html_attribute_2 = cluster.totalTracks();
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-total-tracks=\"");
			jteOutput.setContext("div", "data-total-tracks");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"detail-section\">\n        <div class=\"detail-label\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("cleanup.artists.choose_canonical"));
		jteOutput.writeContent("</div>\n        <div class=\"artist-radio-group\">\n            ");
		for (ArtistCluster.Variant variant : cluster.variants()) {
			jteOutput.writeContent("\n            ");
			// Only the variant whose id equals the suggested id gets the suggested styling and the
			// checked attribute, so exactly one radio starts selected when ids are unique. The
			// equals call is made on the variant's id, so a null variant id throws here.
			if (variant.artist().id().equals(cluster.suggestedCanonical().id())) {
				// Every radio in the cluster shares the name keepId-<suggested id>. This makes
				// them one exclusive group and keeps them apart from other clusters' panels on the
				// same page.
				jteOutput.writeContent("\n            <label class=\"artist-radio-option artist-radio-option--suggested\">\n                <input type=\"radio\" name=\"keepId-");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(cluster.suggestedCanonical().id());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"\n                      ");
				var __jte_html_attribute_3 = variant.artist().id();
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_4 = variant.artist().name();
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-name=\"");
					jteOutput.setContext("input", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                       onchange=\"artistDetailSelectionChanged(this)\"\n                       checked>\n                ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(variant.artist().name());
				jteOutput.writeContent("\n                <span class=\"radio-count\">");
				jteOutput.setContext("span", null);
				// The suggested variant uses the tracks_suggested message, and the others use
				// tracks_n, each with the variant's track count as the argument.
				jteOutput.writeUserContent(Messages.t("cleanup.artists.tracks_suggested", variant.trackCount()));
				jteOutput.writeContent("</span>\n            </label>\n            ");
			} else {
				jteOutput.writeContent("\n            <label class=\"artist-radio-option\">\n                <input type=\"radio\" name=\"keepId-");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(cluster.suggestedCanonical().id());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"\n                      ");
				var __jte_html_attribute_5 = variant.artist().id();
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_6 = variant.artist().name();
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" data-name=\"");
					jteOutput.setContext("input", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// Both radio branches call artistDetailSelectionChanged on change, and the custom
				// text input calls it on input.
				jteOutput.writeContent("\n                       onchange=\"artistDetailSelectionChanged(this)\">\n                ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(variant.artist().name());
				jteOutput.writeContent("\n                <span class=\"radio-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("cleanup.artists.tracks_n", variant.trackCount()));
				jteOutput.writeContent("</span>\n            </label>\n            ");
			}
			jteOutput.writeContent("\n            ");
		}
		// The label's for attribute and the text input's id are both custom-<suggested id>, which
		// ties the label to this panel's input.
		jteOutput.writeContent("\n        </div>\n        <div class=\"artist-custom-name\">\n            <label class=\"detail-label\" for=\"custom-");
		jteOutput.setContext("label", "for");
		jteOutput.writeUserContent(cluster.suggestedCanonical().id());
		jteOutput.setContext("label", null);
		jteOutput.writeContent("\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("cleanup.artists.or_custom"));
		jteOutput.writeContent("</label>\n            <input type=\"text\" id=\"custom-");
		jteOutput.setContext("input", "id");
		jteOutput.writeUserContent(cluster.suggestedCanonical().id());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"\n                   class=\"artist-custom-input\"");
		var __jte_html_attribute_7 = Messages.t("cleanup.artists.custom_ph");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_7);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n                   oninput=\"artistDetailSelectionChanged(this)\">\n        </div>\n    </div>\n\n    <div class=\"detail-section\">\n        <div class=\"detail-label\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(Messages.t("cleanup.artists.sample_tracks"));
		jteOutput.writeContent("</div>\n        ");
		for (ArtistCluster.Variant variant : cluster.variants()) {
			jteOutput.writeContent("\n        ");
			// Samples are looked up by the variant's artist id. A variant with no entry, or an
			// empty list, gets no sample block at all, not even its name.
			var samples = samplesByVariantId.get(variant.artist().id());
			jteOutput.writeContent("\n        ");
			if (samples != null && !samples.isEmpty()) {
				jteOutput.writeContent("\n        <div class=\"sample-variant\">\n            <strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(variant.artist().name());
				jteOutput.writeContent("</strong> —\n            ");
				// A slash separator is written before every sample except the first, so three
				// samples A, B, C render as "A / B / C".
				for (int i = 0; i < samples.size(); i++) {
					jteOutput.writeContent("\n            ");
					if (i > 0) {
						jteOutput.writeContent("\n            /\n            ");
					}
					jteOutput.writeContent("\n            <a href=\"/tracks/");
					jteOutput.setContext("a", "href");
					// Each sample links to /tracks/<track id>?from=cleanup, with the id written in
					// the href context.
					jteOutput.writeUserContent(samples.get(i).id());
					jteOutput.setContext("a", null);
					jteOutput.writeContent("?from=cleanup\"\n               class=\"sample-track-link\"\n               hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(samples.get(i).title());
					jteOutput.writeContent("</a>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </div>\n\n    <div class=\"detail-actions\">\n        ");
		// When locked, the license gated action is rendered with the apply label and the
		// btn-confirm class instead of the real apply button.
		if (artistApplyLocked) {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("action.apply"), "btn-confirm");
			jteOutput.writeContent("\n        ");
		} else {
			jteOutput.writeContent("\n        <button class=\"btn-confirm detail-apply-btn\"\n                id=\"apply-btn-");
			jteOutput.setContext("button", "id");
			jteOutput.writeUserContent(cluster.suggestedCanonical().id());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"\n                onclick=\"submitDetailApply(this, '");
			// The id sits inside a single-quoted JavaScript string argument, and the onclick
			// context tells the output where the value is being written.
			jteOutput.setContext("button", "onclick");
			jteOutput.writeUserContent(cluster.suggestedCanonical().id());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("')\">\n            ");
			jteOutput.setContext("button", null);
			// The button text always uses the suggested canonical name and the cluster total,
			// whichever radio is selected when the page is rendered.
			jteOutput.writeUserContent(Messages.t("cleanup.artists.apply_rename", cluster.totalTracks(), cluster.suggestedCanonical().name()));
			jteOutput.writeContent("\n        </button>\n        ");
		}
		// The skip button sends a DELETE to /cleanup/artists/<suggested id> and replaces the
		// closest .artist-cluster-row with the response. It is written whether or not apply is
		// locked.
		jteOutput.writeContent("\n        <button class=\"btn-secondary\"\n                hx-delete=\"/cleanup/artists/");
		jteOutput.setContext("button", "hx-delete");
		jteOutput.writeUserContent(cluster.suggestedCanonical().id());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"\n                hx-target=\"closest .artist-cluster-row\"\n                hx-swap=\"outerHTML\"\n                data-busy=\"false\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("action.skip"));
		jteOutput.writeContent("</button>\n    </div>\n</div>\n");
	}
	/**
	 * samplesByVariantId is cast to a raw Map, so its element types are not checked here. The
	 * boolean cast unboxes the parameter, so a missing artistApplyLocked key throws a
	 * NullPointerException before render runs.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		ArtistCluster cluster = (ArtistCluster)params.get("cluster");
		Map samplesByVariantId = (Map)params.get("samplesByVariantId");
		boolean artistApplyLocked = (boolean)params.get("artistApplyLocked");
		render(jteOutput, jteHtmlInterceptor, cluster, samplesByVariantId, artistApplyLocked);
	}
}
