/*
 * Writes a 16 by 16 quality icon for an audio track and takes its CSS class and image source from
 * AudioQualityView for the given quality. The empty alt and aria-hidden mark the icon as
 * decorative, so the title tooltip is its only visible text.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.web.AudioQualityView;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_audio_quality_signalGenerated {
	public static final String JTE_NAME = "tracks/_audio_quality_signal.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,6,6,6,6,7,7,7,7,7,7,7,7,7,9,9,9,9,9,9,9,9,9,11,0,0,3,4,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, AudioQuality quality, String title) {
		jteOutput.writeContent("\n<img class=\"audio-quality-signal ");
		jteOutput.setContext("img", "class");
		jteOutput.writeUserContent(AudioQualityView.cssClass(quality));
		jteOutput.setContext("img", null);
		jteOutput.writeContent("\"\n    ");
		// A null icon source leaves the img without a src attribute, while its class is still
		// written.
		String iconSrc = AudioQualityView.iconSrc(quality);
		if (TemplateUtils.isAttributeRendered(iconSrc)) {
			jteOutput.writeContent(" src=\"");
			jteOutput.setContext("img", "src");
			jteOutput.writeUserContent(iconSrc);
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n     width=\"16\" height=\"16\" alt=\"\"\n    ");
		String titleAttr = title;
		// The title attribute is left out when title is null.
		if (TemplateUtils.isAttributeRendered(titleAttr)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("img", "title");
			jteOutput.writeUserContent(titleAttr);
			jteOutput.setContext("img", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n     aria-hidden=\"true\">\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// Both parameters are read without defaults, so absent keys pass null.
		render(jteOutput, jteHtmlInterceptor, (AudioQuality)params.get("quality"), (String)params.get("title"));
	}
}
