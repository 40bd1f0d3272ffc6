/*
 * Renders the collapsed left rail of source icons: a toolbar container, one button for the local
 * collection, then one button per source row. Each button's data-rail-open value is the source id
 * followed by ":root", and for the collection button it is the fixed value "local:root". Hover
 * title and accessible label come from one computed string per button, and each source button
 * holds the icon drawn by Jte_source_markGenerated.render.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_sources_railGenerated {
	public static final String JTE_NAME = "tracks/_sources_rail.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,8,9,10,16,16,16,16,16,16,16,16,16,17,17,17,17,17,17,17,17,17,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,21,21,23,23,25,25,27,27,28,28,29,30,31,32,33,33,33,33,33,33,33,33,33,33,33,33,33,33,34,34,34,34,34,34,34,34,34,34,34,34,34,34,34,35,35,37,37,39,0,0,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String collectionProviderId, java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow> sourceRows) {
		jteOutput.writeContent("\n");
		// Only the exact id "filesystem" chooses the filesystem label; any other id, null
		// included, gets the other collection label.
		var collectionLabel = "filesystem".equals(collectionProviderId) ? fr.zalritia.diggo.lib.web.Messages.t("tracks.sidebar.collection.filesystem") : fr.zalritia.diggo.lib.web.Messages.t("tracks.sidebar.collection.rekordbox");
		jteOutput.writeContent("\n");
		// The rail starts with the hidden attribute, so it stays invisible until something removes
		// it.
		jteOutput.writeContent("\n<div class=\"pane-rail pane-rail-left sources-rail\"\n     data-pane-expand=\"left\"\n     hidden\n     role=\"toolbar\"\n    ");
		// Both the aria-label and the title of the rail come from the same message key, looked up
		// twice.
		var showAriaLabel = fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.show");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(showAriaLabel)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(showAriaLabel);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n    ");
		var showTitle = fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.show");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(showTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("div", "title");
			jteOutput.writeUserContent(showTitle);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// The collection button uses collectionLabel for both its title and its aria-label.
		jteOutput.writeContent(">\n    <span class=\"sources-rail-expand\" aria-hidden=\"true\"><i class=\"fa-solid fa-angles-right\"></i></span>\n    <button type=\"button\" class=\"sources-rail-icon\" data-rail-open=\"local:root\"\n           ");
		var titleText = collectionLabel;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(titleText)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(titleText);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var ariaText = collectionLabel;
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(ariaText)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(ariaText);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        ");
		// The icon choice repeats the comparison used for the label, so label and icon always
		// agree: an icon font glyph for the filesystem, an image logo otherwise.
		if ("filesystem".equals(collectionProviderId)) {
			jteOutput.writeContent("\n        <i class=\"fa-solid fa-file-waveform\" aria-hidden=\"true\"></i>\n        ");
		} else {
			jteOutput.writeContent("\n        <img class=\"sources-rail-logo\" src=\"/static/icons/rekordbox-logo.svg\" alt=\"\" width=\"16\" height=\"16\">\n        ");
		}
		jteOutput.writeContent("\n    </button>\n    ");
		for (var row : sourceRows) {
			jteOutput.writeContent("\n    ");
			var rowLabel = row.todo() ? fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.rail.todo", row.displayName()) : (row.soon() ? fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.rail.soon", row.displayName()) : row.displayName());
			jteOutput.writeContent("\n    <button type=\"button\" class=\"sources-rail-icon sources-rail-icon--");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(row.id());
			jteOutput.setContext("button", null);
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(row.todo() ? " sources-rail-icon--todo" : "");
			jteOutput.setContext("button", null);
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(row.soon() ? " sources-rail-icon--soon" : "");
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" data-rail-open=\"");
			// For a row with id x this yields data-rail-open="x:root", matching the "local:root"
			// form of the collection button.
			jteOutput.setContext("button", "data-rail-open");
			jteOutput.writeUserContent(row.id());
			jteOutput.setContext("button", null);
			jteOutput.writeContent(":root\"\n           ");
			// Title and aria-label both take rowLabel, so a sighted hover and a screen reader get
			// the same text.
			var rowTitle = rowLabel;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(rowTitle);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			var rowAriaLabel = rowLabel;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowAriaLabel)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(rowAriaLabel);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
			// The mark renders inside the button, so the icon itself is the button's only visible
			// content.
			gg.jte.generated.precompiled.tracks.Jte_source_markGenerated.render(jteOutput, jteHtmlInterceptor, row);
			jteOutput.writeContent("\n    </button>\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// Without a collectionProviderId key the default is a non-filesystem id, so the other
		// label and its logo image are used; a missing sourceRows key yields no source buttons.
		render(jteOutput, jteHtmlInterceptor, (String)params.getOrDefault("collectionProviderId", "rekordbox"), (java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow>)params.getOrDefault("sourceRows", java.util.List.of()));
	}
}
