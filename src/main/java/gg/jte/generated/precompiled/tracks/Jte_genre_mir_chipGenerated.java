/*
 * Renders one genre chip button whose class modifier comes from the chip's confidence, in one of
 * two modes. With pick false, it posts the chip's hx-vals to /tracks/{trackId}/set-genre. It then
 * takes #track-editable from the response and swaps it in for the current #track-editable. With
 * pick true, those five htmx attributes are left out and the button instead carries data-genre and
 * aria-pressed, so it acts as a toggle. In both modes the title joins a localized caption and the
 * chip tooltip on two lines, and the label is the button text.
 */
package gg.jte.generated.precompiled.tracks;

import fr.zalritia.diggo.lib.genre.MirGenreChip;
import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.Map;

public final class Jte_genre_mir_chipGenerated {
	public static final String JTE_NAME = "tracks/_genre_mir_chip.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,7,7,7,7,8,8,8,8,8,8,8,8,8,9,9,9,9,9,9,9,9,9,10,10,10,10,10,10,10,10,10,11,11,11,11,11,11,11,11,11,12,12,12,12,12,12,12,12,12,13,13,13,13,14,14,14,14,15,15,15,15,15,15,15,15,15,16,16,16,16,16,16,16,16,16,16,16,16,17,0,0,2,3,4,5,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, MirGenreChip chip, String trackId, boolean pick, boolean pressed) {
		jteOutput.writeContent("<button type=\"button\"\n        class=\"genre-mir-chip genre-mir-chip--");
		jteOutput.setContext("button", "class");
		jteOutput.writeUserContent(chip.confidence().cssModifier());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"\n       ");
		// Each htmx attribute value is null in pick mode, and isAttributeRendered then skips the
		// whole attribute rather than writing it empty. trackId is used only here, so a null
		// trackId with pick false yields "/tracks/null/set-genre".
		var hxPost = pick ? null : "/tracks/" + trackId + "/set-genre";
		if (TemplateUtils.isAttributeRendered(hxPost)) {
			jteOutput.writeContent(" hx-post=\"");
			jteOutput.setContext("button", "hx-post");
			jteOutput.writeUserContent(hxPost);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		// The chip's hx-vals text is written in hx-vals attribute context, so its quotes are
		// escaped inside the double-quoted attribute.
		var hxVals = pick ? null : chip.hxVals();
		if (TemplateUtils.isAttributeRendered(hxVals)) {
			jteOutput.writeContent(" hx-vals=\"");
			jteOutput.setContext("button", "hx-vals");
			jteOutput.writeUserContent(hxVals);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		// hx-target and hx-select use the same selector, so the #track-editable element is pulled
		// from the response and replaces the page's element of that id, given outerHTML.
		var hxTarget = pick ? null : "#track-editable";
		if (TemplateUtils.isAttributeRendered(hxTarget)) {
			jteOutput.writeContent(" hx-target=\"");
			jteOutput.setContext("button", "hx-target");
			jteOutput.writeUserContent(hxTarget);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var hxSwap = pick ? null : "outerHTML";
		if (TemplateUtils.isAttributeRendered(hxSwap)) {
			jteOutput.writeContent(" hx-swap=\"");
			jteOutput.setContext("button", "hx-swap");
			jteOutput.writeUserContent(hxSwap);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		var hxSelect = pick ? null : "#track-editable";
		if (TemplateUtils.isAttributeRendered(hxSelect)) {
			jteOutput.writeContent(" hx-select=\"");
			jteOutput.setContext("button", "hx-select");
			jteOutput.writeUserContent(hxSelect);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The title is written in two parts with a literal newline between them, and both parts
		// are escaped in title attribute context. The result is caption line, then tooltip line.
		jteOutput.writeContent("\n        title=\"");
		jteOutput.setContext("button", "title");
		jteOutput.writeUserContent(Messages.t("tracks.mir_genre_chips"));
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\n");
		jteOutput.setContext("button", "title");
		jteOutput.writeUserContent(chip.tooltip());
		jteOutput.setContext("button", null);
		jteOutput.writeContent("\"\n       ");
		var dataGenre = pick ? chip.label() : null;
		if (TemplateUtils.isAttributeRendered(dataGenre)) {
			jteOutput.writeContent(" data-genre=\"");
			jteOutput.setContext("button", "data-genre");
			jteOutput.writeUserContent(dataGenre);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		// This nested ternary gives three outcomes: pick and pressed yield "true", pick alone
		// yields "false", and no pick yields null, which omits aria-pressed. So pressed is ignored
		// outside pick mode.
		var ariaPressed = pick ? pressed ? "true" : "false" : null;
		if (TemplateUtils.isAttributeRendered(ariaPressed)) {
			jteOutput.writeContent(" aria-pressed=\"");
			jteOutput.setContext("button", "aria-pressed");
			jteOutput.writeUserContent(ariaPressed);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(chip.label());
		jteOutput.writeContent("</button>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		var chip = (MirGenreChip)params.get("chip");
		// trackId, pick and pressed are optional. A missing key falls back to null, false or
		// false. A chip is required, because a null chip fails at the first confidence() call.
		var trackId = (String)params.getOrDefault("trackId", null);
		var pick = (boolean)params.getOrDefault("pick", false);
		var pressed = (boolean)params.getOrDefault("pressed", false);
		render(jteOutput, jteHtmlInterceptor, chip, trackId, pick, pressed);
	}
}
