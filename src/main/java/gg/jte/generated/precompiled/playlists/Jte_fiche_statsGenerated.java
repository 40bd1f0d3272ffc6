/*
 * Writes a playlist's stat tiles: track count and compact total duration always, then average BPM
 * and an optional audio-quality tile only when isFolder is false. Each tile is a label span
 * holding a localized string and a value span. The quality tile appears only when a median quality
 * is supplied; its tooltip comes from AudioQualityView using the median kbps, and
 * Jte_audio_quality_signalGenerated writes the signal markup into the value span.
 */
package gg.jte.generated.precompiled.playlists;

import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.lib.model.AudioQuality;
import fr.zalritia.diggo.lib.util.DurationFormat;
import fr.zalritia.diggo.lib.web.AudioQualityView;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.tracks.Jte_audio_quality_signalGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Locale;
import java.util.Map;

public final class Jte_fiche_statsGenerated {
	public static final String JTE_NAME = "playlists/_fiche_stats.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,0,0,0,0,0,0,12,12,12,12,12,12,13,13,13,13,13,13,14,14,15,15,15,15,15,15,16,16,17,17,18,18,18,18,18,19,19,20,20,21,0,0,7,8,9,10,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, PlaylistStats stats, boolean isFolder, AudioQuality playlistMedianQuality, Integer playlistMedianKbps) {
		jteOutput.writeContent("\n<div class=\"fiche-stat fiche-stat--count\"><span class=\"fiche-stat-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("playlists.stats.count"));
		jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(stats.trackCount());
		jteOutput.writeContent("</span></div>\n<div class=\"fiche-stat fiche-stat--duration\"><span class=\"fiche-stat-label\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("playlists.stats.duration"));
		jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
		jteOutput.setContext("span", null);
		// The duration is shown only in DurationFormat.formatCompact form.
		jteOutput.writeUserContent(DurationFormat.formatCompact(stats.totalDuration()));
		jteOutput.writeContent("</span></div>\n");
		if (!isFolder) {
			jteOutput.writeContent("\n<div class=\"fiche-stat fiche-stat--avg-bpm\"><span class=\"fiche-stat-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("playlists.stats.avg_bpm"));
			jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
			jteOutput.setContext("span", null);
			// Locale.ROOT keeps a dot as the decimal separator whatever the default locale, so
			// 123.46 prints as 123.5 and never 123,5; a null average prints an em dash.
			jteOutput.writeUserContent(stats.averageBpm() != null
                    ? String.format(Locale.ROOT, "%.1f", stats.averageBpm())
                    : "—");
			jteOutput.writeContent("</span></div>\n");
			if (playlistMedianQuality != null) {
				jteOutput.writeContent("\n");
				// playlistMedianKbps is passed as is, possibly null; only the quality decides
				// whether the tile appears.
				var audioQualityTooltip = AudioQualityView.playlistMedianTooltip(playlistMedianKbps);
				jteOutput.writeContent("\n<div class=\"fiche-stat fiche-stat-audio-quality fiche-stat--audio-quality\"><span class=\"fiche-stat-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("common.audio_quality"));
				jteOutput.writeContent("</span><span class=\"fiche-stat-value\">");
				// No setContext precedes this call; the signal template writes its own markup
				// straight into the open value span.
				Jte_audio_quality_signalGenerated.render(jteOutput, jteHtmlInterceptor, playlistMedianQuality, audioQualityTooltip);
				jteOutput.writeContent("</span></div>\n");
			}
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// getOrDefault with a null default acts like get, so both audio-quality keys are optional;
		// a missing isFolder key unboxes null and throws NullPointerException.
		render(jteOutput, jteHtmlInterceptor, (PlaylistStats)params.get("stats"),(Boolean)params.get("isFolder"),(AudioQuality)params.getOrDefault("playlistMedianQuality", null),(Integer)params.getOrDefault("playlistMedianKbps", null));
	}
}
