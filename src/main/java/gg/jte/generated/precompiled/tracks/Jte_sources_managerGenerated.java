/*
 * Renders the sources-manager dialog as HTML: a heading and lead text, a section for connected
 * sources, an optional section for sources that can be added, and a close button. Each visible
 * text comes from Messages.t, and each row's icon is written by Jte_source_markGenerated.render
 * into the same output, so its markup sits inline inside the row. Buttons carry only data-*
 * attributes naming the source id, leaving the actions to whatever script reads them. renderMap
 * lets callers pass the two row lists through a parameter map instead of typed arguments.
 */
package gg.jte.generated.precompiled.tracks;

public final class Jte_sources_managerGenerated {
	public static final String JTE_NAME = "tracks/_sources_manager.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,12,12,12,13,13,13,16,16,16,17,17,18,18,18,19,19,20,20,21,21,22,22,23,23,23,23,23,23,23,23,23,24,24,25,25,25,26,26,26,26,26,26,26,28,28,29,29,29,29,29,29,29,29,29,30,30,30,30,30,30,30,31,31,32,32,32,32,32,32,32,33,33,34,34,34,34,34,34,34,34,34,35,35,35,35,35,35,35,35,35,35,38,38,39,39,41,41,43,43,43,44,44,45,45,45,45,45,45,45,45,45,46,46,47,47,47,49,49,50,50,50,50,50,50,50,50,50,51,51,51,51,51,51,51,52,52,53,53,53,53,53,53,53,53,53,53,53,53,54,54,57,57,59,59,61,61,61,64,0,0,4,5,0,0,0};
	/**
	 * connected rows marked soon() are left out entirely, while addable rows are all listed
	 * whatever their flags.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow> connected, java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow> addable) {
		jteOutput.writeContent("\n");
		// The h2 and h3 ids here are the targets of the aria-labelledby attributes on the dialog
		// and its sections, so renaming one side breaks the accessible names.
		jteOutput.writeContent("\n<dialog class=\"diggo-confirm-dialog sources-manager\" id=\"sources-manager\" aria-labelledby=\"sources-manager-title\">\n    <div class=\"sources-manager-head\">\n        <h2 id=\"sources-manager-title\">");
		// The output escapes user content according to its current context, so every
		// writeUserContent is preceded by setContext for the element or attribute it lands in.
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage"));
		jteOutput.writeContent("</h2>\n        <p class=\"sources-manager-lead\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.lead"));
		jteOutput.writeContent("</p>\n    </div>\n    <section class=\"sources-manager-section\" aria-labelledby=\"sources-manager-connected\">\n        <h3 id=\"sources-manager-connected\">");
		jteOutput.setContext("h3", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.connected"));
		jteOutput.writeContent("</h3>\n        ");
		// The empty message shows when no connected row is ready to list: for [A soon, B not soon]
		// noneMatch is false and only B is rendered, while for [A soon] or an empty list the
		// message shows and the loop below writes nothing.
		if (connected.stream().noneMatch(row1 -> !row1.soon())) {
			jteOutput.writeContent("\n        <p class=\"sources-manager-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.none"));
			jteOutput.writeContent("</p>\n        ");
		}
		jteOutput.writeContent("\n        ");
		// Same filter as the empty check above, so the message and the rows can never both appear
		// or both be missing.
		for (var row : connected) {
			jteOutput.writeContent("\n        ");
			if (!row.soon()) {
				jteOutput.writeContent("\n        ");
				// One literal source id gets an extra sentence appended to its removal prompt;
				// every other row gets an empty string, which adds nothing.
				var keepApp = "spotify".equals(row.id()) ? fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.keep_app") : "";
				jteOutput.writeContent("\n        <div class=\"sources-manager-row\"");
				var rowId = row.id();
				// The attribute name, quotes and value are written only when isAttributeRendered
				// accepts the id; otherwise the div has no data-source-id at all.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowId)) {
					jteOutput.writeContent(" data-source-id=\"");
					jteOutput.setContext("div", "data-source-id");
					jteOutput.writeUserContent(rowId);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            ");
				// The mark shares jteOutput and the interceptor, so it writes straight into this
				// row's markup at this point.
				gg.jte.generated.precompiled.tracks.Jte_source_markGenerated.render(jteOutput, jteHtmlInterceptor, row);
				jteOutput.writeContent("\n            <span class=\"sources-manager-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.displayName());
				jteOutput.writeContent("</span>\n            <span class=\"sources-manager-state");
				// " is-ready" carries its own leading space because it is appended right after the
				// fixed class name inside the same attribute.
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(row.ready() ? " is-ready" : "");
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.ready() ? fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.ready") : fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.to_connect"));
				jteOutput.writeContent("</span>\n            <span class=\"sources-manager-actions\">\n                ");
				// Sources with a wizard get a button that opens it in place, starting at step 1;
				// others get a plain link to their settings page.
				if (row.hasWizard()) {
					jteOutput.writeContent("\n                <button type=\"button\" class=\"btn-secondary\"");
					var wizardId = row.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(wizardId)) {
						jteOutput.writeContent(" data-source-connect=\"");
						jteOutput.setContext("button", "data-source-connect");
						jteOutput.writeUserContent(wizardId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					// data-fallback-url holds the same settings path the link branch uses,
					// available if the wizard cannot be opened.
					jteOutput.writeContent(" data-start-step=\"1\"\n                        data-fallback-url=\"/settings/plugins/");
					jteOutput.setContext("button", "data-fallback-url");
					jteOutput.writeUserContent(row.id());
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.reconfigure"));
					jteOutput.writeContent("</button>\n                ");
				} else {
					jteOutput.writeContent("\n                <a class=\"btn-secondary\" href=\"/settings/plugins/");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(row.id());
					jteOutput.setContext("a", null);
					// hx-boost="false" opts this link out of boosted navigation, so it loads as an
					// ordinary page request.
					jteOutput.writeContent("\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.reconfigure"));
					jteOutput.writeContent("</a>\n                ");
				}
				jteOutput.writeContent("\n                <button type=\"button\" class=\"btn-danger\"");
				var removeId = row.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(removeId)) {
					jteOutput.writeContent(" data-source-remove=\"");
					jteOutput.setContext("button", "data-source-remove");
					jteOutput.writeUserContent(removeId);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                        data-confirm-message=\"");
				// The confirm text is written in two parts into one attribute: the formatted
				// prompt with the display name, then keepApp with no separator, so keepApp must
				// carry any spacing it needs.
				jteOutput.setContext("button", "data-confirm-message");
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.remove_confirm", row.displayName()));
				jteOutput.setContext("button", null);
				jteOutput.setContext("button", "data-confirm-message");
				jteOutput.writeUserContent(keepApp);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.remove"));
				jteOutput.writeContent("</button>\n            </span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        ");
		}
		jteOutput.writeContent("\n    </section>\n    ");
		// With an empty addable list the whole section, heading included, is omitted.
		if (!addable.isEmpty()) {
			jteOutput.writeContent("\n    <section class=\"sources-manager-section\" aria-labelledby=\"sources-manager-addable\">\n        <h3 id=\"sources-manager-addable\">");
			jteOutput.setContext("h3", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.add_section"));
			jteOutput.writeContent("</h3>\n        ");
			for (var row : addable) {
				jteOutput.writeContent("\n        <div class=\"sources-manager-row\"");
				var rowId = row.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(rowId)) {
					jteOutput.writeContent(" data-source-id=\"");
					jteOutput.setContext("div", "data-source-id");
					jteOutput.writeUserContent(rowId);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            ");
				gg.jte.generated.precompiled.tracks.Jte_source_markGenerated.render(jteOutput, jteHtmlInterceptor, row);
				jteOutput.writeContent("\n            <span class=\"sources-manager-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(row.displayName());
				jteOutput.writeContent("</span>\n            <span class=\"sources-manager-actions\">\n                ");
				// Wizard sources get data-source-connect plus a fallback URL but, unlike the
				// reconfigure button, no data-start-step; others get data-source-add.
				if (row.hasWizard()) {
					jteOutput.writeContent("\n                <button type=\"button\" class=\"btn-primary\"");
					var connectId = row.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(connectId)) {
						jteOutput.writeContent(" data-source-connect=\"");
						jteOutput.setContext("button", "data-source-connect");
						jteOutput.writeUserContent(connectId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                        data-fallback-url=\"/settings/plugins/");
					jteOutput.setContext("button", "data-fallback-url");
					jteOutput.writeUserContent(row.id());
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.add"));
					jteOutput.writeContent("</button>\n                ");
				} else {
					jteOutput.writeContent("\n                <button type=\"button\" class=\"btn-primary\"");
					var addId = row.id();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(addId)) {
						jteOutput.writeContent(" data-source-add=\"");
						jteOutput.setContext("button", "data-source-add");
						jteOutput.writeUserContent(addId);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.add"));
					jteOutput.writeContent("</button>\n                ");
				}
				jteOutput.writeContent("\n            </span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n    </section>\n    ");
		}
		// The close button is marked only by data-sources-manager-close and has no built-in
		// behaviour.
		jteOutput.writeContent("\n    <div class=\"diggo-confirm-actions\">\n        <button type=\"button\" class=\"btn-secondary\" data-sources-manager-close>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("tracks.sources.manage.close"));
		jteOutput.writeContent("</button>\n    </div>\n</dialog>\n");
	}
	/**
	 * getOrDefault supplies an empty list only when a key is absent; a key mapped to null is
	 * passed on as null, and connected.stream() then fails.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow>)params.getOrDefault("connected", java.util.List.of()), (java.util.List<fr.zalritia.diggo.lib.web.SourcePanelRow>)params.getOrDefault("addable", java.util.List.of()));
	}
}
