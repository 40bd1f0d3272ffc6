/*
 * Renders the chat debug panel from a ChatDebugSnapshot. It shows either a collapsible list of
 * tool calls with their arguments and results, or a hint paragraph when there are none, and in
 * both cases it ends with a raw JSON block. A null snapshot is replaced by one with the localized
 * empty text as its summary, no tool calls, and "[]" as its raw JSON. JSON is turned into markup
 * by ChatDebugFormatter.highlightJsonHtml and wrapped in TrustedHtmlFragment before being written,
 * rather than passed as a plain string.
 */
package gg.jte.generated.precompiled.chat;

import fr.zalritia.diggo.chat.ChatDebugFormatter;
import fr.zalritia.diggo.chat.ChatDebugSnapshot;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.TrustedHtmlFragment;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_debugGenerated {
	public static final String JTE_NAME = "chat/_debug.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,0,0,0,0,0,0,8,8,9,9,12,12,14,14,14,16,16,19,19,19,20,20,21,21,21,22,22,25,25,25,26,26,26,29,29,29,30,30,30,33,33,36,36,37,37,37,38,38,41,41,41,42,42,42,45,0,0,6,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, ChatDebugSnapshot snapshot) {
		jteOutput.writeContent("\n");

    // The fallback has an empty tool list, so a null snapshot always takes the hint branch below
    // and shows the localized empty text there.
    ChatDebugSnapshot safeSnapshot = snapshot != null
        ? snapshot
        : new ChatDebugSnapshot(
            Messages.t("chat.debug.empty"),
            List.of(),
            "[]"
        );
		jteOutput.writeContent("\n");

    // A null and an empty tool list are treated alike: both lead to the hint paragraph instead of
    // the details block.
    boolean hasToolCalls = safeSnapshot.toolCalls() != null && !safeSnapshot.toolCalls().isEmpty();
		jteOutput.writeContent("\n\n<div class=\"diggo-chat-debug-body\" data-chat-debug-body>\n    ");
		if (hasToolCalls) {
			jteOutput.writeContent("\n    <details class=\"diggo-chat-debug-tools\" open>\n        <summary class=\"diggo-chat-debug-tools-summary\">");
			jteOutput.setContext("summary", null);
			// The text is escaped once by WebHtmlEscape and written as it is.
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(safeSnapshot.summary()));
			jteOutput.writeContent("</summary>\n        <div class=\"diggo-chat-debug-tools-list\">\n            ");
			// Each call becomes its own nested details element, kept in list order and closed by
			// default, while the outer list is open.
			for (var call : safeSnapshot.toolCalls()) {
				jteOutput.writeContent("\n            <details class=\"diggo-chat-debug-tool\">\n                <summary>\n                    <span class=\"diggo-chat-debug-tool-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(call.shortSummary()));
				jteOutput.writeContent("</span>\n                    ");
				// The id span is written only for a non-null, non-blank id, so calls without ids
				// show just their short summary.
				if (call.id() != null && !call.id().isBlank()) {
					jteOutput.writeContent("\n                    <span class=\"diggo-chat-debug-tool-id\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(call.id()));
					jteOutput.writeContent("</span>\n                    ");
				}
				jteOutput.writeContent("\n                </summary>\n                <div class=\"diggo-chat-debug-tool-section\">\n                    <div class=\"diggo-chat-debug-tool-label\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("chat.debug.args"));
				jteOutput.writeContent("</div>\n                    <pre class=\"diggo-chat-debug-pre diggo-chat-debug-pre--nested diggo-chat-debug-json\">");
				jteOutput.setContext("pre", null);
				// Arguments are always highlighted, with no blank check like the one applied to
				// the result below.
				jteOutput.writeUserContent(new TrustedHtmlFragment(ChatDebugFormatter.highlightJsonHtml(call.arguments())));
				jteOutput.writeContent("</pre>\n                </div>\n                <div class=\"diggo-chat-debug-tool-section\">\n                    <div class=\"diggo-chat-debug-tool-label\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(Messages.t("chat.debug.result"));
				jteOutput.writeContent("</div>\n                    <pre class=\"diggo-chat-debug-pre diggo-chat-debug-pre--nested diggo-chat-debug-json\">");
				jteOutput.setContext("pre", null);
				// result() is dereferenced with no null check, so every call must carry a non-null
				// result. A blank result shows the localized no_result text, escaped through
				// ChatDebugFormatter.escapeHtml because the fragment wrapper keeps it as given.
				jteOutput.writeUserContent(new TrustedHtmlFragment(call.result().isBlank()
                        ? ChatDebugFormatter.escapeHtml(Messages.t("chat.debug.no_result"))
                        : ChatDebugFormatter.highlightJsonHtml(call.result())));
				jteOutput.writeContent("</pre>\n                </div>\n            </details>\n            ");
			}
			jteOutput.writeContent("\n        </div>\n    </details>\n    ");
		} else {
			// Without tool calls, the summary is shown as a plain hint paragraph instead of as a
			// details heading.
			jteOutput.writeContent("\n    <p class=\"diggo-chat-debug-hint\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.WebHtmlEscape.text(safeSnapshot.summary()));
			jteOutput.writeContent("</p>\n    ");
		}
		jteOutput.writeContent("\n\n    <details class=\"diggo-chat-debug-raw\" open>\n        <summary>");
		jteOutput.setContext("summary", null);
		jteOutput.writeUserContent(Messages.t("chat.debug.raw"));
		jteOutput.writeContent("</summary>\n        <pre class=\"diggo-chat-debug-pre diggo-chat-debug-json\">");
		jteOutput.setContext("pre", null);
		// Unlike call results, rawJson is null-checked: null or blank shows the localized empty
		// text. The null-snapshot fallback's "[]" is not blank, so it is highlighted.
		jteOutput.writeUserContent(new TrustedHtmlFragment(safeSnapshot.rawJson() == null || safeSnapshot.rawJson().isBlank()
                ? ChatDebugFormatter.escapeHtml(Messages.t("chat.debug.empty"))
                : ChatDebugFormatter.highlightJsonHtml(safeSnapshot.rawJson())));
		jteOutput.writeContent("</pre>\n    </details>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		// A missing key yields null, which render replaces with the fallback snapshot.
		ChatDebugSnapshot snapshot = (ChatDebugSnapshot)params.get("snapshot");
		render(jteOutput, jteHtmlInterceptor, snapshot);
	}
}
