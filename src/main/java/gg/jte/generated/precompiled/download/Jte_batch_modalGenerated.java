/*
 * Writes the markup for a batch download dialog as one HTML stream, mixing fixed text with labels
 * looked up through Messages.t. The dialog has four steps (loading, choice, progress, done), each
 * with a body section and a matching footer. Only the choice section and choice footer are written
 * without the hidden attribute, which matches the dialog's initial data-state of "choice". The
 * method only writes markup. Showing, hiding or filling the sections, rows, counters and menu is
 * left to whatever reads the data-batch-* hooks afterwards. renderMap forwards to render, so both
 * entry points produce the same markup.
 */
package gg.jte.generated.precompiled.download;

import fr.zalritia.diggo.lib.web.Messages;

@SuppressWarnings("unchecked")
public final class Jte_batch_modalGenerated {
	/**
	 * Template path this class renders, kept as a public constant beside the render methods.
	 */
	public static final String JTE_NAME = "download/_batch_modal.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,17,17,17,23,23,23,24,24,24,30,30,30,31,31,31,32,32,32,33,33,33,34,34,34,51,51,51,56,56,56,61,61,61,76,76,76,77,77,77,78,78,78,79,79,79,80,80,80,81,81,81,86,86,86,90,92,92,92,95,95,95,95,95,95,95,95,95,95,95,95,95,95,95,95,95,103,103,103,104,104,104,111,111,111,112,112,112,119,119,119,120,120,120,125,125,125,129,129,129,130,130,130,134,134,134,135,135,135,136,136,136,139,0,0,0,0,0};
	/**
	 * Builds the output strictly top to bottom. Each localized label is preceded by setContext, so
	 * writeUserContent escapes it for the element or attribute it lands in. The result depends
	 * only on what Messages.t returns for each key.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor) {
		// The dialog's aria-labelledby points at the strong element with id batch-dl-title, so the
		// two ids must change together. The title, subtitle, cover and error paragraph start
		// empty, and the error paragraph starts hidden.
		jteOutput.writeContent("\n<dialog id=\"batch-dl-modal\" class=\"batch-dl-modal\" aria-labelledby=\"batch-dl-title\"\n        data-batch-modal data-state=\"choice\">\n  <header class=\"batch-dl-head\">\n    <span class=\"batch-dl-cover\" data-batch-cover></span>\n    <div class=\"batch-dl-meta\">\n      <strong id=\"batch-dl-title\" class=\"batch-dl-title\" data-batch-title></strong>\n      <span class=\"batch-dl-sub\" data-batch-sub></span>\n    </div>\n  </header>\n  <div class=\"batch-dl-body\">\n    <p class=\"alt-dl-box alt-dl-box--danger\" data-batch-error role=\"alert\" hidden></p>\n\n    <section class=\"batch-dl-step\" data-batch-step=\"loading\" hidden>\n      <p class=\"batch-dl-loading\" role=\"status\">\n        <i class=\"fa-solid fa-circle-notch fa-spin\" aria-hidden=\"true\" data-batch-loading-spinner></i>\n        <span data-batch-loading-text>");
		// Declares element content inside a span and no attribute, so the following label is
		// escaped as text rather than as an attribute value.
		jteOutput.setContext("span", null);
		// Loading text is the only initial content of the loading step, whose section is written
		// hidden.
		jteOutput.writeUserContent(Messages.t("js.batch.loading"));
		// The choice step's bulk buttons are told apart only by data-batch-action, "all-skip" and
		// "all-download". The labels are just display text.
		jteOutput.writeContent("</span>\n      </p>\n    </section>\n\n    <section class=\"batch-dl-step\" data-batch-step=\"choice\">\n      <div class=\"batch-dl-bulk\">\n        <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"all-skip\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.all.skip"));
		jteOutput.writeContent("</button>\n        <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"all-download\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.all.download"));
		// Writes the column headers in the order cover, title, artist, status, choice. The cover
		// header is wrapped in a visually-hidden span, so it is read by assistive technology but
		// not shown. The tbody written below is empty, so the table starts with no rows.
		jteOutput.writeContent("</button>\n      </div>\n      <div class=\"batch-dl-table-wrap\">\n        <table class=\"batch-dl-table\">\n          <thead>\n            <tr>\n              <th><span class=\"visually-hidden\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.col.cover"));
		jteOutput.writeContent("</span></th>\n              <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("js.batch.col.title"));
		jteOutput.writeContent("</th>\n              <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("js.batch.col.artist"));
		jteOutput.writeContent("</th>\n              <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("js.batch.col.status"));
		jteOutput.writeContent("</th>\n              <th>");
		jteOutput.setContext("th", null);
		jteOutput.writeUserContent(Messages.t("js.batch.col.choice"));
		// The progress step starts at "0 %" with three bar segments and three stage items keyed
		// DOWNLOAD, IMPORT and ANALYSE. The same three keys appear in data-batch-seg, data-stage
		// and data-batch-stage, so renaming a stage means editing all of them.
		jteOutput.writeContent("</th>\n            </tr>\n          </thead>\n          <tbody data-batch-rows></tbody>\n        </table>\n      </div>\n    </section>\n\n    <section class=\"batch-dl-step\" data-batch-step=\"progress\" hidden>\n      <p class=\"batch-dl-pct\" data-batch-pct>0 %</p>\n      <div class=\"batch-dl-bar\" data-batch-bar>\n        <span class=\"batch-dl-seg\" data-batch-seg=\"DOWNLOAD\" data-stage=\"DOWNLOAD\"></span>\n        <span class=\"batch-dl-seg\" data-batch-seg=\"IMPORT\" data-stage=\"IMPORT\"></span>\n        <span class=\"batch-dl-seg\" data-batch-seg=\"ANALYSE\" data-stage=\"ANALYSE\"></span>\n      </div>\n      <ol class=\"batch-dl-stages\">\n        <li class=\"batch-dl-stage\" data-batch-stage=\"DOWNLOAD\">\n          <span class=\"batch-dl-stage-name\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.stage.DOWNLOAD"));
		jteOutput.writeContent("</span>\n          <span class=\"batch-dl-latest\" data-batch-latest>—</span>\n          <span class=\"batch-dl-pill\" data-batch-pill>0</span>\n        </li>\n        <li class=\"batch-dl-stage\" data-batch-stage=\"IMPORT\">\n          <span class=\"batch-dl-stage-name\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.stage.IMPORT"));
		jteOutput.writeContent("</span>\n          <span class=\"batch-dl-latest\" data-batch-latest>—</span>\n          <span class=\"batch-dl-pill\" data-batch-pill>0</span>\n        </li>\n        <li class=\"batch-dl-stage\" data-batch-stage=\"ANALYSE\">\n          <span class=\"batch-dl-stage-name\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.stage.ANALYSE"));
		// Every stage item starts with "—" as its latest entry and 0 in its pill. The done step
		// starts with an empty failure list and a hidden title and "more" line.
		jteOutput.writeContent("</span>\n          <span class=\"batch-dl-latest\" data-batch-latest>—</span>\n          <span class=\"batch-dl-pill\" data-batch-pill>0</span>\n        </li>\n      </ol>\n      <p class=\"batch-dl-last\" data-batch-last></p>\n    </section>\n\n    <section class=\"batch-dl-step\" data-batch-step=\"done\" hidden>\n      <h3 class=\"batch-dl-subtitle\" data-batch-failures-title hidden></h3>\n      <ol class=\"batch-dl-failures\" data-batch-failures></ol>\n      <p class=\"batch-dl-more\" data-batch-more hidden></p>\n    </section>\n\n    <ul class=\"batch-dl-counters\" data-batch-counters hidden>\n      <li data-batch-counter=\"downloaded\"><span data-batch-count=\"downloaded\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.downloaded"));
		jteOutput.writeContent("</li>\n      <li data-batch-counter=\"imported\"><span data-batch-count=\"imported\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.imported"));
		// Of the six counters, only "analysed" is written hidden. Each counter starts its count
		// span at 0 before its label.
		jteOutput.writeContent("</li>\n      <li data-batch-counter=\"analysed\" hidden><span data-batch-count=\"analysed\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.analysed"));
		jteOutput.writeContent("</li>\n      <li data-batch-counter=\"skipped\"><span data-batch-count=\"skipped\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.skipped"));
		jteOutput.writeContent("</li>\n      <li data-batch-counter=\"cached\"><span data-batch-count=\"cached\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.cached"));
		jteOutput.writeContent("</li>\n      <li data-batch-counter=\"failed\"><span data-batch-count=\"failed\">0</span> ");
		jteOutput.setContext("li", null);
		jteOutput.writeUserContent(Messages.t("js.batch.counter.failed"));
		// The loading footer carries only a close button. The close action is also written in the
		// choice and done footers, but with a different label key in the choice footer.
		jteOutput.writeContent("</li>\n    </ul>\n  </div>\n\n  <footer class=\"batch-dl-foot\" data-batch-footer=\"loading\" hidden>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"close\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.close"));
		jteOutput.writeContent("</button>\n  </footer>\n\n  <footer class=\"batch-dl-foot\" data-batch-footer=\"choice\">\n    ");
		// Opens the split button. The primary action is "start" and the caret toggles the menu
		// through aria-controls="batch-dl-menu", which must match the menu div's id written
		// further down.
		jteOutput.writeContent("\n    <div class=\"te-save-split batch-dl-split\">\n      <button type=\"button\" class=\"btn-primary\" data-batch-action=\"start\" data-batch-primary>");
		jteOutput.setContext("button", null);
		// Passes 0 as the single argument after the key. How that argument shows up in the label
		// depends on Messages.t.
		jteOutput.writeUserContent(Messages.t("js.batch.start.auto", 0));
		jteOutput.writeContent("</button>\n      <button type=\"button\" class=\"btn-primary te-save-caret\" data-batch-action=\"menu\" data-batch-caret\n              aria-haspopup=\"menu\" aria-expanded=\"false\" aria-controls=\"batch-dl-menu\"\n             ");
		// The title attribute is written only when isAttributeRendered accepts the looked-up
		// value. Otherwise neither the name nor the quotes are emitted, leaving the button tag
		// well formed.
		var __jte_html_attribute_0 = Messages.t("js.batch.menu.label");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
			jteOutput.writeContent(" title=\"");
			// Switches escaping to attribute mode for the title value, so quotes in a translation
			// cannot end the attribute early.
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(__jte_html_attribute_0);
			// Resets the context to the button's element content before writing the closing quote,
			// so later text is escaped as content again.
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// Looks up the same key a second time for aria-label. The two attributes are checked and
		// written independently, so each can be omitted on its own.
		var __jte_html_attribute_1 = Messages.t("js.batch.menu.label");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_1);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The menu starts hidden and offers three radio-style options keyed by data-batch-mode.
		// AUTO is written with aria-checked="true" and the others with "false", so AUTO is the
		// initial selection the primary button's label refers to.
		jteOutput.writeContent(">\n        <i class=\"fa-solid fa-caret-down\" aria-hidden=\"true\"></i>\n      </button>\n      <div class=\"te-save-menu batch-dl-menu\" id=\"batch-dl-menu\" data-batch-menu hidden role=\"menu\">\n        <button type=\"button\" class=\"te-save-option\" role=\"menuitemradio\" data-batch-action=\"choose\" data-batch-mode=\"AUTO\"\n                aria-checked=\"true\">\n          <i class=\"fa-solid fa-check te-save-check\" aria-hidden=\"true\"></i>\n          <span class=\"te-save-option-copy\">\n            <span class=\"te-save-option-title\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.auto.title"));
		jteOutput.writeContent("</span>\n            <span class=\"te-save-option-hint\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.auto.hint"));
		// The AUTO_ANALYZE option follows the same layout as AUTO: a check icon, then a title span
		// and a hint span, each escaped as span content.
		jteOutput.writeContent("</span>\n          </span>\n        </button>\n        <button type=\"button\" class=\"te-save-option\" role=\"menuitemradio\" data-batch-action=\"choose\" data-batch-mode=\"AUTO_ANALYZE\"\n                aria-checked=\"false\">\n          <i class=\"fa-solid fa-check te-save-check\" aria-hidden=\"true\"></i>\n          <span class=\"te-save-option-copy\">\n            <span class=\"te-save-option-title\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.auto_analyze.title"));
		jteOutput.writeContent("</span>\n            <span class=\"te-save-option-hint\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.auto_analyze.hint"));
		jteOutput.writeContent("</span>\n          </span>\n        </button>\n        <button type=\"button\" class=\"te-save-option\" role=\"menuitemradio\" data-batch-action=\"choose\" data-batch-mode=\"ONE_BY_ONE\"\n                aria-checked=\"false\">\n          <i class=\"fa-solid fa-check te-save-check\" aria-hidden=\"true\"></i>\n          <span class=\"te-save-option-copy\">\n            <span class=\"te-save-option-title\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.one_by_one.title"));
		jteOutput.writeContent("</span>\n            <span class=\"te-save-option-hint\">");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(Messages.t("js.batch.option.one_by_one.hint"));
		// This close button sits in the visible choice footer but uses the cancel label. Its
		// data-batch-action is the same "close" used by the loading and done footers.
		jteOutput.writeContent("</span>\n          </span>\n        </button>\n      </div>\n    </div>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"close\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.cancel"));
		// The progress footer offers "cancel-run" and "reduce", which are distinct actions from
		// "close".
		jteOutput.writeContent("</button>\n  </footer>\n\n  <footer class=\"batch-dl-foot\" data-batch-footer=\"progress\" hidden>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"cancel-run\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.cancel_run"));
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"reduce\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.reduce"));
		// The done footer writes close visibly, while retry and complete are written hidden. Only
		// close is usable unless something later removes the hidden attribute.
		jteOutput.writeContent("</button>\n  </footer>\n\n  <footer class=\"batch-dl-foot\" data-batch-footer=\"done\" hidden>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"close\">");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.close"));
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-secondary\" data-batch-action=\"retry\" hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.retry"));
		jteOutput.writeContent("</button>\n    <button type=\"button\" class=\"btn-primary\" data-batch-action=\"complete\" hidden>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("js.batch.complete"));
		// Closes the footer and the dialog. Every element opened earlier in the stream is closed
		// here, so the output is a single self-contained dialog element.
		jteOutput.writeContent("</button>\n  </footer>\n</dialog>\n");
	}
	/**
	 * Map-based entry point that forwards straight to render. The output is the same whatever the
	 * map holds, since render reads nothing from it.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor);
	}
}
