/*
 * Chooses a page title, then calls the main layout with an anonymous HtmlContent whose writeTo
 * renders the editor dialog. The layout therefore decides where the dialog is written instead of
 * the dialog being written before the layout. renderMap supplies defaults for every parameter
 * except view.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;

/**
 * Standalone track editor page: renders the shared editor dialog ({@link Jte_dialogGenerated}) inside the
 * main layout, titled with the view's title or, when there is none, the generic editor label.
 */
@SuppressWarnings("unchecked")
public final class JtepageGenerated {
	public static final String JTE_NAME = "tracks/editor/page.jte";
    public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,11,11,11,12,12,13,13,13,14,0,0,3,4,5,6,7,8,9,0,0,0};
    public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView view, java.lang.String initialTab, java.lang.String initialVersions, boolean initialFind, java.lang.String navQs, java.lang.String from, java.lang.String closeHref) {
        jteOutput.writeContent("\n");
        // The title falls back when the view is empty, or its title is null or blank; a title of "
        // " therefore yields the track_editor.aria message.
        var title = (!view.empty() && view.title() != null && !view.title().isBlank()) ? view.title()
                : Messages.t("track_editor.aria");
        gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, title, new gg.jte.html.HtmlContent() {
            @Override
            public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
                jteOutput.writeContent("\n    ");
                // Apart from the fixed true and "SAVE", the dialog receives render's own
                // parameters unchanged.
                Jte_dialogGenerated.render(jteOutput, jteHtmlInterceptor, view, true, initialTab, initialVersions, initialFind, navQs, from, closeHref, "SAVE");
                jteOutput.writeContent("\n");
            }
        }, false);
        jteOutput.writeContent("\n");
    }
    /**
     * The string parameters default to "" and initialFind to false; view has no default and
     * arrives as null when absent.
     */
    public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
        render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.TrackEditorView)params.get("view"), (java.lang.String)params.getOrDefault("initialTab", ""), (java.lang.String)params.getOrDefault("initialVersions", ""), (boolean)params.getOrDefault("initialFind", false), (java.lang.String)params.getOrDefault("navQs", ""), (java.lang.String)params.getOrDefault("from", ""), (java.lang.String)params.getOrDefault("closeHref", ""));
    }
}
