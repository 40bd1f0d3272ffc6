/*
 * Writes the fill tab's markup in one pass. It first asks ArtworkLoader whether the track can take
 * artwork, then opens the root div with attributes taken from the track and that answer. It passes
 * the same output and interceptor to the proposals grid renderer for the inner content, then
 * embeds the merge payload as a JSON script and closes the div. renderMap is the untyped entry
 * point: it unpacks a parameter map into the typed render call.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.artwork.ArtworkLoader;

import gg.jte.generated.precompiled.tracks.Jte_proposals_gridGenerated;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

/**
 * Fill tab: the proposals grid rendered inline within the editor. The whole body sits in a
 * {@code .proposals-editor-root} carrying {@code data-track-id} and {@code data-artwork-embeddable}
 * (whether artwork may be assigned to the track), followed by the {@code #proposals-json} blob.
 */
@SuppressWarnings("unchecked")
public final class Jte_fillGenerated {
	public static final String JTE_NAME = "tracks/editor/_fill.jte";
    public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,16,16,17,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,20,20,21,21,21,23,0,0,9,10,11,12,13,14,0,0,0};
    public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.model.Track track, fr.zalritia.diggo.lib.web.TrackProposalView proposal, fr.zalritia.diggo.lib.web.ProposalGrid grid, java.util.List<fr.zalritia.diggo.lib.web.ProposalSourceStatView> sourceStats, fr.zalritia.diggo.lib.web.ProposalMergeScriptPayload proposalsJson, java.util.Map<java.lang.String,java.util.List<fr.zalritia.diggo.core.enrich.SuggestedValue>> fieldSuggestions) {
        jteOutput.writeContent("\n");
 // The answer is computed before any attribute is written, so it stays fixed for the whole render;
 // data-artwork-embeddable is its only use.
 boolean canAssignArtwork = ArtworkLoader.canAssignArtwork(track); 
        jteOutput.writeContent("\n");
        jteOutput.writeContent("\n<div class=\"proposals-editor-root\" data-mode=\"editor\"");
        var trackId = track.id();
        // The attribute and its quotes are written only when TemplateUtils.isAttributeRendered
        // accepts the id, so the div can open without data-track-id.
        if (TemplateUtils.isAttributeRendered(trackId)) {
            jteOutput.writeContent(" data-track-id=\"");
            jteOutput.setContext("div", "data-track-id");
            jteOutput.writeUserContent(trackId);
            jteOutput.setContext("div", null);
            jteOutput.writeContent("\"");
        }
        var artworkEmbeddable = canAssignArtwork;
        // For a boolean this check follows the value itself, so the attribute appears, with the
        // text true, only when artwork can be assigned; otherwise it is left out rather than
        // written as false.
        if (TemplateUtils.isAttributeRendered(artworkEmbeddable)) {
            jteOutput.writeContent(" data-artwork-embeddable=\"");
            jteOutput.setContext("div", "data-artwork-embeddable");
            jteOutput.writeUserContent(artworkEmbeddable);
            jteOutput.setContext("div", null);
            jteOutput.writeContent("\"");
        }
        jteOutput.writeContent(">\n    ");
        Jte_proposals_gridGenerated.render(jteOutput, jteHtmlInterceptor, track, proposal, grid, sourceStats, fieldSuggestions);
        jteOutput.writeContent("\n    <script type=\"application/json\" id=\"proposals-json\">");
        // The script context makes the next user content escaped for a script body rather than as
        // HTML element text.
        jteOutput.setContext("script", null);
        jteOutput.writeUserContent(proposalsJson);
        jteOutput.writeContent("</script>\n</div>\n");
    }
    public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
        // Each key is cast to its parameter type, so a value of the wrong type throws
        // ClassCastException and an absent key passes null. Only fieldSuggestions falls back to an
        // empty immutable map when its key is missing; if that key is present with a null value,
        // null is still passed.
        render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.model.Track)params.get("track"), (fr.zalritia.diggo.lib.web.TrackProposalView)params.get("proposal"), (fr.zalritia.diggo.lib.web.ProposalGrid)params.get("grid"), (java.util.List<fr.zalritia.diggo.lib.web.ProposalSourceStatView>)params.get("sourceStats"), (fr.zalritia.diggo.lib.web.ProposalMergeScriptPayload)params.get("proposalsJson"), (java.util.Map<java.lang.String,java.util.List<fr.zalritia.diggo.core.enrich.SuggestedValue>>)params.getOrDefault("fieldSuggestions", Map.of()));
    }
}
