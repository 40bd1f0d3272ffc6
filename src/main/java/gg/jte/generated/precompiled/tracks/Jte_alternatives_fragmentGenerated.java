/*
 * Renders the whole alternatives panel for one track inside the #track-alternatives div. It first
 * picks a VersionMatrix, then writes the head, matrix and tail sections in that order, each
 * through its own renderer. A prebuilt matrix from the caller is reused as is; otherwise one is
 * built here from the view, the web results, a local-provider flag and the filter, sort and
 * direction. The tail receives the count of hidden local alternatives so it can offer a restore
 * button.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.web.AlternativesView;
import fr.zalritia.diggo.lib.web.VersionMatrix;
import fr.zalritia.diggo.lib.web.WebAlternativesView;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

public final class Jte_alternatives_fragmentGenerated {
	public static final String JTE_NAME = "tracks/_alternatives_fragment.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,15,15,16,16,17,17,20,20,21,21,22,22,24,0,0,5,6,7,8,9,10,11,12,13,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, AlternativesView alternatives, boolean possibleOpen, WebAlternativesView web, String filter, String sort, String dir, String originTitle, VersionMatrix prebuilt, boolean editor) {
		jteOutput.writeContent("\n");
		
    String providerId = WebLayoutInfo.libraryProviderId();
    
	jteOutput.writeContent("\n");
	// The constant is the receiver, so a null provider id gives false instead of throwing.
	boolean localProvider = "rekordbox".equals(providerId) || "filesystem".equals(providerId);
    
	jteOutput.writeContent("\n");
	// When prebuilt is non-null, filter, sort, dir and originTitle have no effect on the matrix.
	VersionMatrix matrix = prebuilt != null
                ? prebuilt
                : VersionMatrix.build(
                        alternatives.trackId(), alternatives, web, localProvider,
                        filter, sort, dir, originTitle);
		
	jteOutput.writeContent("\n\n<div id=\"track-alternatives\" data-keep-scroll>\n    ");
	Jte_alternatives_headGenerated.render(jteOutput, jteHtmlInterceptor, web, editor);
	jteOutput.writeContent("\n    ");
	Jte_alternatives_matrixGenerated.render(jteOutput, jteHtmlInterceptor, matrix, web, possibleOpen);
	jteOutput.writeContent("\n    ");
	// alternatives is dereferenced here even when a prebuilt matrix was given, so it must not be
	// null.
	Jte_alternatives_tailGenerated.render(jteOutput, jteHtmlInterceptor, web, alternatives.hiddenCount(), editor);
	jteOutput.writeContent("\n</div>\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Absent keys fall back to filter "all", sort "duration", dir "desc", an empty web view
		// and no prebuilt matrix; alternatives has no default.
		render(jteOutput, jteHtmlInterceptor, (AlternativesView)params.get("alternatives"), (boolean)params.getOrDefault("possibleOpen", false), (WebAlternativesView)params.getOrDefault("web", WebAlternativesView.none("")), (String)params.getOrDefault("filter", "all"), (String)params.getOrDefault("sort", "duration"), (String)params.getOrDefault("dir", "desc"), (String)params.getOrDefault("originTitle", ""), (VersionMatrix)params.getOrDefault("prebuilt", null), (boolean)params.getOrDefault("editor", false));
	}
}
