/*
 * Renders the developer log viewer: a pre block with one colored span per buffered log entry, plus
 * buttons to jump to the top and bottom. An entry without HTTP data is written as its formatted
 * line. An entry with HTTP data is rebuilt from a prefix, status and method badges, the duration
 * and the part of the message that starts at the request target. Free text is escaped by
 * WebHtmlEscape.text and then written raw, while class suffixes go through jte's attribute
 * escaping.
 */
package gg.jte.generated.precompiled.developer;

import fr.zalritia.diggo.core.InMemoryLogBuffer;
import fr.zalritia.diggo.lib.logging.HttpAccessLog;
import fr.zalritia.diggo.lib.web.WebHtmlEscape;

public final class Jte_logs_fragmentGenerated {
	public static final String JTE_NAME = "developer/_logs_fragment.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,22,24,0,0,3,4,5,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<InMemoryLogBuffer.LogEntry> entries, String level, String logFilePath) {
		// Spans are appended right after the opening pre tag and nothing is written between them,
		// so the pre content is exactly the entries joined together.
		jteOutput.writeContent("\n<div class=\"dev-logs-panel\">\n    <button type=\"button\"\n            class=\"dev-logs-jump dev-logs-jump-top\"\n            id=\"dev-logs-jump-top\"\n            title=\"Jump to top\"\n            aria-label=\"Jump to top\">\n        <i class=\"fa-solid fa-arrow-up\"></i>\n    </button>\n    <button type=\"button\"\n            class=\"dev-logs-jump dev-logs-jump-bottom\"\n            id=\"dev-logs-jump-bottom\"\n            title=\"Jump to bottom\"\n            aria-label=\"Jump to bottom\">\n        <i class=\"fa-solid fa-arrow-down\"></i>\n    </button>\n    <pre class=\"dev-logs-pre\" id=\"dev-logs-pre\">");
		for (var entry : entries) {
			// A null http() selects the plain layout, and any other value selects the badge
			// layout.
			if (entry.http() == null) {
				jteOutput.writeContent("<span class=\"dev-log-line level-");
				jteOutput.setContext("span", "class");
				// The level is lowercased into a class suffix, so "WARN" gives the class
				// level-warn.
				jteOutput.writeUserContent(entry.level().toLowerCase());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				// formatted() is already escaped by WebHtmlEscape.text, which is why it goes
				// through writeUnsafeContent instead of being escaped a second time.
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.formatted()));
				jteOutput.writeContent("</span>");
			} else {
				jteOutput.writeContent("<span class=\"dev-log-line level-");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(entry.level().toLowerCase());
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				// Only the prefix of the entry is written here. The rest of the line is built from
				// the http() fields.
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.prefix()));
				jteOutput.writeContent("🌐 <span class=\"http-badge http-status-");
				jteOutput.setContext("span", "class");
				// statusClass turns the status into the badge's class suffix, and the status
				// itself is written below as the badge text.
				jteOutput.writeUserContent(HttpAccessLog.statusClass(entry.http().status()));
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.http().status()));
				jteOutput.writeContent("</span> | ");
				jteOutput.setContext("span", null);
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.http().duration()));
				jteOutput.writeContent(" | <span class=\"http-badge http-method-");
				jteOutput.setContext("span", "class");
				jteOutput.writeUserContent(HttpAccessLog.methodClass(entry.http().method()));
				jteOutput.setContext("span", null);
				jteOutput.writeContent("\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.http().method()));
				jteOutput.writeContent("</span> ");
				jteOutput.setContext("span", null);
				// indexOf finds where the request target starts in the message, and the line shows
				// the message from that point on. For the message "GET /api 200" and the target
				// "/api", this gives "/api 200". If the target is absent, indexOf returns -1,
				// Math.max clamps it to 0, and the whole message is shown.
				jteOutput.writeUnsafeContent(WebHtmlEscape.text(entry.message().substring(Math.max(0, entry.message().indexOf(entry.http().target())))));
				jteOutput.writeContent("</span>");
			}
		}
		jteOutput.writeContent("</pre>\n</div>\n");
	}
	/**
	 * Values are cast without checks. A value of the wrong type throws ClassCastException, and a
	 * missing key is passed on as null.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		java.util.List<InMemoryLogBuffer.LogEntry> entries = (java.util.List<InMemoryLogBuffer.LogEntry>)params.get("entries");
		String level = (String)params.get("level");
		String logFilePath = (String)params.get("logFilePath");
		render(jteOutput, jteHtmlInterceptor, entries, level, logFilePath);
	}
}
