/*
 * Writes the HTML for a single `<dialog>` element straight into the given jte output. The dialog
 * has a header, a body with progress steps, static and editable metadata fields, a duplicate and
 * source picker, hidden error messages, and a footer of buttons. The `mode` string decides most of
 * the layout. When it equals "replace", the dialog starts in a confirm state with the progress
 * section and Close button hidden and the primary button shown. Any other mode starts straight in
 * progress. `analysisAvailable` adds a third step segment and label. `renderMap` unpacks a
 * parameter map and delegates to `render`, which is the only method holding logic.
 */
package gg.jte.generated.precompiled.tracks.editor;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.runtime.TemplateUtils;

import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_download_modalGenerated {
	/**
	 * Relative path of the template whose markup `render` writes, public so it can be read without
	 * an instance.
	 */
	public static final String JTE_NAME = "tracks/editor/_download_modal.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,17,17,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,19,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,20,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,24,24,24,25,25,25,26,26,26,26,26,26,26,26,26,26,26,26,26,26,26,26,28,28,28,31,31,33,33,33,33,33,33,33,33,34,34,34,36,36,37,37,37,37,37,39,39,39,39,42,42,42,43,43,43,44,44,44,44,44,44,44,47,47,47,47,47,47,48,48,48,48,48,48,49,49,49,49,49,49,50,50,50,51,51,51,52,52,52,52,52,52,52,52,52,52,52,52,55,55,55,57,57,57,59,59,59,60,60,60,61,61,61,63,63,63,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,64,65,65,65,66,66,66,66,66,66,66,66,66,68,68,68,68,68,68,68,68,68,69,69,69,69,69,69,69,69,69,79,79,79,80,80,80,90,90,90,95,95,95,96,96,96,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,98,103,103,103,106,106,106,116,116,117,117,117,118,118,119,119,119,120,120,121,121,121,122,122,122,123,123,124,124,124,125,125,126,126,126,127,127,128,128,128,129,129,129,130,130,130,131,131,131,136,136,136,136,136,136,136,136,137,137,137,138,138,138,138,138,138,138,138,139,139,139,140,140,140,141,141,141,142,142,142,143,143,143,146,0,0,2,3,4,5,6,7,8,9,10,11,12,13,14,15,0,0,0};
	/**
	 * Writes the whole dialog in one pass, strictly top to bottom, so the order of calls is the
	 * order of the HTML. `mode` must be non-null, and `currentQuality` must be non-null whenever
	 * `mode` is "replace". Text goes through `writeUserContent` after a `setContext` call, so jte
	 * escapes each value for the tag or attribute it lands in. Fixed markup goes through
	 * `writeContent` unescaped.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String trackId, String source, String sourceName, String sourceIcon, String url, String shortUrl, String mode, String title, String artist, String cover, String durationText, String currentQuality, String currentDurationText, boolean analysisAvailable) {
		jteOutput.writeContent("\n");
		// Computed once and reused for the data-state, the pill label, the confirm section and
		// three footer toggles. A null `mode` throws `NullPointerException` here, after the
		// leading newline has already been written.
		boolean isReplace = mode.equals("replace");
		// The opening tag is left open on purpose; the data attributes below are appended to it
		// until the `>` is written further down.
		jteOutput.writeContent("\n<dialog id=\"alt-dl-modal\" class=\"alt-dl-modal\" aria-labelledby=\"alt-dl-title\"\n        data-alt-dl-modal");
		// Each optional attribute follows the same pattern. The value is tested with
		// `TemplateUtils.isAttributeRendered`, so a null `trackId` drops the whole `data-track-id`
		// attribute instead of writing an empty one. The context is set to this attribute for
		// escaping, then reset to the element.
		var __jte_html_attribute_0 = trackId;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" data-track-id=\"");
			jteOutput.setContext("dialog", "data-track-id");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_1 = source;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" data-source=\"");
			jteOutput.setContext("dialog", "data-source");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_2 = url;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" data-url=\"");
			jteOutput.setContext("dialog", "data-url");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		// Repeats the raw `mode` string for the page, while `isReplace` above has already fixed
		// the server-side layout. For example "replace" appears verbatim here.
		var __jte_html_attribute_3 = mode;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
			jteOutput.writeContent(" data-mode=\"");
			jteOutput.setContext("dialog", "data-mode");
			jteOutput.writeUserContent(__jte_html_attribute_3);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n       ");
		// Turning the boolean into text means this attribute is always present, reading "false"
		// rather than being absent when analysis is off.
		var __jte_html_attribute_4 = analysisAvailable ? "true" : "false";
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
			jteOutput.writeContent(" data-analysis=\"");
			jteOutput.setContext("dialog", "data-analysis");
			jteOutput.writeUserContent(__jte_html_attribute_4);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		// Initial state: `mode` "replace" gives `data-state="confirm"`, and any other mode such as
		// "alongside" gives "starting". The hidden flags on the confirm and progress sections
		// below match this choice.
		var __jte_html_attribute_5 = isReplace ? "confirm" : "starting";
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
			jteOutput.writeContent(" data-state=\"");
			jteOutput.setContext("dialog", "data-state");
			jteOutput.writeUserContent(__jte_html_attribute_5);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		// Closes the dialog's opening tag, so every dialog attribute has to be written before this
		// point.
		jteOutput.writeContent(">\n  <header class=\"alt-dl-head\">\n    <span class=\"alt-dl-cover\">");
		// A null `cover` falls back to a placeholder span with a music icon; any non-null value,
		// including an empty string, takes the image branch.
		if (cover != null) {
			jteOutput.writeContent("<img class=\"track-artwork\"");
			var __jte_html_attribute_6 = cover;
			if (TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("img", "src");
				jteOutput.writeUserContent(__jte_html_attribute_6);
				jteOutput.setContext("img", null);
				jteOutput.writeContent("\"");
			}
			// `referrerpolicy="no-referrer"` makes the browser send no Referer header when
			// fetching the cover image.
			jteOutput.writeContent(" alt=\"\" referrerpolicy=\"no-referrer\">");
		} else {
			jteOutput.writeContent("<span class=\"track-artwork alternative-cover-placeholder\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>");
		}
		jteOutput.writeContent("</span>\n    <div class=\"alt-dl-meta\">\n      <strong id=\"alt-dl-title\" class=\"alt-dl-title\">");
		// Resets to element-body context so `title` is escaped as text inside `<strong>`. The same
		// `title` is written again in the static fields list.
		jteOutput.setContext("strong", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</strong>\n      <span class=\"alt-dl-artist\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(artist);
		jteOutput.writeContent("</span>\n      <span class=\"alt-dl-source\"><i class=\"alt-dl-source-logo ");
		// `sourceIcon` is appended inside the `class` attribute after the fixed
		// `alt-dl-source-logo` class, so its value adds class names. The quote written two lines
		// down closes that attribute.
		jteOutput.setContext("i", "class");
		jteOutput.writeUserContent(sourceIcon);
		jteOutput.setContext("i", null);
		jteOutput.writeContent("\"");
		// The same `source` value is written a second time, here on the icon, independent of the
		// copy on the dialog element.
		var __jte_html_attribute_7 = source;
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
			jteOutput.writeContent(" data-source=\"");
			jteOutput.setContext("i", "data-source");
			jteOutput.writeUserContent(__jte_html_attribute_7);
			jteOutput.setContext("i", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" aria-hidden=\"true\"></i>");
		jteOutput.setContext("span", null);
		// `shortUrl` is written as plain text right after the icon, inside the source span.
		jteOutput.writeUserContent(shortUrl);
		jteOutput.writeContent("</span>\n    </div>\n    <span class=\"alt-dl-pill\" data-alt-dl-pill>");
		jteOutput.setContext("span", null);
		// The pill shows one of two messages picked by `isReplace`, so the visible mode label
		// always matches the layout chosen above.
		jteOutput.writeUserContent(Messages.t(isReplace ? "alt_dl.mode.replace" : "alt_dl.mode.alongside"));
		jteOutput.writeContent("</span>\n  </header>\n  <div class=\"alt-dl-body\">\n    ");
		// The confirm section exists in the markup only in replace mode; in other modes there is
		// nothing to show or hide.
		if (isReplace) {
			jteOutput.writeContent("\n    <section class=\"alt-dl-confirm\" data-alt-dl-confirm>\n      <p class=\"alt-dl-facts\">");
			// The quality text and its separator are written only when non-empty. For example
			// "FLAC" produces "FLAC · " before the duration sentence, while "" leaves just the
			// duration. A null value throws `NullPointerException` here.
			if (!currentQuality.isEmpty()) {
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(currentQuality);
				jteOutput.writeContent(" · ");
			}
			jteOutput.setContext("p", null);
			// Both durations are passed as message arguments, the current one first and the new
			// `durationText` second; the message text decides how they read.
			jteOutput.writeUserContent(Messages.t("alt_dl.confirm.duration", currentDurationText, durationText));
			jteOutput.writeContent("</p>\n      <p class=\"alt-dl-note alt-dl-note--warn\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.confirm.note"));
			jteOutput.writeContent("</p>\n    </section>\n    ");
		}
		jteOutput.writeContent("\n    <section class=\"alt-dl-progress\" data-alt-dl-progress");
		// In replace mode the progress section starts hidden behind the confirm section. Otherwise
		// it is visible from the first paint, matching the "starting" state.
		if (isReplace) {
			jteOutput.writeContent(" hidden");
		}
		// The download and import segments are always written; the analyze segment is added only
		// when analysis is available. This gives 3 segments instead of 2.
		jteOutput.writeContent(">\n      <ol class=\"alt-dl-steps\" data-alt-dl-steps>\n        <li class=\"alt-dl-seg\" data-step=\"download\"></li><li class=\"alt-dl-seg\" data-step=\"import\"></li>");
		if (analysisAvailable) {
			jteOutput.writeContent("<li class=\"alt-dl-seg\" data-step=\"analyze\"></li>");
		}
		jteOutput.writeContent("\n      </ol>\n      <ol class=\"alt-dl-step-labels\" data-alt-dl-labels>\n        <li data-step-label=\"download\"><span class=\"alt-dl-num\" aria-hidden=\"true\">1</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.step.download"));
		jteOutput.writeContent("</li>\n        <li data-step-label=\"import\"><span class=\"alt-dl-num\" aria-hidden=\"true\">2</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.step.import"));
		jteOutput.writeContent("</li>\n        ");
		// Uses the same condition as the segment list, so the number of labels always equals the
		// number of segments (2 or 3).
		if (analysisAvailable) {
			jteOutput.writeContent("<li data-step-label=\"analyze\"><span class=\"alt-dl-num\" aria-hidden=\"true\">3</span> ");
			jteOutput.setContext("li", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.step.analyze"));
			jteOutput.writeContent("</li>");
		}
		// Read-only field list. Title, artist and duration are filled now, while bpm, key and
		// genre start empty with the `alt-dl-skeleton` class.
		jteOutput.writeContent("\n      </ol>\n      <dl class=\"alt-dl-fields\" data-alt-dl-static data-alt-dl-fields>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.title"));
		jteOutput.writeContent("</dt><dd data-field=\"title\">");
		jteOutput.setContext("dd", null);
		jteOutput.writeUserContent(title);
		jteOutput.writeContent("</dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.artist"));
		jteOutput.writeContent("</dt><dd data-field=\"artist\">");
		jteOutput.setContext("dd", null);
		jteOutput.writeUserContent(artist);
		jteOutput.writeContent("</dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.duration"));
		jteOutput.writeContent("</dt><dd data-field=\"duration\">");
		jteOutput.setContext("dd", null);
		jteOutput.writeUserContent(durationText);
		jteOutput.writeContent("</dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.bpm"));
		jteOutput.writeContent("</dt><dd data-field=\"bpm\" class=\"alt-dl-skeleton\"></dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.key"));
		jteOutput.writeContent("</dt><dd data-field=\"key\" class=\"alt-dl-skeleton\"></dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.genre"));
		jteOutput.writeContent("</dt><dd data-field=\"genre\" class=\"alt-dl-skeleton\"");
		// The same message is looked up again below for the genre input's placeholder, so both
		// places show identical text.
		var __jte_html_attribute_8 = Messages.t("alt_dl.field.genre_todo");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
			jteOutput.writeContent(" data-todo=\"");
			jteOutput.setContext("dd", "data-todo");
			jteOutput.writeUserContent(__jte_html_attribute_8);
			jteOutput.setContext("dd", null);
			jteOutput.writeContent("\"");
		}
		// The editable field list starts hidden. Its inputs are written empty, and each names its
		// field in upper case via `data-alt-dl-input`. `aria-describedby` points at the save-error
		// paragraph written further down.
		jteOutput.writeContent("></dd>\n      </dl>\n      <dl class=\"alt-dl-fields alt-dl-fields--edit\" data-alt-dl-edit hidden>\n        <dt><label for=\"alt-dl-in-title\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.title"));
		jteOutput.writeContent("</label></dt>\n        <dd><input type=\"text\" id=\"alt-dl-in-title\" class=\"field-input alt-dl-input\" data-alt-dl-input=\"TITLE\" autocomplete=\"off\" aria-describedby=\"alt-dl-save-error\"></dd>\n        <dt><label for=\"alt-dl-in-artist\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.artist"));
		// The artist input is marked as a combobox whose `aria-controls` names the artist
		// suggestion listbox written after this list.
		jteOutput.writeContent("</label></dt>\n        <dd><input type=\"text\" id=\"alt-dl-in-artist\" class=\"field-input alt-dl-input\" data-alt-dl-input=\"ARTIST\" autocomplete=\"off\" aria-describedby=\"alt-dl-save-error\" role=\"combobox\" aria-autocomplete=\"list\" aria-expanded=\"false\" aria-controls=\"alt-dl-suggest-artist\" data-suggest-key=\"artist\"></dd>\n        <dt>");
		jteOutput.setContext("dt", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.duration"));
		// Duration is shown in an `<output>`, not an `<input>`, so it cannot be edited in this
		// form; it repeats `durationText`.
		jteOutput.writeContent("</dt>\n        <dd><output class=\"alt-dl-input alt-dl-input--static\" data-alt-dl-duration>");
		jteOutput.setContext("output", null);
		jteOutput.writeUserContent(durationText);
		jteOutput.writeContent("</output></dd>\n        <dt><label for=\"alt-dl-in-bpm\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.bpm"));
		// The BPM input allows at most 5 characters with a decimal keypad hint, so "128.5" just
		// fits. The key input below caps at 3 characters.
		jteOutput.writeContent("</label></dt>\n        <dd><input type=\"text\" id=\"alt-dl-in-bpm\" class=\"field-input alt-dl-input alt-dl-input--mono\" data-alt-dl-input=\"BPM\" inputmode=\"decimal\" maxlength=\"5\" autocomplete=\"off\" aria-describedby=\"alt-dl-save-error\"></dd>\n        <dt><label for=\"alt-dl-in-key\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.key"));
		jteOutput.writeContent("</label></dt>\n        <dd class=\"alt-dl-keyrow\"><input type=\"text\" id=\"alt-dl-in-key\" class=\"field-input alt-dl-input\" data-alt-dl-input=\"KEY\" maxlength=\"3\" autocomplete=\"off\" aria-describedby=\"alt-dl-save-error\"><button type=\"button\" class=\"te-icon-btn alt-dl-key-clear\" data-alt-dl-clear");
		// The clear button's `aria-label` and `title` come from the same message key, looked up
		// twice.
		var __jte_html_attribute_9 = Messages.t("track_editor.field.clear");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_9);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_10 = Messages.t("track_editor.field.clear");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_10);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-delete-left\" aria-hidden=\"true\"></i></button><button type=\"button\" class=\"te-icon-btn te-chevron alt-dl-key-chevron\" data-alt-dl-wheel aria-haspopup=\"dialog\"");
		// The wheel button declares `aria-haspopup="dialog"` and again takes its `aria-label` and
		// `title` from a single message key.
		var __jte_html_attribute_11 = Messages.t("alt_dl.edit.wheel");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_11)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_11);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_12 = Messages.t("alt_dl.edit.wheel");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_12)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_12);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-chevron-down\" aria-hidden=\"true\"></i></button></dd>\n        <dt><label for=\"alt-dl-in-genre\">");
		jteOutput.setContext("label", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.field.genre"));
		jteOutput.writeContent("</label></dt>\n        <dd><input type=\"text\" id=\"alt-dl-in-genre\" class=\"field-input alt-dl-input\" data-alt-dl-input=\"GENRE\"");
		var __jte_html_attribute_13 = Messages.t("alt_dl.field.genre_todo");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_13)) {
			jteOutput.writeContent(" placeholder=\"");
			jteOutput.setContext("input", "placeholder");
			jteOutput.writeUserContent(__jte_html_attribute_13);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		// Both suggestion listboxes start hidden and empty, labelled with the same field names
		// used in the lists. Their ids match the `aria-controls` on the artist and genre inputs.
		jteOutput.writeContent(" autocomplete=\"off\" aria-describedby=\"alt-dl-save-error\" role=\"combobox\" aria-autocomplete=\"list\" aria-expanded=\"false\" aria-controls=\"alt-dl-suggest-genre\" data-suggest-key=\"genre\"></dd>\n      </dl>\n      <div class=\"grid-suggest\" id=\"alt-dl-suggest-artist\" role=\"listbox\"");
		var __jte_html_attribute_14 = Messages.t("alt_dl.field.artist");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_14)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_14);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(" hidden></div>\n      <div class=\"grid-suggest\" id=\"alt-dl-suggest-genre\" role=\"listbox\"");
		var __jte_html_attribute_15 = Messages.t("alt_dl.field.genre");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_15)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("div", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_15);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		// Written as one fixed block: the hidden saved and save-error boxes, and a progress bar
		// declared with a 0 to 100 range. The block also opens the hidden duplicates section,
		// whose lead has separate hidden one and many variants.
		jteOutput.writeContent(" hidden></div>\n      <p class=\"alt-dl-box alt-dl-box--success\" data-alt-dl-saved role=\"status\" hidden></p>\n      <p class=\"alt-dl-box alt-dl-box--danger\" id=\"alt-dl-save-error\" data-alt-dl-save-error role=\"alert\" hidden></p>\n      <div class=\"alt-dl-meter\" data-alt-dl-meter>\n        <div class=\"alt-dl-caption-row\"><span data-alt-dl-caption></span><span data-alt-dl-percent></span></div>\n        <div class=\"alt-dl-bar\" data-alt-dl-bar role=\"progressbar\" aria-valuemin=\"0\" aria-valuemax=\"100\"><span class=\"alt-dl-bar-fill\" data-alt-dl-fill></span></div>\n      </div>\n      <section class=\"alt-dl-duplicates\" data-alt-dl-duplicates hidden>\n        <div data-alt-dl-dup-part>\n          <p class=\"alt-dl-dup-lead\" data-alt-dl-dup-lead></p>\n          <span data-alt-dl-dup-lead-one hidden>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.dup.lead.one"));
		jteOutput.writeContent("</span>\n          <span data-alt-dl-dup-lead-many hidden>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.dup.lead.many"));
		// Rows inside `<template>` are inert HTML and are not displayed. Each duplicate row
		// carries an image, a placeholder, a title, a score, meta text and a `data-alt-dl-same`
		// button.
		jteOutput.writeContent("</span>\n          <ul class=\"alt-dl-dup-list\" data-alt-dl-dup-list></ul>\n          <template data-alt-dl-dup-row>\n            <li class=\"alt-dl-dup-row\">\n              <img class=\"track-artwork alt-dl-dup-cover\" data-alt-dl-dup-cover alt=\"\" referrerpolicy=\"no-referrer\">\n              <span class=\"alt-dl-dup-cover alt-dl-dup-placeholder\" data-alt-dl-dup-placeholder hidden aria-hidden=\"true\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n              <span class=\"alt-dl-dup-body\">\n                <span class=\"alt-dl-dup-head\"><strong class=\"alt-dl-dup-title\" data-alt-dl-dup-title></strong><span class=\"alt-dl-dup-score\" data-alt-dl-dup-score></span></span>\n                <span class=\"alt-dl-dup-meta\" data-alt-dl-dup-meta></span>\n              </span>\n              <button type=\"button\" class=\"btn-candidate-pick\" data-alt-dl-same>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.same"));
		// The sources block sits inside the duplicates section, so it stays hidden while that
		// section is hidden. It has a default lead and a hidden "probable" lead.
		jteOutput.writeContent("</button>\n            </li>\n          </template>\n        </div>\n        <section class=\"alt-dl-sources\" data-alt-dl-sources hidden>\n          <p class=\"alt-dl-dup-lead\" data-alt-dl-source-lead>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.src.lead"));
		jteOutput.writeContent("</p>\n          <p class=\"alt-dl-dup-lead\" data-alt-dl-source-lead-probable hidden>");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("alternatives.download.probable.lead"));
		jteOutput.writeContent("</p>\n          <ul class=\"alt-dl-dup-list\" data-alt-dl-source-list></ul>\n          <template data-alt-dl-source-row");
		// Four match labels are stored as data attributes on the source-row template, each dropped
		// if its message is rejected by `isAttributeRendered`.
		var __jte_html_attribute_16 = Messages.t("discover.search.match.title");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_16)) {
			jteOutput.writeContent(" data-match-title=\"");
			jteOutput.setContext("template", "data-match-title");
			jteOutput.writeUserContent(__jte_html_attribute_16);
			jteOutput.setContext("template", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_17 = Messages.t("discover.search.match.artist");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_17)) {
			jteOutput.writeContent(" data-match-artist=\"");
			jteOutput.setContext("template", "data-match-artist");
			jteOutput.writeUserContent(__jte_html_attribute_17);
			jteOutput.setContext("template", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_18 = Messages.t("discover.search.match.duration");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_18)) {
			jteOutput.writeContent(" data-match-duration=\"");
			jteOutput.setContext("template", "data-match-duration");
			jteOutput.writeUserContent(__jte_html_attribute_18);
			jteOutput.setContext("template", null);
			jteOutput.writeContent("\"");
		}
		var __jte_html_attribute_19 = Messages.t("discover.search.match.hint");
		if (TemplateUtils.isAttributeRendered(__jte_html_attribute_19)) {
			jteOutput.writeContent(" data-match-hint=\"");
			jteOutput.setContext("template", "data-match-hint");
			jteOutput.writeUserContent(__jte_html_attribute_19);
			jteOutput.setContext("template", null);
			jteOutput.writeContent("\"");
		}
		// The source-row template starts with its cover image and probable badge hidden; only the
		// badge text is localized here.
		jteOutput.writeContent(">\n            <li class=\"alt-dl-dup-row\">\n              <img class=\"track-artwork alt-dl-dup-cover\" data-alt-dl-source-cover alt=\"\" referrerpolicy=\"no-referrer\" hidden>\n              <span class=\"alt-dl-dup-cover alt-dl-dup-placeholder\" data-alt-dl-source-placeholder hidden aria-hidden=\"true\"><i class=\"fa-solid fa-music\" aria-hidden=\"true\"></i></span>\n              <span class=\"alt-dl-dup-body\">\n                <span class=\"alt-dl-dup-head\"><i class=\"alt-dl-source-logo\" data-alt-dl-source-logo aria-hidden=\"true\"></i><strong class=\"alt-dl-dup-title\" data-alt-dl-source-title></strong><span class=\"alt-dl-dup-score\" data-alt-dl-source-provider></span><span class=\"remote-status remote-status--probable\" data-alt-dl-source-probable hidden>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("tracks.remote.probable"));
		jteOutput.writeContent("</span></span>\n                <span class=\"alt-dl-dup-meta\" data-alt-dl-source-meta></span>\n              </span>\n              <button type=\"button\" class=\"btn-candidate-pick\" data-alt-dl-source-pick>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.source"));
		// The success, warning and error boxes and the error detail all start hidden. The per-kind
		// messages sit inside a hidden container, each keyed by `data-alt-dl-kind`.
		jteOutput.writeContent("</button>\n            </li>\n          </template>\n        </section>\n      </section>\n      <p class=\"alt-dl-box alt-dl-box--success\" data-alt-dl-success role=\"status\" hidden></p>\n      <p class=\"alt-dl-box alt-dl-box--warn\" data-alt-dl-warning role=\"alert\" hidden></p>\n      <p class=\"alt-dl-box alt-dl-box--danger\" data-alt-dl-error role=\"alert\" hidden></p>\n      <p class=\"alt-dl-detail\" data-alt-dl-error-detail hidden></p>\n      <span class=\"alt-dl-kind-messages\" hidden>\n        ");
		// The literal is compared first, so a null `source` takes the else branch instead of
		// throwing. Bandcamp gets its own AUTH_REQUIRED text, and every other source gets a
		// generic text filled with `sourceName`.
		if ("bandcamp".equals(source)) {
			jteOutput.writeContent("\n          <span data-alt-dl-kind=\"AUTH_REQUIRED\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.error.AUTH_REQUIRED.bandcamp"));
			jteOutput.writeContent("</span>\n        ");
		} else {
			jteOutput.writeContent("\n          <span data-alt-dl-kind=\"AUTH_REQUIRED\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.error.AUTH_REQUIRED", sourceName));
			jteOutput.writeContent("</span>\n        ");
		}
		// PRIVATE and GEO_BLOCKED use the same message for every source.
		jteOutput.writeContent("\n        <span data-alt-dl-kind=\"PRIVATE\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.PRIVATE"));
		jteOutput.writeContent("</span>\n        <span data-alt-dl-kind=\"GEO_BLOCKED\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.GEO_BLOCKED"));
		jteOutput.writeContent("</span>\n        ");
		// Same split as AUTH_REQUIRED, but the generic PAID_ONLY message takes no source name
		// argument.
		if ("bandcamp".equals(source)) {
			jteOutput.writeContent("\n          <span data-alt-dl-kind=\"PAID_ONLY\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.error.PAID_ONLY.bandcamp"));
			jteOutput.writeContent("</span>\n        ");
		} else {
			jteOutput.writeContent("\n          <span data-alt-dl-kind=\"PAID_ONLY\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("alt_dl.error.PAID_ONLY"));
			jteOutput.writeContent("</span>\n        ");
		}
		// The last three kinds, ending with UNKNOWN, are also source-independent.
		jteOutput.writeContent("\n        <span data-alt-dl-kind=\"UNAVAILABLE\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.UNAVAILABLE"));
		jteOutput.writeContent("</span>\n        <span data-alt-dl-kind=\"NETWORK\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.NETWORK"));
		jteOutput.writeContent("</span>\n        <span data-alt-dl-kind=\"SOURCE_BLOCKED\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.SOURCE_BLOCKED"));
		jteOutput.writeContent("</span>\n        <span data-alt-dl-kind=\"UNKNOWN\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.error.UNKNOWN"));
		// Footer buttons follow. Close starts hidden in replace mode and visible otherwise.
		jteOutput.writeContent("</span>\n      </span>\n    </section>\n  </div>\n  <footer class=\"alt-dl-foot\">\n    <button type=\"button\" class=\"btn-secondary\" data-alt-dl-close");
		if (isReplace) {
			jteOutput.writeContent(" hidden");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.close"));
		// Cancel carries no condition and is written visible in both modes.
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-secondary\" data-alt-dl-cancel>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("action.cancel"));
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-primary\" data-alt-dl-go");
		// The condition is true exactly when `isReplace` is false. For example "alongside" hides
		// this primary button, while "replace" shows it as the confirm action.
		if ((!isReplace ? 1 : 0) != 0) {
			jteOutput.writeContent(" hidden");
		}
		jteOutput.writeContent(">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("deezer.versions.replace"));
		// The settings link starts hidden, is labelled with `sourceName`, and sets
		// `hx-boost="false"` so htmx does not boost it.
		jteOutput.writeContent("</button>\n    <a class=\"btn-primary alt-dl-settings\" data-alt-dl-settings hidden hx-boost=\"false\">");
		jteOutput.setContext("a", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.settings", sourceName));
		// The remaining primary buttons, Anyway and Retry, start hidden.
		jteOutput.writeContent("</a>\n    <button type=\"button\" class=\"btn-primary\" data-alt-dl-anyway hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.anyway"));
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-primary\" data-alt-dl-retry hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.retry"));
		// Save starts both disabled and hidden, so showing it alone does not make it clickable.
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-secondary\" data-alt-dl-save disabled hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.save"));
		// Complete starts hidden; the final write closes the footer and the dialog.
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-primary\" data-alt-dl-complete hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("alt_dl.btn.complete"));
		jteOutput.writeContent("</button>\n  </footer>\n</dialog>\n");
	}
	/**
	 * Pulls each parameter from the map by name and casts it. A value of the wrong type throws
	 * `ClassCastException`. A missing or null `analysisAvailable` throws `NullPointerException`
	 * when unboxed to `boolean`, and a missing `mode` fails inside `render`.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("trackId"), (String)params.get("source"), (String)params.get("sourceName"), (String)params.get("sourceIcon"), (String)params.get("url"), (String)params.get("shortUrl"), (String)params.get("mode"), (String)params.get("title"), (String)params.get("artist"), (String)params.get("cover"), (String)params.get("durationText"), (String)params.get("currentQuality"), (String)params.get("currentDurationText"), (Boolean)params.get("analysisAvailable"));
	}
}
