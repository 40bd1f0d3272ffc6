/*
 * Renders the editor body into the given output. Static markup is written directly, and each
 * dynamic value goes through writeUserContent between a setContext naming its element and
 * attribute and a reset to null. An empty view yields only an info banner inside the closed div.
 * Otherwise it writes the save form with hidden ids, optional warning, error and conflict banners,
 * a tab bar and one panel per tab, with only the chosen tab visible. Panels for fill, versions and
 * similar get an hx-get URL built from the first id, four tab codes delegate to sibling renderers,
 * and file lists its flags inline. renderMap unpacks a parameter map with defaults and calls
 * render.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The editor body, swapped alone on reload (part=body): the save form posted to
 * /tracks/editor/save with the opened ids, the error and conflict banners, the tab bar and one
 * panel per tab. Infos, cover, cues and playlists render in place; fill, versions and similar
 * load their fragment when first shown (hx-trigger revealed). The footer's save button carries
 * the preferred save action, which its "then the next track" box (shown in a completion session)
 * changes.
 */
public final class Jte_bodyGenerated {
	public static final String JTE_NAME = "tracks/editor/_body.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,18,18,19,19,21,21,23,23,25,25,27,27,29,29,31,0,0,0};
	/**
	 * page adds data-page to the root div. saveAction becomes the submit button's value, and it
	 * pre-checks the save-and-next box when it equals "SAVE_AND_NEXT". initialTab picks the
	 * visible panel, while initialVersions and initialFind only shape the versions panel URL. view
	 * is dereferenced before any check, so it must not be null.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, TrackEditorView view, boolean page, String saveAction, String initialTab, String initialVersions, boolean initialFind) {
		jteOutput.writeContent("\n<div id=\"te-body\" class=\"te-body\" data-reload-url=\"");
		// setContext tells the output which element and attribute the next user value lands in, so
		// it can escape the value for that position; resetting to null marks the return to static
		// markup.
		jteOutput.setContext("div", "data-reload-url");
		jteOutput.writeUserContent(view.reloadUrl());
		jteOutput.setContext("div", null);
		jteOutput.writeContent("\"");
		if (page) {
			jteOutput.writeContent(" data-page");
		}
		jteOutput.writeContent(">\n");
		// The early return writes the closing div itself, so an empty view sends no form, no
		// hidden ids and no footer.
		if (view.empty()) {
			jteOutput.writeContent("    <p class=\"te-banner te-banner--info\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("track_editor.none"));
			jteOutput.writeContent("</p>\n</div>\n");
			return;
		}
		// A null or empty initialTab falls back to "infos". Any other string is used unchanged, so
		// a code matching no tab leaves every button inactive and every panel hidden.
		String tab = initialTab == null || initialTab.isEmpty() ? "infos" : initialTab;
		// firstId falls back to an empty string when there are no ids; the lazy panel URLs below
		// are built from it.
		String firstId = view.ids().isEmpty() ? "" : view.ids().getFirst();
		// hx-select="unset": refusals answer a whole #te-body, which the layout's hx-select would drop.
		jteOutput.writeContent("    <form id=\"te-form\" class=\"te-form\" method=\"post\" action=\"/tracks/editor/save\" hx-post=\"/tracks/editor/save\" hx-target=\"#te-body\" hx-swap=\"outerHTML\" hx-select=\"unset\">\n        <input type=\"hidden\" name=\"ids\" value=\"");
		jteOutput.setContext("input", "value");
		jteOutput.writeUserContent(view.idsCsv());
		jteOutput.setContext("input", null);
		jteOutput.writeContent("\">\n");
		// Only a positive missingCount shows the warning; zero or a negative count writes nothing.
		if (view.missingCount() > 0) {
			jteOutput.writeContent("        <p class=\"te-banner te-banner--warn\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(view.missingText());
			jteOutput.writeContent("</p>\n");
		}
		// Both a null and an empty error message skip the banner.
		if (view.errorMessage() != null && !view.errorMessage().isEmpty()) {
			jteOutput.writeContent("        <p class=\"te-banner te-banner--error\" role=\"alert\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(view.errorMessage());
			jteOutput.writeContent("</p>\n");
		}
		if (view.hasConflicts()) {
			jteOutput.writeContent("        <ul class=\"te-banner te-banner--conflict\" role=\"alert\">\n");
			for (String line : view.conflictLines()) {
				jteOutput.writeContent("            <li>");
				jteOutput.setContext("li", null);
				jteOutput.writeUserContent(line);
				jteOutput.writeContent("</li>\n");
			}
			// The overwrite field is written only together with the conflict list, so only a form
			// showing conflicts resubmits with overwrite=true.
			jteOutput.writeContent("        </ul>\n        <input type=\"hidden\" name=\"overwrite\" value=\"true\">\n");
		}
		jteOutput.writeContent("        <nav class=\"te-tabs\" role=\"tablist\">\n");
		// Buttons and panels come from two passes over the same view.tabs() list and are paired by
		// code through data-tab and data-panel. Each label uses the message key
		// "track_editor.tab." plus the code, so code cues reads "track_editor.tab.cues".
		for (TrackEditorView.TabView t : view.tabs()) {
			jteOutput.writeContent("            <button type=\"button\" role=\"tab\" class=\"te-tab");
			jteOutput.setContext("button", "class");
			jteOutput.writeUserContent(t.code().equals(tab) ? " is-active" : "");
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\" data-tab=\"");
			jteOutput.setContext("button", "data-tab");
			jteOutput.writeUserContent(t.code());
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("track_editor.tab." + t.code()));
			jteOutput.writeContent("</button>\n");
		}
		jteOutput.writeContent("        </nav>\n");
		for (TrackEditorView.TabView t : view.tabs()) {
			jteOutput.writeContent("        <section class=\"te-panel\" role=\"tabpanel\" data-panel=\"");
			jteOutput.setContext("section", "data-panel");
			jteOutput.writeUserContent(t.code());
			jteOutput.setContext("section", null);
			jteOutput.writeContent("\"");
			// Every panel whose code differs from tab is hidden. With tab "cover", only the cover
			// panel is shown.
			if (!t.code().equals(tab)) {
				jteOutput.writeContent(" hidden");
			}
			// Lazy panels fetch their fragment the first time they are shown.
			String lazy = switch (t.code()) {
				case "fill" -> "/tracks/" + firstId + "/proposals/fragment";
				// With firstId "42", initialVersions "live" and initialFind true, this gives
				// "/tracks/42/alternatives?editor=1&filter=live&find=1". A null or empty
				// initialVersions drops the filter part, and initialVersions is appended
				// unchanged.
				case "versions" -> "/tracks/" + firstId + "/alternatives?editor=1"
						+ (initialVersions == null || initialVersions.isEmpty() ? "" : "&filter=" + initialVersions)
						// find=1 makes the fragment start the web search.
						+ (initialFind ? "&find=1" : "");
				case "similar" -> "/tracks/" + firstId + "/similar/fragment";
				// Any other code gets no hx-get, and its content is rendered in place below.
				default -> null;
			};
			if (lazy != null) {
				jteOutput.writeContent(" hx-get=\"");
				jteOutput.setContext("section", "hx-get");
				jteOutput.writeUserContent(lazy);
				jteOutput.setContext("section", null);
				// hx-target="this": the panel sits inside #te-form, whose hx-target (#te-body) it would inherit.
				jteOutput.writeContent("\" hx-trigger=\"revealed\" hx-target=\"this\" hx-swap=\"innerHTML\" hx-select=\"unset\"");
			}
			jteOutput.writeContent(">\n");
			// fill, versions and similar reach the empty default, so their panel stays empty until
			// the fragment loads; an unknown code also gets an empty panel.
			switch (t.code()) {
				case "infos" -> Jte_infosGenerated.render(jteOutput, jteHtmlInterceptor, view);
				// The cover renderer receives only the cover data and the total count, not the
				// whole view.
				case "cover" -> Jte_coverGenerated.render(jteOutput, jteHtmlInterceptor, view.cover(), view.total());
				case "cues" -> Jte_cuesGenerated.render(jteOutput, jteHtmlInterceptor, view);
				case "playlists" -> Jte_playlistsGenerated.render(jteOutput, jteHtmlInterceptor, view);
				case "file" -> {
					jteOutput.writeContent("<ul class=\"te-file-flags\">\n");
					// Each flag's kind k becomes the class suffix te-file-flag--k, its tooltip the
					// title and its text the item body.
					for (TrackEditorView.FileFlag flag : view.fileFlags()) {
						jteOutput.writeContent("    <li class=\"te-file-flag te-file-flag--");
						jteOutput.setContext("li", "class");
						jteOutput.writeUserContent(flag.kind());
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\" title=\"");
						jteOutput.setContext("li", "title");
						jteOutput.writeUserContent(flag.tooltip());
						jteOutput.setContext("li", null);
						jteOutput.writeContent("\">");
						jteOutput.setContext("li", null);
						jteOutput.writeUserContent(flag.text());
						jteOutput.writeContent("</li>\n");
					}
					jteOutput.writeContent("</ul>\n");
				}
				default -> {
				}
			}
			jteOutput.writeContent("        </section>\n");
		}
		jteOutput.writeContent("        <footer class=\"te-footer\">\n");
		// Shown by the script inside a completion session: the save action to keep.
		jteOutput.writeContent("            <label class=\"te-save-next\" data-save-next hidden><input type=\"checkbox\"");
		// Comparing from the constant side handles a null saveAction. Only the exact string
		// "SAVE_AND_NEXT" checks the box, while "SAVE" or null leave it unchecked.
		if ("SAVE_AND_NEXT".equals(saveAction)) {
			jteOutput.writeContent(" checked");
		}
		jteOutput.writeContent("> ");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("track_editor.footer.save_and_next"));
		jteOutput.writeContent("</label>\n            <button type=\"submit\" class=\"btn-primary\" name=\"saveAction\" value=\"");
		jteOutput.setContext("button", "value");
		// The button's value is saveAction as passed in, so submitting with this button posts that
		// action under the name saveAction.
		jteOutput.writeUserContent(saveAction);
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"");
		// data-idle is added only when the view reports no pending changes.
		if (!view.hasPending()) {
			jteOutput.writeContent(" data-idle");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(view.saveLabel());
		jteOutput.writeContent("</button>\n        </footer>\n    </form>\n</div>\n");
	}
	/**
	 * view has no default and is read as-is. page and initialFind default to false, saveAction to
	 * "SAVE", and the string arguments to empty. A key that is present but mapped to null still
	 * yields null, and for page or initialFind that null fails when the cast unboxes it.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		TrackEditorView view = (TrackEditorView)params.get("view");
		boolean page = (boolean)params.getOrDefault("page", false);
		String saveAction = (String)params.getOrDefault("saveAction", "SAVE");
		String initialTab = (String)params.getOrDefault("initialTab", "");
		String initialVersions = (String)params.getOrDefault("initialVersions", "");
		boolean initialFind = (boolean)params.getOrDefault("initialFind", false);
		render(jteOutput, jteHtmlInterceptor, view, page, saveAction, initialTab, initialVersions, initialFind);
	}
}
