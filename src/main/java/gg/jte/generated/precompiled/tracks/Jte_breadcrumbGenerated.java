/*
 * Writes the breadcrumb navigation for the tracks page as HTML into a jte output. render picks one
 * of two trails. For a remote catalog table it shows the source's icon and name, then the remote
 * playlist name. Otherwise it shows the local collection root, then a link for each ancestor of
 * the selected playlist, then the selected node's name. renderMap unpacks a parameter map, fills
 * two defaults and calls render. Every dynamic value goes through writeUserContent after
 * setContext, so jte escapes it for the element or attribute it lands in.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.catalog.CatalogPlaylist;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.web.Messages;

import java.util.List;
import java.util.Map;

public final class Jte_breadcrumbGenerated {
	public static final String JTE_NAME = "tracks/_breadcrumb.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,15,16,16,17,17,18,18,19,19,19,19,19,19,19,19,19,20,20,21,21,21,21,21,21,21,21,22,22,22,24,24,24,25,25,26,26,28,28,30,30,31,31,31,33,33,34,34,34,35,35,36,36,37,37,38,38,39,39,40,40,40,40,40,40,40,41,41,42,42,42,43,43,44,44,44,44,44,44,44,45,45,47,47,48,48,49,49,49,50,50,51,51,53,0,0,7,8,9,10,11,12,13,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, PlaylistTree tree, PlaylistTreeNode selectedNode, String selectedPlaylistId, String collectionProviderId, String tableProfile, CatalogPlaylist remotePlaylist, CatalogSource remoteCatalogSource) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
		// Remote mode needs both the exact profile "REMOTE" and a non-null catalog source. A
		// REMOTE profile with a null source falls through to the local trail.
		var remote = "REMOTE".equals(tableProfile) && remoteCatalogSource != null;
		jteOutput.writeContent("\n");
		var isFilesystem = "filesystem".equals(collectionProviderId);
		jteOutput.writeContent("\n");
		// Ancestors are looked up only for a local trail that has both a selected node and a
		// playlist id. Otherwise the list is empty, so tree is not dereferenced here or in the
		// loop below and may be null in those cases.
		List<String> ancestorIds = remote || selectedNode == null || selectedPlaylistId == null ? java.util.List.of() : tree.ancestorIds(selectedPlaylistId);
		jteOutput.writeContent("\n<nav class=\"tracks-breadcrumb\"");
		var __jte_html_attribute_0 = Messages.t("tracks.breadcrumb.label");
		// When jte's isAttributeRendered rejects the translated label, the aria-label attribute is
		// left out entirely instead of being written empty.
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" aria-label=\"");
			// Setting the context to the attribute makes writeUserContent escape for an attribute
			// value. The context is reset to null right after, so later text is escaped as element
			// content.
			jteOutput.setContext("nav", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("nav", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    ");
		if (remote) {
			jteOutput.writeContent("\n    <i class=\"");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(remoteCatalogSource.iconClass());
			jteOutput.setContext("i", null);
			jteOutput.writeContent(" tracks-breadcrumb-icon tracks-breadcrumb-icon--");
			jteOutput.setContext("i", "class");
			jteOutput.writeUserContent(remoteCatalogSource.id());
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\" aria-hidden=\"true\"></i>\n    <span>");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(remoteCatalogSource.displayName());
			jteOutput.writeContent("</span>\n    <i class=\"fa-solid fa-chevron-right tracks-breadcrumb-sep\" aria-hidden=\"true\"></i>\n    <strong>");
			jteOutput.setContext("strong", null);
			// A null remote playlist yields an empty strong element, so the trail still ends after
			// the separator.
			jteOutput.writeUserContent(remotePlaylist != null ? remotePlaylist.name() : "");
			jteOutput.writeContent("</strong>\n    ");
		} else {
			jteOutput.writeContent("\n    ");
			// Only the exact provider id "filesystem" gets the waveform icon and the filesystem
			// label. Any other id, including null, gets the rekordbox logo and label.
			if (isFilesystem) {
				jteOutput.writeContent("\n    <i class=\"fa-solid fa-file-waveform tracks-breadcrumb-icon\" aria-hidden=\"true\"></i>\n    ");
			} else {
				jteOutput.writeContent("\n    <img class=\"tracks-breadcrumb-logo\" src=\"/static/icons/rekordbox-logo.svg\" alt=\"\" width=\"14\" height=\"14\">\n    ");
			}
			jteOutput.writeContent("\n    <a href=\"/tracks\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(isFilesystem ? Messages.t("tracks.sidebar.collection.filesystem") : Messages.t("tracks.sidebar.collection.rekordbox"));
			jteOutput.writeContent("</a>\n    <i class=\"fa-solid fa-chevron-right tracks-breadcrumb-sep\" aria-hidden=\"true\"></i>\n    ");
			if (selectedNode == null) {
				jteOutput.writeContent("\n    <strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(Messages.t("tracks.all_tracks"));
				jteOutput.writeContent("</strong>\n    ");
			} else {
				jteOutput.writeContent("\n    ");
				for (var ancestorId : ancestorIds) {
					jteOutput.writeContent("\n    ");
					// An ancestor id that the tree cannot find is skipped together with its
					// separator, so the trail never shows an empty crumb.
					var node = tree.findById(ancestorId).orElse(null);
					jteOutput.writeContent("\n    ");
					if (node != null) {
						jteOutput.writeContent("\n    ");
						// The dir and scan prefixes must be tested before the bare "filesystem:"
						// prefix, which they also match. For example, "filesystem:dir:/music"
						// becomes a folder link whose id is URL-encoded as
						// "filesystem%3Adir%3A%2Fmusic". Any other "filesystem:" id is shown as
						// plain text with no link.
						if (node.id().startsWith("filesystem:dir:") || node.id().startsWith("filesystem:scan:")) {
							jteOutput.writeContent("\n    <a href=\"/tracks?folder=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(java.net.URLEncoder.encode(node.id(), java.nio.charset.StandardCharsets.UTF_8));
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(node.name());
							jteOutput.writeContent("</a>\n    ");
						} else if (node.id().startsWith("filesystem:")) {
							jteOutput.writeContent("\n    <span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(node.name());
							jteOutput.writeContent("</span>\n    ");
						} else {
							// Ids without a "filesystem:" prefix link through the playlist
							// parameter. Here the id is written with attribute escaping and no URL
							// encoding.
							jteOutput.writeContent("\n    <a href=\"/tracks?playlist=");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(node.id());
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(node.name());
							jteOutput.writeContent("</a>\n    ");
						}
						jteOutput.writeContent("\n    <i class=\"fa-solid fa-chevron-right tracks-breadcrumb-sep\" aria-hidden=\"true\"></i>\n    ");
					}
					jteOutput.writeContent("\n    ");
				}
				// The selected node always closes the local trail in bold. When selectedPlaylistId
				// is null the ancestor list is empty, so this is the only crumb after the root.
				jteOutput.writeContent("\n    <strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(selectedNode.name());
				jteOutput.writeContent("</strong>\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</nav>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// The tree has no default, so a missing entry passes null, which render accepts only when
		// it looks up no ancestors.
		PlaylistTree tree = (PlaylistTree)params.get("tree");
		PlaylistTreeNode selectedNode = (PlaylistTreeNode)params.getOrDefault("selectedNode", null);
		String selectedPlaylistId = (String)params.getOrDefault("selectedPlaylistId", null);
		// getOrDefault applies "rekordbox" and "LOCAL" only when the key is absent. A key mapped
		// to null passes null through, and render treats that as a non-filesystem, non-remote
		// table.
		String collectionProviderId = (String)params.getOrDefault("collectionProviderId", "rekordbox");
		String tableProfile = (String)params.getOrDefault("tableProfile", "LOCAL");
		CatalogPlaylist remotePlaylist = (CatalogPlaylist)params.getOrDefault("remotePlaylist", null);
		CatalogSource remoteCatalogSource = (CatalogSource)params.getOrDefault("remoteCatalogSource", null);
		render(jteOutput, jteHtmlInterceptor, tree, selectedNode, selectedPlaylistId, collectionProviderId, tableProfile, remotePlaylist, remoteCatalogSource);
	}
}
