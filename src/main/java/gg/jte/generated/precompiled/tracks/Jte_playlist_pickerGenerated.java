/*
 * Renders the playlist picker as an HTML fragment. It contains a filter box, an optional create
 * row, a "recent" list built from recentRefs, and a tree of all playlists; each root of the tree
 * is drawn by Jte_picker_nodeGenerated. Two flags decide how every item behaves. With bulk, items
 * are plain buttons carrying data-bulk-* attributes. With pinOnly, items are buttons carrying
 * data-pin-* attributes that call client-side functions. Otherwise, items are htmx buttons that
 * post to the track's playlist URL and replace #track-playlists. renderMap unpacks a parameter map
 * into the same arguments and calls render.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_playlist_pickerGenerated {
	public static final String JTE_NAME = "tracks/_playlist_picker.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,14,14,14,14,14,14,14,14,14,16,16,19,19,22,22,22,22,22,22,24,24,26,26,26,26,32,32,32,32,32,32,34,34,36,36,37,37,38,38,38,40,40,41,41,42,42,42,42,42,42,42,42,42,44,44,44,44,44,44,44,44,44,45,45,45,45,45,45,45,45,45,45,45,45,47,47,48,48,48,48,48,48,48,48,48,49,49,49,51,51,52,52,52,52,52,52,52,52,52,53,53,55,55,55,55,55,55,55,55,55,56,56,56,56,56,56,56,56,56,57,57,57,57,57,57,57,57,57,58,58,58,59,59,61,61,61,61,61,61,61,61,64,64,64,65,65,67,67,68,68,70,70,71,71,71,73,73,74,74,75,75,78,0,0,6,7,8,9,10,11,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String trackId, java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef> recentRefs, java.util.List<fr.zalritia.diggo.lib.model.PlaylistTreeNode> roots, java.util.Set<String> assignedIds, boolean pinOnly, boolean bulk) {
		jteOutput.writeContent("\n<div class=\"playlist-picker\" id=\"playlist-picker\">\n    <input type=\"text\" class=\"picker-filter-input\"");
		// The placeholder attribute is written only when isAttributeRendered accepts the message.
		// Otherwise the input gets no placeholder at all. Each setContext call before
		// writeUserContent records the enclosing tag and attribute for that value, and the call
		// after it resets the attribute to null.
		var __jte_html_attribute_0 = fr.zalritia.diggo.lib.web.Messages.t("tracks.filter_ellipsis");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n           oninput=\"filterPlaylistPicker(this)\" autocomplete=\"off\">\n    ");
		// The create row is left out in bulk mode and starts hidden. Its hidden input
		// picker-create-name is the value that either create button sends.
		if (!bulk) {
			jteOutput.writeContent("\n    <div class=\"picker-create-row\" id=\"picker-create-row\" style=\"display:none\">\n        <input type=\"hidden\" id=\"picker-create-name\" name=\"name\">\n        ");
			// In pinOnly mode, the create button passes the hidden input's value to
			// stripCreateAndPin in the browser instead of issuing a request.
			if (pinOnly) {
				jteOutput.writeContent("\n        <button class=\"picker-create-btn\"\n                onclick=\"stripCreateAndPin(document.getElementById('picker-create-name').value)\">\n            ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.create_prefix"));
				jteOutput.writeContent("<span id=\"picker-create-label\"></span>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.create_suffix"));
				jteOutput.writeContent("\n        </button>\n        ");
			}
			else {
				// trackId is written inside the hx-post URL, so the context is switched to that
				// attribute and then back. hx-include adds the hidden input as form field "name"
				// to the post.
				jteOutput.writeContent("\n        <button class=\"picker-create-btn\"\n                hx-post=\"/tracks/");
				jteOutput.setContext("button", "hx-post");
				jteOutput.writeUserContent(trackId);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/playlists/create\"\n                hx-target=\"#track-playlists\"\n                hx-select=\"#track-playlists\"\n                hx-swap=\"outerHTML\"\n                hx-include=\"#picker-create-name\"\n                hx-on:htmx:afterSwap=\"closePicker()\">\n            ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.create_prefix"));
				jteOutput.writeContent("<span id=\"picker-create-label\"></span>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.create_suffix"));
				jteOutput.writeContent("\n        </button>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    ");
		}
		jteOutput.writeContent("\n    ");
		// The whole recent section, including its label, is skipped when recentRefs is empty. A
		// null recentRefs would throw NullPointerException here.
		if (!recentRefs.isEmpty()) {
			jteOutput.writeContent("\n        <div class=\"picker-section-label\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.recent"));
			jteOutput.writeContent("</div>\n        <ul class=\"picker-list\">\n            ");
			// Each ref takes exactly one branch, checked in order: bulk, then assigned, then
			// addable. Because bulk is tested first, bulk mode never consults assignedIds.
			for (var ref : recentRefs) {
				jteOutput.writeContent("\n                ");
				if (bulk) {
					jteOutput.writeContent("\n                    <li class=\"picker-item\"");
					// data-name holds the lower-cased name, e.g. "Chill Mix" becomes "chill mix".
					// toLowerCase uses the default locale, and a null name would throw here.
					var __jte_html_attribute_1 = ref.playlistName().toLowerCase();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
						jteOutput.writeContent(" data-name=\"");
						jteOutput.setContext("li", "data-name");
						jteOutput.writeUserContent(__jte_html_attribute_1);
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\"");
					}
					// type="button" keeps this button from submitting any enclosing form. The
					// playlist's id and name are carried only as data-bulk-* attributes.
					jteOutput.writeContent(">\n                        <button type=\"button\" class=\"picker-playlist-btn\"\n                               ");
					var __jte_html_attribute_2 = ref.playlistId();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" data-bulk-add=\"");
						jteOutput.setContext("button", "data-bulk-add");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                               ");
					var __jte_html_attribute_3 = ref.playlistName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
						jteOutput.writeContent(" data-bulk-name=\"");
						jteOutput.setContext("button", "data-bulk-name");
						jteOutput.writeUserContent(__jte_html_attribute_3);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(ref.playlistName());
					jteOutput.writeContent("</button>\n                    </li>\n                ");
				}
				else if (assignedIds.contains(ref.playlistId())) {
					jteOutput.writeContent("\n                    <li class=\"picker-item picker-item-assigned\"");
					var __jte_html_attribute_4 = ref.playlistName().toLowerCase();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
						jteOutput.writeContent(" data-name=\"");
						jteOutput.setContext("li", "data-name");
						jteOutput.writeUserContent(__jte_html_attribute_4);
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        <i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("li", null);
					jteOutput.writeUserContent(ref.playlistName());
					jteOutput.writeContent(" ✓\n                    </li>\n                ");
				}
				else {
					jteOutput.writeContent("\n                    <li class=\"picker-item\"");
					var __jte_html_attribute_5 = ref.playlistName().toLowerCase();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
						jteOutput.writeContent(" data-name=\"");
						jteOutput.setContext("li", "data-name");
						jteOutput.writeUserContent(__jte_html_attribute_5);
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                        ");
					// In pinOnly mode, id, name and track count go into data-pin-* attributes. The
					// onclick reads them back through dataset, calls stripPinConfirm, and then
					// empties the strip-picker-mount element.
					if (pinOnly) {
						jteOutput.writeContent("\n                            <button class=\"picker-playlist-btn\"\n                                   ");
						var __jte_html_attribute_6 = ref.playlistId();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
							jteOutput.writeContent(" data-pin-id=\"");
							jteOutput.setContext("button", "data-pin-id");
							jteOutput.writeUserContent(__jte_html_attribute_6);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                   ");
						var __jte_html_attribute_7 = ref.playlistName();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
							jteOutput.writeContent(" data-pin-name=\"");
							jteOutput.setContext("button", "data-pin-name");
							jteOutput.writeUserContent(__jte_html_attribute_7);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                   ");
						var __jte_html_attribute_8 = ref.trackCount();
						if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
							jteOutput.writeContent(" data-pin-count=\"");
							jteOutput.setContext("button", "data-pin-count");
							jteOutput.writeUserContent(__jte_html_attribute_8);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent("\n                                    onclick=\"var el=this; stripPinConfirm(el.dataset.pinId, el.dataset.pinName, el.dataset.pinCount); document.getElementById('strip-picker-mount').innerHTML='';\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(ref.playlistName());
						jteOutput.writeContent("</button>\n                        ");
					}
					else {
						// In the default mode, the button posts to
						// /tracks/{trackId}/playlists/{playlistId}; for example, trackId "t1" and
						// playlistId "p9" give /tracks/t1/playlists/p9. hx-select with outerHTML
						// replaces the page's #track-playlists with the one in the response.
						jteOutput.writeContent("\n                            <button class=\"picker-playlist-btn\"\n                                    hx-post=\"/tracks/");
						jteOutput.setContext("button", "hx-post");
						jteOutput.writeUserContent(trackId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("/playlists/");
						jteOutput.setContext("button", "hx-post");
						jteOutput.writeUserContent(ref.playlistId());
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"\n                                    hx-target=\"#track-playlists\"\n                                    hx-select=\"#track-playlists\"\n                                    hx-swap=\"outerHTML\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(ref.playlistName());
						jteOutput.writeContent("</button>\n                        ");
					}
					jteOutput.writeContent("\n                    </li>\n                ");
				}
				jteOutput.writeContent("\n            ");
			}
			jteOutput.writeContent("\n        </ul>\n    ");
		}
		// The "all playlists" label and list are always written, even when roots is empty.
		jteOutput.writeContent("\n    <div class=\"picker-section-label\">");
		jteOutput.setContext("div", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.all_playlists"));
		jteOutput.writeContent("</div>\n    <ul class=\"picker-list picker-tree\">\n        ");
		// Each root node is rendered with the same trackId, assignedIds, pinOnly and bulk, so tree
		// items follow the same mode as the recent list.
		for (var node : roots) {
			jteOutput.writeContent("\n            ");
			gg.jte.generated.precompiled.tracks.Jte_picker_nodeGenerated.render(jteOutput, jteHtmlInterceptor, node, trackId, assignedIds, pinOnly, bulk);
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </ul>\n</div>\n");
	}
	/**
	 * The casts are unchecked, so a wrongly typed value surfaces as a ClassCastException where it
	 * is cast or used. A missing "pinOnly" key throws NullPointerException when unboxed. A missing
	 * "bulk" key defaults to false, and any other missing key reaches render as null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		String trackId = (String)params.get("trackId");
		java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef> recentRefs = (java.util.List<fr.zalritia.diggo.lib.model.PlaylistRef>)params.get("recentRefs");
		java.util.List<fr.zalritia.diggo.lib.model.PlaylistTreeNode> roots = (java.util.List<fr.zalritia.diggo.lib.model.PlaylistTreeNode>)params.get("roots");
		java.util.Set<String> assignedIds = (java.util.Set<String>)params.get("assignedIds");
		boolean pinOnly = (boolean)params.get("pinOnly");
		boolean bulk = (boolean)params.getOrDefault("bulk", false);
		render(jteOutput, jteHtmlInterceptor, trackId, recentRefs, roots, assignedIds, pinOnly, bulk);
	}
}
