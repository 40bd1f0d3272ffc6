/*
 * Renders the preview fragment for converting stored musical keys, listing each key change with
 * old and new badges and a track count, plus apply and cancel buttons. Everything sits inside a
 * div with id nk-fragment, which the apply button's hx-select picks out of its response; the
 * result template in this package wraps its output in the same id. With no changes, only a short
 * all-clear message is shown.
 */
package gg.jte.generated.precompiled.cleanup;

import fr.zalritia.diggo.lib.keys.KeyChange;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.generated.precompiled.Jte_camelot_badgeGenerated;
import gg.jte.generated.precompiled.license.Jte_gated_actionGenerated;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.List;
import java.util.Map;

public final class Jtenormalize_keys_previewGenerated {
	public static final String JTE_NAME = "cleanup/normalize_keys_preview.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,9,9,11,11,11,13,13,15,15,15,18,18,18,18,18,18,18,18,18,21,21,23,23,25,25,26,26,26,28,28,32,32,33,33,34,34,40,40,40,42,42,45,45,45,49,49,51,0,0,4,5,6,0,0,0};
	/**
	 * totalTracks feeds the headline message on its own; it is not summed from the rows'
	 * trackCount values.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<KeyChange> changes, int totalTracks, boolean creditsLocked) {
		jteOutput.writeContent("\n<div id=\"nk-fragment\">\n");
		if (changes.isEmpty()) {
			jteOutput.writeContent("\n<div class=\"normalize-empty\">\n    <p>");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.all_ok"));
			jteOutput.writeContent("</p>\n</div>\n");
		} else {
			jteOutput.writeContent("\n<div class=\"normalize-preview\">\n    <p><strong>");
			jteOutput.setContext("strong", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.will_convert", totalTracks));
			jteOutput.writeContent("</strong></p>\n    <table class=\"normalize-table\">\n        <thead>\n            <tr><th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.current_key"));
			jteOutput.writeContent("</th><th></th><th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("cleanup.nk.camelot_key"));
			jteOutput.writeContent("</th><th>");
			jteOutput.setContext("th", null);
			jteOutput.writeUserContent(Messages.t("common.tracks"));
			jteOutput.writeContent("</th></tr>\n        </thead>\n        <tbody>\n            ");
			// Each KeyChange becomes one row: the old key badge, an arrow, the new key badge, then
			// its track count.
			for (var c : changes) {
				jteOutput.writeContent("\n            <tr>\n                <td>");
				Jte_camelot_badgeGenerated.render(jteOutput, jteHtmlInterceptor, c.oldKeyName());
				jteOutput.writeContent("</td>\n                <td>→</td>\n                <td>");
				Jte_camelot_badgeGenerated.render(jteOutput, jteHtmlInterceptor, c.newKeyName());
				jteOutput.writeContent("</td>\n                <td>");
				jteOutput.setContext("td", null);
				jteOutput.writeUserContent(c.trackCount());
				jteOutput.writeContent("</td>\n            </tr>\n            ");
			}
			jteOutput.writeContent("\n        </tbody>\n    </table>\n    <div class=\"normalize-actions\">\n        ");
			// When credits are locked, the gated action component renders in place of the live
			// apply button, with the same label and button class.
			if (creditsLocked) {
				jteOutput.writeContent("\n        ");
				Jte_gated_actionGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("cleanup.nk.apply"), "btn-primary");
				jteOutput.writeContent("\n        ");
			} else {
				// Apply posts to /cleanup/normalize-keys/apply; htmx takes only #nk-fragment from
				// the response and swaps it into the inner HTML of #normalize-keys-panel,
				// replacing this preview.
				jteOutput.writeContent("\n        <button class=\"btn-primary\"\n                hx-post=\"/cleanup/normalize-keys/apply\"\n                hx-target=\"#normalize-keys-panel\"\n                hx-select=\"#nk-fragment\"\n                hx-swap=\"innerHTML\">\n            ");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("cleanup.nk.apply"));
				jteOutput.writeContent("\n        </button>\n        ");
			}
			// Cancel sends no request; it empties the panel in the browser.
			jteOutput.writeContent("\n        <button class=\"btn-secondary\"\n                onclick=\"document.getElementById('normalize-keys-panel').innerHTML=''\">\n            ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("action.cancel"));
			jteOutput.writeContent("\n        </button>\n    </div>\n</div>\n");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * totalTracks and creditsLocked are unboxed for render, so a missing or null entry throws
	 * NullPointerException.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var changes = (List<KeyChange>)params.get("changes");
		var totalTracks = (Integer)params.get("totalTracks");
		var creditsLocked = (Boolean)params.get("creditsLocked");
		render(jteOutput, jteHtmlInterceptor, changes, totalTracks, creditsLocked);
	}
}
