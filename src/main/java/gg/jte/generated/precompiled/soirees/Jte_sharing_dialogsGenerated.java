/*
 * Renders the soirees sharing and receiving dialogs as HTML into the given output, working from
 * view records and a few strings. One render call writes, in order, an optional success flash, the
 * share dialog when a share view is given, the receive dialog that lists available bundles
 * (written on every call), and a preview dialog when a receive view is given. Every dynamic value
 * goes through writeUserContent right after setContext names the enclosing tag and attribute, so
 * jte escapes the value for where it lands. renderMap unpacks the same arguments from a name-keyed
 * map and hands them to render.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;

@SuppressWarnings("unchecked")
public final class Jte_sharing_dialogsGenerated {
	/**
	 * Template path, relative to the template root, that this class renders.
	 */
	public static final String JTE_NAME = "soirees/_sharing_dialogs.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,12,13,13,14,14,14,15,15,17,17,19,19,19,19,19,19,19,19,19,22,22,22,23,23,23,25,25,25,25,25,25,25,25,25,27,27,27,28,28,29,29,29,30,30,31,31,31,32,32,34,34,34,35,35,35,35,35,35,37,37,38,38,38,39,39,41,41,41,42,42,42,42,42,42,42,42,46,46,51,51,51,52,52,52,54,54,54,54,54,54,54,54,54,56,56,57,57,57,58,58,59,59,60,60,60,61,61,63,63,64,64,64,64,64,64,64,64,64,65,65,65,66,66,66,66,66,66,66,67,67,67,68,68,68,70,70,72,72,73,73,73,75,75,75,79,79,82,82,82,82,82,82,82,82,82,83,83,84,84,84,84,84,84,84,84,84,85,85,88,88,88,89,89,89,91,91,91,91,91,91,91,91,91,91,91,91,91,91,91,91,91,91,93,93,93,94,94,95,95,95,96,96,98,98,100,100,101,101,101,101,101,101,102,102,103,103,103,104,104,105,105,105,107,107,108,108,110,110,110,110,110,110,110,110,110,112,112,112,112,112,112,112,112,112,112,112,112,113,113,113,113,113,113,113,113,113,113,113,113,116,116,117,117,118,118,118,119,119,121,121,123,123,123,123,123,123,123,123,123,123,123,123,124,124,125,125,125,126,126,130,130,131,0,0,4,5,6,7,8,9,10,0,0,0};
	/**
	 * Only bundles has to be non-null, because isEmpty is called on it without a guard. Share,
	 * receive, intoLabel and flash may each be null, and a null one skips its block. shareAction
	 * and the other attribute sources may also be null, in which case the attribute is dropped.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.SoireeSharingView.ShareView share, String shareAction, java.util.List<fr.zalritia.diggo.lib.web.SoireeSharingView.BundleRowView> bundles, fr.zalritia.diggo.lib.web.SoireeSharingView.ReceiveView receive, String receiveFolder, String intoLabel, String flash) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
		// The flash banner is written only when a message was passed. An empty string still
		// produces an empty div.
		if (flash != null) {
			jteOutput.writeContent("\n<div class=\"flash-success\">");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(flash);
			jteOutput.writeContent("</div>\n");
		}
		jteOutput.writeContent("\n\n");
		// The whole share dialog depends on the share view, so callers omit it by passing null
		// rather than an empty view.
		if (share != null) {
			jteOutput.writeContent("\n<dialog class=\"soiree-dialog\" id=\"soiree-share-dialog\">\n    <form method=\"post\"");
			// A null value makes isAttributeRendered false, so the action attribute is left out
			// entirely. Under the HTML standard, the form then posts to the current page's URL.
			var __jte_html_attribute_0 = shareAction;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
				jteOutput.writeContent(" action=\"");
				// The context names the form's action attribute so the value is escaped as an
				// attribute value. It is reset to the bare tag right after so that later writes
				// are not treated as part of this attribute.
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(__jte_html_attribute_0);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" class=\"soiree-form\">\n        <div class=\"soiree-dialog-heading\">\n            <div>\n                <h2>");
			jteOutput.setContext("h2", null);
			jteOutput.writeUserContent(share.title());
			jteOutput.writeContent("</h2>\n                <p class=\"soiree-dialog-sub\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(share.sub());
			jteOutput.writeContent("</p>\n            </div>\n            <button type=\"button\" class=\"soiree-dialog-close\" data-dialog-close");
			// The close button's accessible label reuses the cancel message. If that message is
			// null, the button gets no aria-label.
			var __jte_html_attribute_1 = Messages.t("soirees.dialog.cancel");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("button", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_1);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">×</button>\n        </div>\n        <div class=\"soiree-share-file\"><i class=\"fa-solid fa-file-zipper\" aria-hidden=\"true\"></i>");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(share.fileName());
			jteOutput.writeContent("</div>\n        ");
			// An empty share shows a hint instead of the audio checkbox. The same flag disables
			// the submit button further down, so an empty share never offers a working form.
			if (share.empty()) {
				jteOutput.writeContent("\n        <p class=\"soiree-dialog-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.share.empty"));
				jteOutput.writeContent("</p>\n        ");
			} else {
				// The checkbox starts checked. Browsers send includeAudio (with value "on") only
				// while it stays checked, and send nothing when it is unticked.
				jteOutput.writeContent("\n        <label class=\"soiree-share-audio\"><input type=\"checkbox\" class=\"diggo-checkbox\" name=\"includeAudio\" checked>");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(share.audioLabel());
				jteOutput.writeContent("</label>\n        ");
			}
			jteOutput.writeContent("\n        <div class=\"soiree-field\">\n            <span class=\"soiree-field-label\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("soirees.share.destination"));
			jteOutput.writeContent("</span>\n            <span><code class=\"soiree-share-dest\">");
			jteOutput.setContext("code", null);
			jteOutput.writeUserContent(share.destination());
			jteOutput.writeContent("</code> <span class=\"soirees-dim\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(Messages.t("soirees.share.shared_note"));
			jteOutput.writeContent("</span></span>\n        </div>\n        ");
			// The missing-items hint appears only when share.missing() is non-null. Its text is
			// written as given, after the info icon.
			if (share.missing() != null) {
				jteOutput.writeContent("\n        <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-circle-info\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(share.missing());
				jteOutput.writeContent("</p>\n        ");
			}
			jteOutput.writeContent("\n        <div class=\"soiree-dialog-actions\">\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-close>");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("soirees.dialog.cancel"));
			jteOutput.writeContent("</button>\n            <button type=\"submit\" class=\"btn-confirm\"");
			// This repeats the emptiness test from above. For example, with empty() true the
			// output is a disabled submit button and an empty-state hint, with no includeAudio
			// input.
			if (share.empty()) {
				jteOutput.writeContent(" disabled");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(Messages.t("soirees.share.create"));
			jteOutput.writeContent("</button>\n        </div>\n    </form>\n</dialog>\n");
		}
		// The receive dialog is written on every call, whether or not share or receive are
		// present. It only offers links; it has no form of its own.
		jteOutput.writeContent("\n\n<dialog class=\"soiree-dialog\" id=\"soiree-receive-dialog\">\n    <div class=\"soiree-dialog-heading\">\n        <div>\n            <h2>");
		jteOutput.setContext("h2", null);
		jteOutput.writeUserContent(Messages.t("soirees.receive_title"));
		jteOutput.writeContent("</h2>\n            <p class=\"soiree-dialog-sub\">");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("soirees.receive.sub"));
		jteOutput.writeContent("</p>\n        </div>\n        <button type=\"button\" class=\"soiree-dialog-close\" data-dialog-close");
		var __jte_html_attribute_2 = Messages.t("soirees.close");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(__jte_html_attribute_2);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">×</button>\n    </div>\n    ");
		// With no bundles, a single empty-state line replaces both the optional "into" hint and
		// the bundle list.
		if (bundles.isEmpty()) {
			jteOutput.writeContent("\n    <p class=\"soiree-dialog-empty\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("soirees.receive.none"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			jteOutput.writeContent("\n    ");
			// The intoLabel hint appears only when at least one bundle is listed. The label is
			// passed to the message as an argument rather than written on its own.
			if (intoLabel != null) {
				jteOutput.writeContent("\n    <p class=\"soiree-dialog-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.receive.into", intoLabel));
				jteOutput.writeContent("</p>\n    ");
			}
			jteOutput.writeContent("\n    <div class=\"soiree-bundles\">\n        ");
			// Each bundle becomes one anchor row, in list order. A null href leaves the anchor
			// without an href, so that row shows but does not navigate.
			for (var b : bundles) {
				jteOutput.writeContent("\n        <a class=\"soiree-bundle-row\"");
				var __jte_html_attribute_3 = b.href();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(__jte_html_attribute_3);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <span class=\"soiree-bundle-name\"><i class=\"fa-solid fa-file-zipper\" aria-hidden=\"true\"></i> <strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(b.label());
				jteOutput.writeContent("</strong>\n                ");
				// Bundles flagged oldFormat get an extra dimmed marker after their label. All
				// other rows show only the label.
				if (b.oldFormat()) {
					jteOutput.writeContent("<span class=\"soirees-dim\">· ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("soirees.receive.old_format"));
					jteOutput.writeContent("</span>");
				}
				jteOutput.writeContent("</span>\n            <span class=\"soirees-dim\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(b.meta());
				jteOutput.writeContent("</span>\n            <span class=\"soiree-bundle-cta\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("soirees.receive.see"));
				jteOutput.writeContent("</span>\n        </a>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    ");
		}
		// The folder hint closes the receive dialog whether or not there are bundles. It passes
		// receiveFolder as the message argument.
		jteOutput.writeContent("\n    <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i> ");
		jteOutput.setContext("p", null);
		jteOutput.writeUserContent(Messages.t("soirees.receive.folder", receiveFolder));
		jteOutput.writeContent("</p>\n    <div class=\"soiree-dialog-actions\">\n        <button type=\"button\" class=\"btn-secondary\" data-dialog-close>");
		jteOutput.setContext("button", null);
		jteOutput.writeUserContent(Messages.t("soirees.close"));
		jteOutput.writeContent("</button>\n    </div>\n</dialog>\n\n");
		// The preview dialog is written only when a receive view is given. It carries
		// data-open-now="1", and it posts to a fixed path rather than a caller-supplied action.
		if (receive != null) {
			jteOutput.writeContent("\n<dialog class=\"soiree-dialog soiree-dialog--wide\" id=\"soiree-receive-preview\" data-open-now=\"1\">\n    <form method=\"post\" action=\"/soirees/receive\" class=\"soiree-form\">\n        <input type=\"hidden\" name=\"bundle\"");
			// A hidden field sends the bundle value back with the import. If it is null the field
			// is still written, just without a value attribute.
			var __jte_html_attribute_4 = receive.bundle();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
				jteOutput.writeContent(" value=\"");
				jteOutput.setContext("input", "value");
				jteOutput.writeUserContent(__jte_html_attribute_4);
				jteOutput.setContext("input", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
			// The soiree field is written only when an id is known, so the post may come without a
			// soiree parameter at all.
			if (receive.soireeId() != null) {
				jteOutput.writeContent("\n        <input type=\"hidden\" name=\"soiree\"");
				var __jte_html_attribute_5 = receive.soireeId();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n        ");
			}
			jteOutput.writeContent("\n        <div class=\"soiree-dialog-heading\">\n            <div>\n                <h2>");
			jteOutput.setContext("h2", null);
			jteOutput.writeUserContent(receive.title());
			jteOutput.writeContent("</h2>\n                <p class=\"soiree-dialog-sub\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("soirees.receive.preview_sub"));
			jteOutput.writeContent("</p>\n            </div>\n            <a class=\"soiree-dialog-close\"");
			// The close cross here is a link to closeHref rather than a data-dialog-close button,
			// so dismissing the preview navigates away. The same closeHref backs the "later" link
			// at the bottom.
			var __jte_html_attribute_6 = receive.closeHref();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_6);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			var __jte_html_attribute_7 = Messages.t("soirees.receive.later");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("a", "aria-label");
				jteOutput.writeUserContent(__jte_html_attribute_7);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">×</a>\n        </div>\n        <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i> ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(receive.target());
			jteOutput.writeContent("</p>\n        ");
			// When nothingToDo is true, a single confirmation line replaces the rows, conflicts
			// and notes, and the import button below is left out.
			if (receive.nothingToDo()) {
				jteOutput.writeContent("\n        <p class=\"soiree-receive-nothing\"><i class=\"fa-solid fa-circle-check\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.receive.nothing"));
				jteOutput.writeContent("</p>\n        ");
			} else {
				jteOutput.writeContent("\n        <div class=\"soiree-receive-changes\">\n            ");
				// Each row is either a newly created playlist or an existing one being enriched.
				// Both kinds end with the row's count in a muted span.
				for (var row : receive.rows()) {
					jteOutput.writeContent("\n            <div class=\"soiree-receive-row\">\n                ");
					// A created row writes the message, then the name in bold as separate content.
					// An enriched row instead passes the name into the message as an argument.
					if (row.created()) {
						jteOutput.writeContent("\n                <span><i class=\"fa-solid fa-plus soiree-receive-icon--new\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("soirees.receive.new_playlist"));
						jteOutput.writeContent(" <strong>");
						jteOutput.setContext("strong", null);
						jteOutput.writeUserContent(row.name());
						jteOutput.writeContent("</strong></span>\n                ");
					} else {
						jteOutput.writeContent("\n                <span><i class=\"fa-solid fa-pen soiree-receive-icon--edit\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("soirees.receive.enriched", row.name()));
						jteOutput.writeContent("</span>\n                ");
					}
					jteOutput.writeContent("\n                <span class=\"soirees-muted\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(row.count());
					jteOutput.writeContent("</span>\n            </div>\n            ");
				}
				jteOutput.writeContent("\n            ");
				// Each conflict writes its title and field, then two radio inputs for choosing
				// between the local value and the incoming one.
				for (var c : receive.conflicts()) {
					jteOutput.writeContent("\n            <div class=\"soiree-receive-row soiree-receive-conflict\">\n                <span><i class=\"fa-solid fa-code-compare soiree-receive-icon--conflict\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("soirees.receive.conflict"));
					jteOutput.writeContent(" <strong>");
					jteOutput.setContext("strong", null);
					jteOutput.writeUserContent(c.title());
					jteOutput.writeContent("</strong> · ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(c.field());
					jteOutput.writeContent("</span>\n                <span class=\"soiree-receive-choices\">\n                    <label class=\"soiree-choice\"><input type=\"radio\"");
					// Both radios take the same c.inputName(), which makes them one exclusive
					// group. The form therefore submits exactly one value under that name, "mine"
					// or "theirs".
					var __jte_html_attribute_8 = c.inputName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_8)) {
						jteOutput.writeContent(" name=\"");
						jteOutput.setContext("input", "name");
						jteOutput.writeUserContent(__jte_html_attribute_8);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// "mine" is checked by default. If a conflict's input name were "x", an
					// untouched form would send x=mine.
					jteOutput.writeContent(" value=\"mine\" checked><span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(c.mine());
					jteOutput.writeContent("</span></label>\n                    <label class=\"soiree-choice\"><input type=\"radio\"");
					// This must produce the same name as the first radio. If the two names
					// differed, both radios could be checked at once and both values would be
					// sent.
					var __jte_html_attribute_9 = c.inputName();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_9)) {
						jteOutput.writeContent(" name=\"");
						jteOutput.setContext("input", "name");
						jteOutput.writeUserContent(__jte_html_attribute_9);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(" value=\"theirs\"><span>");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(c.theirs());
					jteOutput.writeContent("</span></label>\n                </span>\n            </div>\n            ");
				}
				jteOutput.writeContent("\n            ");
				// Notes are plain strings, written one per row after the conflicts.
				for (var n : receive.notes()) {
					jteOutput.writeContent("\n            <div class=\"soiree-receive-row soiree-receive-note\"><span><i class=\"fa-solid fa-circle-info\" aria-hidden=\"true\"></i> ");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(n);
					jteOutput.writeContent("</span></div>\n            ");
				}
				jteOutput.writeContent("\n        </div>\n        ");
			}
			jteOutput.writeContent("\n        <div class=\"soiree-dialog-actions\">\n            <a class=\"btn-secondary\"");
			// This reuses closeHref, so "later" and the cross above lead to the same place. A null
			// value leaves both anchors without an href.
			var __jte_html_attribute_10 = receive.closeHref();
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_10)) {
				jteOutput.writeContent(" href=\"");
				jteOutput.setContext("a", "href");
				jteOutput.writeUserContent(__jte_html_attribute_10);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(Messages.t("soirees.receive.later"));
			jteOutput.writeContent("</a>\n            ");
			// The import button exists only when there is something to apply, which matches the
			// nothingToDo branch above. data-write-url repeats the form's post path.
			if (!receive.nothingToDo()) {
				jteOutput.writeContent("\n            <button type=\"submit\" class=\"btn-confirm\" data-write-url=\"/soirees/receive\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.receive.import"));
				jteOutput.writeContent("</button>\n            ");
			}
			jteOutput.writeContent("\n        </div>\n    </form>\n</dialog>\n");
		}
		jteOutput.writeContent("\n");
	}
	/**
	 * Keys read with getOrDefault may be missing and map to null, whose blocks are then skipped.
	 * "bundles" and "receiveFolder" are read with plain get. A missing "bundles" therefore reaches
	 * render as null and fails at isEmpty. A value of the wrong type fails with a
	 * ClassCastException at its cast.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (fr.zalritia.diggo.lib.web.SoireeSharingView.ShareView) params.getOrDefault("share", null), (String) params.getOrDefault("shareAction", null), (java.util.List<fr.zalritia.diggo.lib.web.SoireeSharingView.BundleRowView>) params.get("bundles"), (fr.zalritia.diggo.lib.web.SoireeSharingView.ReceiveView) params.getOrDefault("receive", null), (String) params.get("receiveFolder"), (String) params.getOrDefault("intoLabel", null), (String) params.getOrDefault("flash", null));
	}
}
