/*
 * Renders the developer logs page as HTML inside the shared layout under the title "Logs". The
 * body is a toolbar and then the log list. The toolbar holds a form that posts a persisted log
 * level to /dev/logs/level, a GET form that filters the display by minimum level, and download,
 * clear and refresh controls. The list is delegated to the fragment renderer inside #dev-logs, and
 * a script keeps that list scrolled. The level string runs through every part: it picks the
 * selected display option, travels as a hidden field on both POST forms, and builds the refresh
 * button's URL so a refresh keeps the same filter. renderMap unpacks a parameter map into the same
 * call.
 */
package gg.jte.generated.precompiled.developer;

public final class JtelogsGenerated {

	public static final String JTE_NAME = "developer/logs.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,5,5,5,10,10,12,12,12,12,12,12,12,12,12,12,12,12,14,14,14,14,14,14,14,14,14,18,18,20,20,22,22,23,23,25,25,27,27,28,28,30,30,32,32,38,38,40,40,42,42,43,43,45,45,47,47,48,48,50,50,52,52,53,53,55,55,57,57,58,58,60,60,62,62,63,63,65,65,67,67,68,68,70,70,72,72,79,79,79,79,79,79,79,79,79,89,89,89,89,89,89,89,89,89,98,98,137,137,137,138,0,0,0,1,2,3,0,0,0};
	/**
	 * Both level and diggoLevel must be non-null, because isEmpty and equals are called on them
	 * directly and a null throws NullPointerException. An empty level means no display filter. The
	 * entries list is not read here; it is handed unchanged to the fragment renderer.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<fr.zalritia.diggo.core.InMemoryLogBuffer.LogEntry> entries, String level, String diggoLevel, String logFilePath) {
		jteOutput.writeContent("\n");
		// The page body is an anonymous HtmlContent, and the layout calls its writeTo when it
		// reaches its content slot. The whole markup below is therefore written in the layout's
		// order, not at this point in render.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, "Logs", new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// hx-disinherit="select" stops elements inside this div from inheriting an
				// hx-select attribute set on an ancestor. The refresh button also sets
				// hx-select="unset" explicitly.
				jteOutput.writeContent("\n<div class=\"stats-page\" hx-disinherit=\"select\">\n    <h2 class=\"stats-page-title\">Application logs</h2>\n    <p class=\"settings-hint\"><a href=\"/dev\" class=\"back-link\">← Back to Dev</a></p>\n\n    ");
				// Worked values: an empty level gives "/dev/logs/fragment", and level "WARN" gives
				// "/dev/logs/fragment?level=WARN". The string is escaped later when it is written
				// into the hx-get attribute.
				var fragmentUrl = level.isEmpty() ? "/dev/logs/fragment" : "/dev/logs/fragment?level=" + level;
				jteOutput.writeContent("\n    <div class=\"dev-logs-toolbar\">\n        <code class=\"dev-logs-path\"");
				var __jte_html_attribute_0 = logFilePath;
				// The title attribute, name and quotes included, is written only when the runtime
				// check accepts the value. Otherwise the tag closes with no title at all.
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" title=\"");
					// setContext tells the output which element and attribute the next user
					// content lands in, so writeUserContent escapes it for an attribute value.
					// Resetting the context to (code, null) afterwards returns to element-body
					// escaping for the text that follows.
					jteOutput.setContext("code", "title");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("code", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("code", null);
				jteOutput.writeUserContent(logFilePath);
				// hx-boost="false" makes this form, and the other two marked the same way, do an
				// ordinary full-page submit instead of an htmx-boosted request.
				jteOutput.writeContent("</code>\n        <form method=\"post\" action=\"/dev/logs/level\" class=\"dev-logs-filter\" hx-boost=\"false\">\n            <input type=\"hidden\" name=\"level\"");
				// The current display filter is posted in a hidden field alongside the level
				// change.
				var __jte_html_attribute_1 = level;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// The select submits its form on change, so the form needs no submit button.
				jteOutput.writeContent(">\n            <label for=\"diggo-log-level\" class=\"visually-hidden\">Diggo log level</label>\n            <select id=\"diggo-log-level\" name=\"diggoLevel\" class=\"field-input\" title=\"Diggo log level (persisted)\"\n                    onchange=\"this.form.submit()\">\n                ");
				// The three checks use exact, case-sensitive equals, so at most one option is
				// marked selected. For any other diggoLevel value none is marked, and the browser
				// falls back to showing the first option, INFO.
				if (diggoLevel.equals("INFO")) {
					jteOutput.writeContent("\n                <option value=\"INFO\" selected>Diggo: INFO</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"INFO\">Diggo: INFO</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (diggoLevel.equals("DEBUG")) {
					jteOutput.writeContent("\n                <option value=\"DEBUG\" selected>Diggo: DEBUG</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"DEBUG\">Diggo: DEBUG</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (diggoLevel.equals("TRACE")) {
					jteOutput.writeContent("\n                <option value=\"TRACE\" selected>Diggo: TRACE</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"TRACE\">Diggo: TRACE</option>\n                ");
				}
				jteOutput.writeContent("\n            </select>\n        </form>\n        <form method=\"get\" action=\"/dev/logs\" class=\"dev-logs-filter\" hx-boost=\"false\">\n            <label for=\"log-level\" class=\"visually-hidden\">Display min level</label>\n            <select id=\"log-level\" name=\"level\" class=\"field-input\" title=\"Display min level\" onchange=\"this.form.submit()\">\n                ");
				// The "All" option has the value "", so choosing it submits level= and comes back
				// as an empty level, which selects this option again.
				if (level.isEmpty()) {
					jteOutput.writeContent("\n                <option value=\"\" selected>Display: All</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"\">Display: All</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				// Seven exact comparisons follow, one per option value. Because the values differ,
				// at most one option gets selected. An unrecognised level such as "warn" matches
				// none of them, and the browser then shows the first option.
				if (level.equals("TRACE")) {
					jteOutput.writeContent("\n                <option value=\"TRACE\" selected>Display: TRACE</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"TRACE\">Display: TRACE</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (level.equals("DEBUG")) {
					jteOutput.writeContent("\n                <option value=\"DEBUG\" selected>Display: DEBUG</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"DEBUG\">Display: DEBUG</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (level.equals("INFO")) {
					jteOutput.writeContent("\n                <option value=\"INFO\" selected>Display: INFO</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"INFO\">Display: INFO</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (level.equals("WARN")) {
					jteOutput.writeContent("\n                <option value=\"WARN\" selected>Display: WARN</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"WARN\">Display: WARN</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (level.equals("ERROR")) {
					jteOutput.writeContent("\n                <option value=\"ERROR\" selected>Display: ERROR</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"ERROR\">Display: ERROR</option>\n                ");
				}
				jteOutput.writeContent("\n                ");
				if (level.equals("FATAL")) {
					jteOutput.writeContent("\n                <option value=\"FATAL\" selected>Display: FATAL</option>\n                ");
				} else {
					jteOutput.writeContent("\n                <option value=\"FATAL\">Display: FATAL</option>\n                ");
				}
				// The clear form repeats the hidden level field, taken from the same level value
				// as the first form.
				jteOutput.writeContent("\n            </select>\n        </form>\n        <a class=\"btn-pencil\" href=\"/dev/logs/download\" title=\"Download log file\" aria-label=\"Download log file\">\n            <i class=\"fa-solid fa-download\"></i>\n        </a>\n        <form method=\"post\" action=\"/dev/logs/clear\" class=\"dev-logs-icon-form\" hx-boost=\"false\">\n            <input type=\"hidden\" name=\"level\"");
				var __jte_html_attribute_2 = level;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_2);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// The refresh button swaps only the inner HTML of #dev-logs with the response from
				// fragmentUrl, so the toolbar and its form state stay in place.
				jteOutput.writeContent(">\n            <button type=\"submit\" class=\"btn-pencil\" title=\"Clear buffer\" aria-label=\"Clear buffer\">\n                <i class=\"fa-solid fa-eraser\"></i>\n            </button>\n        </form>\n        <button type=\"button\"\n                class=\"btn-pencil\"\n                id=\"dev-logs-refresh\"\n                title=\"Refresh\"\n                aria-label=\"Refresh\"\n               ");
				var __jte_html_attribute_3 = fragmentUrl;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" hx-get=\"");
					jteOutput.setContext("button", "hx-get");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n                hx-target=\"#dev-logs\"\n                hx-select=\"unset\"\n                hx-swap=\"innerHTML\">\n            <i class=\"fa-solid fa-arrow-rotate-left\"></i>\n        </button>\n    </div>\n\n    <div id=\"dev-logs\">\n        ");
				// The first list on page load comes from the same fragment renderer, called
				// directly with the same level and path. Refreshed content therefore goes into a
				// container that already has the same structure.
				gg.jte.generated.precompiled.developer.Jte_logs_fragmentGenerated.render(jteOutput, jteHtmlInterceptor, entries, level, logFilePath);
				// The script scrolls the log pre to the end on load and again after every htmx
				// swap into #dev-logs, because a swap replaces the pre and resets its scroll. The
				// jump buttons are handled by one click listener on body using closest(). This is
				// delegation: buttons replaced by a swap still work, where listeners bound to the
				// buttons themselves would be lost.
				jteOutput.writeContent("\n    </div>\n    <script>\n        (function () {\n            function logsPre() {\n                return document.getElementById('dev-logs-pre');\n            }\n            function scrollDevLogsToEnd() {\n                var el = logsPre();\n                if (el) {\n                    el.scrollTop = el.scrollHeight;\n                }\n            }\n            function scrollDevLogsToTop() {\n                var el = logsPre();\n                if (el) {\n                    el.scrollTop = 0;\n                }\n            }\n            scrollDevLogsToEnd();\n            document.body.addEventListener('htmx:afterSwap', function (evt) {\n                if (evt.detail && evt.detail.target && evt.detail.target.id === 'dev-logs') {\n                    scrollDevLogsToEnd();\n                }\n            });\n            document.body.addEventListener('click', function (evt) {\n                var btn = evt.target.closest('#dev-logs-jump-top, #dev-logs-jump-bottom');\n                if (!btn) {\n                    return;\n                }\n                if (btn.id === 'dev-logs-jump-top') {\n                    scrollDevLogsToTop();\n                } else {\n                    scrollDevLogsToEnd();\n                }\n            });\n        })();\n    </script>\n</div>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}

	/**
	 * Each parameter is an unchecked cast from the map. A value of the wrong type throws
	 * ClassCastException, and a missing key yields null. A null level or diggoLevel then fails
	 * inside render.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		JtelogsGenerated.render(jteOutput, jteHtmlInterceptor, (java.util.List<fr.zalritia.diggo.core.InMemoryLogBuffer.LogEntry>)params.get("entries"), (String)params.get("level"), (String)params.get("diggoLevel"), (String)params.get("logFilePath"));
	}
}
