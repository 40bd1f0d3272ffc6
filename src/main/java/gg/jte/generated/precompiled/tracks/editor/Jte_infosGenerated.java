/*
 * Renders the infos tab from one TrackEditorView: an info banner when the view is in multi mode,
 * then a grid div with one field rendering per entry of view.fields(), each told whether the view
 * is multi.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrackEditorView;

/** Infos tab: an optional multi-selection banner followed by the grid of editable fields. */
@SuppressWarnings("unchecked")
public final class Jte_infosGenerated {
	public static final String JTE_NAME = "tracks/editor/_infos.jte";
    public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,6,6,6,7,7,9,9,10,10,11,11,13,0,0,3,0,0,0};
    public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView view) {
        jteOutput.writeContent("\n");

    
// The banner text comes from the track_editor.multi_banner message; in single mode nothing is
// written here.
if (view.multi()) { 
        jteOutput.writeContent("\n<p class=\"te-banner te-banner--info\" role=\"note\" data-banner=\"multi\">");
        jteOutput.setContext("p", null);
        jteOutput.writeUserContent(Messages.t("track_editor.multi_banner"));
        jteOutput.writeContent("</p>\n");
 } 
        jteOutput.writeContent("\n<div class=\"te-grid\">\n    ");

    
for (TrackEditorView.FieldView f : view.fields()) { 
        jteOutput.writeContent("\n    ");
        // The flag that gated the banner is passed down, so every field renders in the same mode
        // as the tab.
        Jte_fieldGenerated.render(jteOutput, jteHtmlInterceptor, f, view.multi());
        jteOutput.writeContent("\n    ");
 } 
        jteOutput.writeContent("\n</div>\n");
    }
    public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
        // A missing view key passes null, which fails at the first view.multi() call.
        render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.TrackEditorView)params.get("view"));
    }
}
