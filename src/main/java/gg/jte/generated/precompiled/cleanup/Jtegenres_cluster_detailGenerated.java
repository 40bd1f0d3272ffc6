/*
 * Writes the HTML detail panel for one genre cluster to a jte HtmlTemplateOutput, drawing every
 * value from the GenreCluster and the creditsLocked flag. The outer div carries the cluster's
 * canonical id, suggested keeper and track totals as data attributes for client script. Next comes
 * one radio option per variant, with the suggested variant pre-checked, then a searchable text
 * input for picking another target genre. Last come the actions: a merge button, or a gated action
 * when credits are locked, and an htmx skip button. renderMap unpacks a parameter map and
 * delegates to render, so both entry points produce identical markup.
 */
package gg.jte.generated.precompiled.cleanup;

public final class Jtegenres_cluster_detailGenerated {
	/**
	 * Path of the template this class renders, relative to the template root, as exposed to the
	 * jte runtime.
	 */
	public static final String JTE_NAME = "cleanup/genres_cluster_detail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,6,6,6,6,6,6,7,7,7,7,7,7,7,7,7,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,10,10,10,10,10,10,10,10,10,12,12,12,14,14,15,15,17,17,17,17,18,18,18,18,18,18,18,18,18,19,19,19,19,19,19,19,19,19,20,20,20,20,20,20,20,20,20,23,23,23,24,24,24,26,26,28,28,28,28,29,29,29,29,29,29,29,29,29,30,30,30,30,30,30,30,30,30,31,31,31,31,31,31,31,31,31,33,33,33,34,34,34,36,36,37,37,40,40,40,42,42,42,42,44,44,44,44,44,44,44,44,44,53,53,54,54,55,55,56,56,58,58,58,58,59,59,59,59,60,60,60,62,62,64,64,64,64,67,67,67,70,0,0,3,4,0,0,0};
	/**
	 * Writes the panel in strict document order, so every attribute and text node is appended to
	 * jteOutput as it is reached; reordering write calls reorders the emitted HTML.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.core.GenreCluster cluster, boolean creditsLocked) {
		jteOutput.writeContent("\n<div class=\"detail-inner\"");
		// Each data attribute is written only if TemplateUtils.isAttributeRendered accepts its
		// value; otherwise the whole attribute, name included, is left out rather than written
		// empty.
		var __jte_html_attribute_0 = cluster.canonicalId();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-canonical-id=");
			jteOutput.writeContent("\"");
			// The context is switched to this element and attribute before writing the value, so
			// the output escapes it for that spot, then reset to null so later text is not treated
			// as attribute content.
			jteOutput.setContext("div", "data-canonical-id");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		var __jte_html_attribute_1 = cluster.suggestedCanonical().id();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" data-suggested-id=");
			jteOutput.writeContent("\"");
			jteOutput.setContext("div", "data-suggested-id");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		var __jte_html_attribute_2 = cluster.suggestedCanonical().name();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-suggested-name=");
			jteOutput.writeContent("\"");
			jteOutput.setContext("div", "data-suggested-name");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		var __jte_html_attribute_3 = cluster.totalTracks();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
			jteOutput.writeContent(" data-total-tracks=");
			jteOutput.writeContent("\"");
			jteOutput.setContext("div", "data-total-tracks");
			jteOutput.writeUserContent(__jte_html_attribute_3);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		// The suggested keeper's own track count sits beside the cluster total, letting client
		// script work out how many tracks a merge would move.
		var __jte_html_attribute_4 = cluster.suggestedCanonical().trackCount();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" data-suggested-tracks=");
			jteOutput.writeContent("\"");
			jteOutput.setContext("div", "data-suggested-tracks");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <div class=\"detail-section\">\n        <div class=\"detail-label\">");
		jteOutput.setContext("div", null);
		// Labels are looked up by message key through Messages.t and escaped as text content of
		// the surrounding div.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.choose_keep"));
		jteOutput.writeContent("</div>\n        <div class=\"artist-radio-group\">\n            ");
		// Each variant gets one radio option; with an empty variant list the group is empty and
		// only the custom-target input remains for choosing.
		for (var variant : cluster.variants()) {
			jteOutput.writeContent("\n            ");
			// A variant counts as suggested when its genre id equals the suggested canonical id;
			// only that branch adds the modifier class and the checked attribute.
			if (variant.genre().id().equals(cluster.suggestedCanonical().id())) {
				// All radios share the name keepId-<canonicalId>, so the browser treats them as
				// one group per cluster and several panels on a page do not interfere.
				jteOutput.writeContent("\n            <label class=\"artist-radio-option artist-radio-option--suggested\">\n                <input type=\"radio\" name=\"keepId-");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(cluster.canonicalId());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"\n                      ");
				var __jte_html_attribute_5 = variant.genre().id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" value=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_6 = variant.genre().name();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" data-name=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_7 = variant.trackCount();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
					jteOutput.writeContent(" data-track-count=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "data-track-count");
					jteOutput.writeUserContent(__jte_html_attribute_7);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// The checked attribute appears only here, so on first render the suggested
				// variant is the selected keeper; the same change handler runs in both branches.
				jteOutput.writeContent("\n                       onchange=\"genreDetailSelectionChanged(this)\"\n                       checked>\n                ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(variant.genre().name());
				jteOutput.writeContent("\n                <span class=\"radio-count\">");
				jteOutput.setContext("span", null);
				// The tracks_n message receives the variant's track count as its argument, so
				// wording such as plural forms is left to the message text.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.tracks_n", variant.trackCount()));
				jteOutput.writeContent("</span>\n            </label>\n            ");
			} else {
				// The same markup as the suggested branch, minus the modifier class and the
				// checked attribute, so both branches must be edited together to stay consistent.
				jteOutput.writeContent("\n            <label class=\"artist-radio-option\">\n                <input type=\"radio\" name=\"keepId-");
				jteOutput.setContext("input", "name");
				jteOutput.writeUserContent(cluster.canonicalId());
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"\n                      ");
				var __jte_html_attribute_8 = variant.genre().id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
					jteOutput.writeContent(" value=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_8);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_9 = variant.genre().name();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
					jteOutput.writeContent(" data-name=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "data-name");
					jteOutput.writeUserContent(__jte_html_attribute_9);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                      ");
				var __jte_html_attribute_10 = variant.trackCount();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
					jteOutput.writeContent(" data-track-count=");
					jteOutput.writeContent("\"");
					jteOutput.setContext("input", "data-track-count");
					jteOutput.writeUserContent(__jte_html_attribute_10);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                       onchange=\"genreDetailSelectionChanged(this)\">\n                ");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(variant.genre().name());
				jteOutput.writeContent("\n                <span class=\"radio-count\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.tracks_n", variant.trackCount()));
				jteOutput.writeContent("</span>\n            </label>\n            ");
			}
			jteOutput.writeContent("\n            ");
		}
		jteOutput.writeContent("\n        </div>\n        <div class=\"artist-custom-name\">\n            <label class=\"detail-label\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.or_other"));
		// The combo input draws suggestions from /metadata/genres and is flagged not to create new
		// entries; its id embeds the canonical id so script can find this cluster's input.
		jteOutput.writeContent("</label>\n            <div class=\"combo-wrap\" data-combo-source=\"/metadata/genres\" data-combo-no-create=\"true\">\n                <input type=\"text\" id=\"genre-target-");
		jteOutput.setContext("input", "id");
		jteOutput.writeUserContent(cluster.canonicalId());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\"\n                       class=\"combo-input artist-custom-input\"\n                      ");
		// The placeholder text is localized and, like the other attributes, left out if
		// isAttributeRendered rejects it.
		var __jte_html_attribute_11 = fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.search_target");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
			jteOutput.writeContent(" placeholder=");
			jteOutput.writeContent("\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_11);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// Typing in the combo input calls the same genreDetailSelectionChanged handler as the
		// radios, so script sees either way of choosing a target.
		jteOutput.writeContent("\n                       autocomplete=\"off\"\n                       oninput=\"genreDetailSelectionChanged(this)\">\n                <ul class=\"combo-list\" hidden></ul>\n            </div>\n        </div>\n    </div>\n\n    <div class=\"detail-actions\">\n        ");
		// When credits are locked, the merge control is delegated to the gated action template
		// with the merge label and the btn-confirm class instead of a working apply button.
		if (creditsLocked) {
			jteOutput.writeContent("\n        ");
			gg.jte.generated.precompiled.license.Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("action.merge"), "btn-confirm");
			jteOutput.writeContent("\n        ");
		} else {
			jteOutput.writeContent("\n        ");
			// The count shown is the tracks outside the suggested keeper; for example, a total of
			// 120 with 90 on the suggested genre yields 30.
			int mergeTrackCount = cluster.totalTracks() - cluster.suggestedCanonical().trackCount();
			jteOutput.writeContent("\n        <button class=\"btn-confirm detail-apply-btn\"\n                id=\"genre-apply-btn-");
			jteOutput.setContext("button", "id");
			jteOutput.writeUserContent(cluster.canonicalId());
			jteOutput.setContext("button", null);
			// The click handler receives the button and the cluster's canonical id, the same id
			// used in the button's own id.
			jteOutput.writeContent("\"\n                onclick=\"submitGenreClusterApply(this, \'");
			jteOutput.setContext("button", "onclick");
			jteOutput.writeUserContent(cluster.canonicalId());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\')\">\n            ");
			jteOutput.setContext("button", null);
			// The apply_merge message takes the computed track count and the suggested genre's
			// name, so the label reflects the default choice, not a later selection.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("cleanup.genres.apply_merge", mergeTrackCount, cluster.suggestedCanonical().name()));
			jteOutput.writeContent("\n        </button>\n        ");
		}
		// Skipping sends an htmx DELETE for this cluster and replaces the nearest ancestor with
		// class genre-cluster-row with the response, via outerHTML swap.
		jteOutput.writeContent("\n        <button class=\"btn-secondary\"\n                hx-delete=\"/cleanup/genres/clusters/");
		jteOutput.setContext("button", "hx-delete");
		jteOutput.writeUserContent(cluster.canonicalId());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"\n                hx-target=\"closest .genre-cluster-row\"\n                hx-swap=\"outerHTML\"\n                data-busy=\"false\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("action.skip"));
		jteOutput.writeContent("</button>\n    </div>\n</div>\n");
	}
	/**
	 * Reads cluster and creditsLocked from the map by key and casts them; a value of the wrong
	 * type fails with ClassCastException before any output is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.core.GenreCluster cluster = (fr.zalritia.diggo.core.GenreCluster)params.get("cluster");
		// Casting to the primitive boolean unboxes the value, so a missing or null creditsLocked
		// entry throws NullPointerException.
		boolean creditsLocked = (boolean)params.get("creditsLocked");
		render(jteOutput, jteHtmlInterceptor, cluster, creditsLocked);
	}
}
