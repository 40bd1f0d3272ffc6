/*
 * Draws the cover preview in one of several forms, chosen by mode. "none" gives a localized
 * no-cover label and "new" gives an image from previewUrl. Any other mode shows the original
 * cover: a tile stack when the selection is mixed, a single /artwork/ image when there is a cover,
 * and the no-cover label otherwise.
 */
package gg.jte.generated.precompiled.tracks.editor;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_cover_previewGenerated {
	public static final String JTE_NAME = "tracks/editor/_cover_preview.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,6,7,0,0,3,4,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.TrackEditorView.CoverView c, String mode) {
		jteOutput.writeContent("\n");
		// The mode checks come first, so "orig", null or any unknown mode falls through to the
		// mixed and hasCover checks. For example, with mode "orig", a mixed selection shows the
		// stack even when hasCover is true.
		if ("none".equals(mode)) {
			jteOutput.writeContent("<span class=\"te-cover-preview__none\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.none"));
			jteOutput.writeContent("</span>");
		} else if ("new".equals(mode)) {
			jteOutput.writeContent("<img class=\"te-cover-preview__img\"");
			var jte0 = c.previewUrl();
			if (TemplateUtils.isAttributeRendered(jte0)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(jte0);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" alt=\"\">");
		} else if (c.mixed()) {
			jteOutput.writeContent("<div class=\"te-cover-stack\" aria-hidden=\"true\">");
			for (var tile : c.stack()) {
				// An empty tile string becomes a placeholder span. A non-empty tile is appended to
				// the /artwork/ path, and if the image fails to load, its onerror handler removes
				// the src and restyles the tile as a placeholder.
				if (tile.isEmpty()) {
					jteOutput.writeContent("<span class=\"te-cover-stack__tile te-cover-stack__tile--placeholder\"></span>");
				} else {
					jteOutput.writeContent("<img class=\"te-cover-stack__tile\" src=\"/artwork/");
					jteOutput.setContext("img", "src");
					jteOutput.writeUserContent(tile);
					jteOutput.setContext("img", null);
					jteOutput.writeContent("\" alt=\"\" onerror=\"this.removeAttribute('src');this.classList.add('te-cover-stack__tile--placeholder')\">");
				}
			}
			jteOutput.writeContent("</div>");
		} else if (c.hasCover()) {
			// The single image is addressed by imageTrackId. data-none carries the localized label
			// so that the onerror handler can swap the broken image for a span with the same class
			// as the no-cover label.
			jteOutput.writeContent("<img class=\"te-cover-preview__img\" src=\"/artwork/");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(c.imageTrackId());
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\" alt=\"\"");
			var jte1 = fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.none");
			if (TemplateUtils.isAttributeRendered(jte1)) {
				jteOutput.writeContent(" data-none=\"");
				jteOutput.setContext("img", "data-none");
				jteOutput.writeUserContent(jte1);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" onerror=\"var s=document.createElement('span');s.className='te-cover-preview__none';s.textContent=this.dataset.none;this.replaceWith(s)\">");
		} else {
			jteOutput.writeContent("<span class=\"te-cover-preview__none\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("track_editor.cover.none"));
			jteOutput.writeContent("</span>");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * A missing "mode" passes null, which render treats like "orig".
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.TrackEditorView.CoverView c = (fr.zalritia.diggo.lib.web.TrackEditorView.CoverView)params.get("c");
		String mode = (String)params.get("mode");
		render(jteOutput, jteHtmlInterceptor, c, mode);
	}
}
