/*
 * Renders the playlists panel from one TrackEditorView: an intro sentence, a search box linked by
 * aria-controls to the list, the list with one row per playlist, two status paragraphs and a
 * collapsed form for a new playlist. Every visible string comes from Messages.t. Each optional
 * attribute goes through TemplateUtils.isAttributeRendered, so a rejected value drops the whole
 * attribute, not just its value. The create button posts through htmx to
 * /tracks/editor/playlists/create and appends the response to the list, which is why the list
 * carries the fixed id te-pl-list.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackEditorView;

import gg.jte.runtime.TemplateUtils;

/** Playlists panel: filter box, playlist rows and the new-playlist form. */
@SuppressWarnings("unchecked")
public final class Jte_playlistsGenerated {
	public static final String JTE_NAME = "tracks/editor/_playlists.jte";
    public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,8,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,10,11,11,12,12,13,13,15,15,15,16,16,16,16,16,16,16,18,18,18,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,22,22,22,23,23,23,24,24,24,27,0,0,3,0,0,0};
    public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView view) {
        jteOutput.writeContent("\n<p class=\"te-pl-intro\">");
        jteOutput.setContext("p", null);
        // In multi mode the intro_many message receives view.total() as its argument, so a total
        // of 3 is passed to that message; in single mode intro_one takes no argument.
        jteOutput.writeUserContent(view.multi()
                ? Messages.t("track_editor.playlists.intro_many", view.total())
                : Messages.t("track_editor.playlists.intro_one"));
        jteOutput.writeContent("</p>\n<div class=\"te-pl-tools\">\n    <input type=\"search\" class=\"te-input te-pl-filter\" data-pl-filter data-no-autosave=\"1\" autocomplete=\"off\"\n          ");
        // The placeholder and the aria-label share one message key, looked up once per attribute,
        // so both change together.
        var filterPlaceholder = Messages.t("track_editor.playlists.filter");
        if (TemplateUtils.isAttributeRendered(filterPlaceholder)) {
            jteOutput.writeContent(" placeholder=\"");
            jteOutput.setContext("input", "placeholder");
            jteOutput.writeUserContent(filterPlaceholder);
            jteOutput.setContext("input", null);
            jteOutput.writeContent("\"");
        }
        var filterLabel = Messages.t("track_editor.playlists.filter");
        if (TemplateUtils.isAttributeRendered(filterLabel)) {
            jteOutput.writeContent(" aria-label=\"");
            jteOutput.setContext("input", "aria-label");
            jteOutput.writeUserContent(filterLabel);
            jteOutput.setContext("input", null);
            jteOutput.writeContent("\"");
        }
        // aria-controls must match the list id written next, te-pl-list, which the create button
        // also targets.
        jteOutput.writeContent(" aria-controls=\"te-pl-list\">\n</div>\n<ul id=\"te-pl-list\" class=\"te-pl-list\" role=\"group\"");
        var listLabel = Messages.t("track_editor.tab.playlists");
        if (TemplateUtils.isAttributeRendered(listLabel)) {
            jteOutput.writeContent(" aria-label=\"");
            jteOutput.setContext("ul", "aria-label");
            jteOutput.writeUserContent(listLabel);
            jteOutput.setContext("ul", null);
            jteOutput.writeContent("\"");
        }
        jteOutput.writeContent(" data-pl-list");
        var total = view.total();
        // data-total exposes view.total() on the list; it is omitted when the check rejects the
        // value.
        if (TemplateUtils.isAttributeRendered(total)) {
            jteOutput.writeContent(" data-total=\"");
            jteOutput.setContext("ul", "data-total");
            jteOutput.writeUserContent(total);
            jteOutput.setContext("ul", null);
            jteOutput.writeContent("\"");
        }
        jteOutput.writeContent(">\n    ");

    
// Each row goes to the playlist row renderer with the same output, in the order rows() iterates
// them.
for (TrackEditorView.PlaylistRowView r : view.playlists().rows()) { 
        jteOutput.writeContent("\n    ");
        Jte_playlist_rowGenerated.render(jteOutput, jteHtmlInterceptor, r);
        jteOutput.writeContent("\n    ");
 } 
        // The no-match paragraph is always written but starts hidden, so it exists even when rows
        // are present; role=status marks it as a status region for assistive technology.
        jteOutput.writeContent("\n</ul>\n<p class=\"te-pl-empty\" role=\"status\" data-pl-empty hidden>");
        jteOutput.setContext("p", null);
        jteOutput.writeUserContent(Messages.t("track_editor.playlists.no_match"));
        jteOutput.writeContent("</p>\n");

    
// With zero rows both empty paragraphs are present: the hidden no-match one above and this visible
// none message.
if (view.playlists().rows().isEmpty()) { 
        jteOutput.writeContent("<p class=\"te-pl-empty\" data-pl-none>");
        jteOutput.setContext("p", null);
        jteOutput.writeUserContent(Messages.t("track_editor.playlists.none"));
        jteOutput.writeContent("</p>");
 } 
        jteOutput.writeContent("\n<div class=\"te-pl-new\" data-pl-new>\n    <button type=\"button\" class=\"btn-secondary btn-sm te-pl-new__open\" data-action=\"playlist-new\"><span aria-hidden=\"true\">＋</span> ");
        jteOutput.setContext("button", null);
        jteOutput.writeUserContent(Messages.t("track_editor.playlists.new"));
        // The name input opts out of autosave through data-no-autosave, and maxlength caps typed
        // names at 200 characters in the browser.
        jteOutput.writeContent("</button>\n    <div class=\"te-pl-new__form\" data-pl-new-form hidden>\n        <input type=\"text\" class=\"te-input te-pl-filter te-pl-newname\" data-pl-new-name data-no-autosave=\"1\" maxlength=\"200\" autocomplete=\"off\"");
        var newNameLabel = Messages.t("track_editor.playlists.new_name");
        if (TemplateUtils.isAttributeRendered(newNameLabel)) {
            jteOutput.writeContent(" aria-label=\"");
            jteOutput.setContext("input", "aria-label");
            jteOutput.writeUserContent(newNameLabel);
            jteOutput.setContext("input", null);
            jteOutput.writeContent("\"");
        }
        var newNamePlaceholder = Messages.t("track_editor.playlists.new_name");
        if (TemplateUtils.isAttributeRendered(newNamePlaceholder)) {
            jteOutput.writeContent(" placeholder=\"");
            jteOutput.setContext("input", "placeholder");
            jteOutput.writeUserContent(newNamePlaceholder);
            jteOutput.setContext("input", null);
            jteOutput.writeContent("\"");
        }
        // hx-swap beforeend adds the server response inside the list after the existing rows, and
        // hx-disabled-elt disables this button while the request is in flight.
        jteOutput.writeContent(">\n        <button type=\"button\" class=\"btn-primary btn-sm\" data-action=\"playlist-create\"\n                hx-post=\"/tracks/editor/playlists/create\" hx-target=\"#te-pl-list\" hx-swap=\"beforeend\" hx-disabled-elt=\"this\">");
        jteOutput.setContext("button", null);
        jteOutput.writeUserContent(Messages.t("track_editor.playlists.create"));
        jteOutput.writeContent("</button>\n        <button type=\"button\" class=\"btn-secondary btn-sm\" data-action=\"playlist-new-cancel\">");
        jteOutput.setContext("button", null);
        jteOutput.writeUserContent(Messages.t("action.cancel"));
        jteOutput.writeContent("</button>\n        <p class=\"te-pl-new__hint\">");
        jteOutput.setContext("p", null);
        jteOutput.writeUserContent(Messages.t("track_editor.playlists.new_hint"));
        jteOutput.writeContent("</p>\n    </div>\n</div>\n");
    }
    public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
        // A missing view key passes null, which fails at the first view.multi() call.
        render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.TrackEditorView)params.get("view"));
    }
}
