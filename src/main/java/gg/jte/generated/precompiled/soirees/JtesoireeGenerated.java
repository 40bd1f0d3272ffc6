/*
 * Renders the HTML page for one soiree: a header with title, date and folder, a readiness card,
 * the soiree's playlist rows with open and remove controls, action buttons, a side note, and the
 * add-playlist and rename dialogs, plus the sharing dialogs when sharing is allowed. render writes
 * all of this as the body content of the shared layout, calling setContext before each
 * writeUserContent so that every value is escaped for the element text or attribute it lands in.
 * renderMap takes the same inputs from a name-keyed map and forwards them to render. Every form
 * action and data-write-url is built from one base href for the soiree, with a fixed path suffix
 * appended.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.core.readiness.PlaylistReadiness;
import fr.zalritia.diggo.core.soiree.Soiree;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.RekordboxEndView;
import fr.zalritia.diggo.lib.web.SoireeSharingView;
import fr.zalritia.diggo.lib.web.SoireesView;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.html.HtmlContent;
import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

/**
 * Holds only static members and no fields besides constants, so separate render calls share
 * nothing except the output object each one is given.
 */
public final class JtesoireeGenerated {
	/**
	 * Template path of this page; its directory part matches the soirees package segment.
	 */
	public static final String JTE_NAME = "soirees/soiree.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,0,0,0,0,0,0,25,25,26,26,26,30,30,30,31,31,31,32,32,32,32,32,32,33,33,33,36,36,36,36,37,37,38,38,38,39,39,41,41,41,42,42,42,44,44,45,45,46,46,50,50,50,52,52,52,52,53,53,53,53,53,53,53,53,53,53,53,53,53,53,53,53,53,57,57,59,59,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,61,62,62,62,63,63,64,64,64,64,64,64,64,64,64,64,64,64,65,65,65,65,65,65,65,65,67,67,67,67,67,67,67,67,67,69,69,69,69,69,69,69,69,69,69,69,69,69,69,69,69,69,72,72,74,74,77,77,79,79,79,82,82,82,84,84,85,85,85,85,85,85,85,85,85,86,86,86,88,88,88,88,88,88,88,88,88,89,89,89,91,91,92,92,92,92,93,93,93,96,96,96,96,97,97,97,97,97,97,97,97,97,99,99,99,107,107,107,108,108,108,114,114,114,114,117,117,117,118,118,118,120,120,120,120,120,120,120,120,120,122,122,124,124,124,124,124,124,124,124,124,126,126,126,127,127,127,127,127,127,127,127,127,127,127,127,127,127,127,127,133,133,133,133,133,133,133,133,133,133,133,133,133,136,136,136,137,137,137,139,139,139,139,139,139,139,139,139,141,141,143,143,143,145,145,145,146,146,146,146,146,146,146,146,146,146,146,146,151,151,152,153,154,154,155,155,155,156,0,0,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,0,0,0};
	/**
	 * Dereferences soiree, card, readiness and rows directly, so these must not be null; pickTree,
	 * end, share, bundles, receive, receiveFolder and flash are only handed on to other renderers,
	 * and share, bundles, receive, receiveFolder and flash are used only when canShare is true.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Soiree soiree, SoireesView.SoireeCardView card, PlaylistReadiness readiness, List<SoireesView.PlaylistRowView> rows, List<SoireesView.PickNode> pickTree, boolean pickable, RekordboxEndView end, String folderPath, String isoDate, String dateSub, boolean canShare, SoireeSharingView.ShareView share, List<SoireeSharingView.BundleRowView> bundles, SoireeSharingView.ReceiveView receive, String receiveFolder, String flash) {
		jteOutput.writeContent("\n");
		// Computed once and reused for every write URL on the page (/playlists,
		// /playlists/{id}/remove, /rename, /delete and /share), so the button URLs and the form
		// actions always point at the same soiree.
		String base = SoireesView.soireeHref(soiree.id());
		jteOutput.writeContent("\n");
		// The page body is passed to the layout as an HtmlContent whose writeTo runs when the
		// layout writes its content, reading render's parameters and base through the closure;
		// card.title() also goes to the layout.
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, card.title(), new HtmlContent() {
			@Override
			public void writeTo(HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"soiree-page\">\n    <div class=\"soiree-main\">\n        <div class=\"soiree-head\">\n            <a class=\"readiness-back\" href=\"/soirees\">← ");
				// Each setContext(tag, null) before writeUserContent marks the value as element
				// text, so it is escaped as text; setContext(tag, attr) marks it as the value of
				// that attribute instead.
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(Messages.t("soirees.back"));
				jteOutput.writeContent("</a>\n            <h1>");
				jteOutput.setContext("h1", null);
				jteOutput.writeUserContent(card.title());
				jteOutput.writeContent("</h1>\n            <p class=\"readiness-sub\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(dateSub);
				jteOutput.writeContent(" · ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(card.meta());
				jteOutput.writeContent("</p>\n            <p class=\"soiree-folder\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(folderPath);
				jteOutput.writeContent("</p>\n        </div>\n\n        <div class=\"readiness-card ");
				// The tone is written inside the class attribute, so the context is set to that
				// attribute first and reset to null right after, before the closing quote and the
				// id literal are written.
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(card.tone());
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\" id=\"soiree-readiness\">\n            ");
				// An empty readiness shows only the empty message; otherwise the percentage, the
				// ready/total counts and a progress bar are shown. The rekordbox end block below
				// is written in both cases.
				if (readiness.empty()) {
					jteOutput.writeContent("\n            <p class=\"readiness-empty\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("soirees.empty"));
					jteOutput.writeContent("</p>\n            ");
				} else {
					jteOutput.writeContent("\n            <div class=\"readiness-headline\">\n                <span class=\"readiness-pct\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("soirees.percent_ready", card.percent()));
					jteOutput.writeContent("</span>\n                <span class=\"readiness-counts\">");
					jteOutput.setContext("span", null);
					// Fills the counts message from readiness.ready() and readiness.total(), plus
					// the card's ready label.
					jteOutput.writeUserContent(Messages.t("soirees.counts", readiness.ready(), readiness.total(), card.readyLabel()));
					jteOutput.writeContent("</span>\n            </div>\n            ");
					// Same progress renderer as each playlist row, but with the final flag true
					// here and false in the rows.
					Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, card.percent(), card.tone(), card.percentLabel(), true);
					jteOutput.writeContent("\n            ");
				}
				jteOutput.writeContent("\n            ");
				// Receives end and a null second argument, inside the readiness card whether or
				// not readiness is empty.
				Jte_rekordbox_endGenerated.render(jteOutput, jteHtmlInterceptor, end, null);
				jteOutput.writeContent("\n        </div>\n\n        <div class=\"soiree-list-head\">\n            <span class=\"soiree-list-title\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("soirees.playlists_heading"));
				jteOutput.writeContent("</span>\n            <button type=\"button\" class=\"tool-btn tool-btn--icon soiree-add-btn\" data-dialog-open=\"soiree-add-dialog\"\n                    data-write-url=\"");
				// Only base is escaped as attribute content; the literal "/playlists" is written
				// after the context reset, giving base + "/playlists", the same URL the add
				// dialog's form posts to.
				jteOutput.setContext("button", "data-write-url");
				jteOutput.writeUserContent(base);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/playlists\"\n                   ");
				String addTitle = Messages.t("soirees.add_playlist");
				// A null message leaves out the whole title attribute, name included, and does not
				// write an empty title.
				if (TemplateUtils.isAttributeRendered(addTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(addTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				// The same message key is looked up a second time for aria-label, and each
				// attribute is checked and left out on its own.
				String addLabel = Messages.t("soirees.add_playlist");
				if (TemplateUtils.isAttributeRendered(addLabel)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(addLabel);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <i class=\"fa-solid fa-plus\" aria-hidden=\"true\"></i>\n            </button>\n        </div>\n        ");
				// With no rows the list container is not written at all; the heading and the add
				// button above are still shown.
				if (!rows.isEmpty()) {
					jteOutput.writeContent("\n        <div class=\"soirees-list\">\n            ");
					// Each row writes a name link, the titles text, a progress bar, a
					// call-to-action link and a remove form, all taken from the row view.
					for (SoireesView.PlaylistRowView view : rows){
						jteOutput.writeContent("\n            <div class=\"soiree-playlist-row\">\n                <a class=\"soiree-playlist-name\"");
						String tracksHref = view.tracksHref();
						// A null tracksHref leaves the name anchor with no href attribute, while
						// the name is still written as its text.
						if (TemplateUtils.isAttributeRendered(tracksHref)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(tracksHref);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						// The tooltip message is filled with the row's name, so each row gets its
						// own title.
						String openTitle = Messages.t("soirees.open_tracks_title", view.name());
						if (TemplateUtils.isAttributeRendered(openTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("a", "title");
							jteOutput.writeUserContent(openTitle);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(view.name());
						jteOutput.writeContent("</a>\n                <span class=\"soirees-muted\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.titles());
						jteOutput.writeContent("</span>\n                ");
						// Progress bar for this playlist only, with the final flag false, unlike
						// the readiness card's bar.
						Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, view.percent(), view.tone(), view.percentLabel(), false);
						jteOutput.writeContent("\n                <a class=\"soiree-playlist-cta\"");
						// The call-to-action link follows the same rule: no href attribute when
						// view.href() is null.
						String href = view.href();
						if (TemplateUtils.isAttributeRendered(href)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(href);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">");
						jteOutput.setContext("a", null);
						jteOutput.writeUserContent(view.cta());
						jteOutput.writeContent("</a>\n                <form method=\"post\" action=\"");
						// The action is assembled from four pieces, with both dynamic ones escaped
						// in the form action context: if base were "/s/7" and the row id "42", the
						// form would post to "/s/7/playlists/42/remove".
						jteOutput.setContext("form", "action");
						jteOutput.writeUserContent(base);
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/playlists/");
						jteOutput.setContext("form", "action");
						jteOutput.writeUserContent(view.id());
						jteOutput.setContext("form", null);
						jteOutput.writeContent("/remove\" class=\"soiree-remove-form\"\n                      data-soiree-remove data-dont-ask=\"soiree-playlist-remove\"\n                     ");
						// The confirm text is filled with the row's name; the data-soiree-remove
						// and data-dont-ask attributes before it are fixed literals written for
						// every row.
						String removeConfirm = Messages.t("soirees.remove_confirm", view.name());
						if (TemplateUtils.isAttributeRendered(removeConfirm)) {
							jteOutput.writeContent(" data-confirm=\"");
							jteOutput.setContext("form", "data-confirm");
							jteOutput.writeUserContent(removeConfirm);
							jteOutput.setContext("form", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n                    <button type=\"submit\" class=\"soiree-remove-btn\"\n                           ");
						// Title and aria-label of the remove button again use one message key
						// looked up twice, and each attribute is left out on its own if its value
						// is null.
						String removeTitle = Messages.t("soirees.remove_playlist");
						if (TemplateUtils.isAttributeRendered(removeTitle)) {
							jteOutput.writeContent(" title=\"");
							jteOutput.setContext("button", "title");
							jteOutput.writeUserContent(removeTitle);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						String removeLabel = Messages.t("soirees.remove_playlist");
						if (TemplateUtils.isAttributeRendered(removeLabel)) {
							jteOutput.writeContent(" aria-label=\"");
							jteOutput.setContext("button", "aria-label");
							jteOutput.writeUserContent(removeLabel);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">×</button>\n                </form>\n            </div>\n            ");
					}
					jteOutput.writeContent("\n        </div>\n        ");
				}
				jteOutput.writeContent("\n\n        <div class=\"soiree-actions\">\n            ");
				// With sharing allowed, the share and receive buttons open dialogs that are
				// written only when canShare is true; otherwise both become links to /license with
				// a lock icon, so no button points at a dialog that is absent.
				if (canShare){
					jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-open=\"soiree-share-dialog\">\n                <i class=\"fa-solid fa-share-nodes\" aria-hidden=\"true\"></i>");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("soirees.share"));
					jteOutput.writeContent("\n            </button>\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-open=\"soiree-receive-dialog\">\n                <i class=\"fa-solid fa-inbox\" aria-hidden=\"true\"></i>");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("soirees.receive"));
					jteOutput.writeContent("\n            </button>\n            ");
				} else {
					jteOutput.writeContent("\n            <a class=\"btn-secondary btn-license-needed\" href=\"/license\"");
					// The locked share link and the locked receive link below use the same
					// share_locked message as their title.
					String lockedShareTitle = Messages.t("soirees.share_locked");
					if (TemplateUtils.isAttributeRendered(lockedShareTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(lockedShareTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                <i class=\"fa-solid fa-lock\" aria-hidden=\"true\"></i>");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("soirees.share"));
					jteOutput.writeContent("\n            </a>\n            <a class=\"btn-secondary btn-license-needed\" href=\"/license\"");
					String lockedReceiveTitle = Messages.t("soirees.share_locked");
					if (TemplateUtils.isAttributeRendered(lockedReceiveTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("a", "title");
						jteOutput.writeUserContent(lockedReceiveTitle);
						jteOutput.setContext("a", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                <i class=\"fa-solid fa-lock\" aria-hidden=\"true\"></i>");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("soirees.receive"));
					jteOutput.writeContent("\n            </a>\n            ");
				}
				// The rename button is written whatever canShare is; its data-write-url is base +
				// "/rename", the same URL as the rename dialog's form action.
				jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-open=\"soiree-rename-dialog\" data-write-url=\"");
				jteOutput.setContext("button", "data-write-url");
				jteOutput.writeUserContent(base);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("/rename\">\n                <i class=\"fa-solid fa-pen\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.rename"));
				// The delete form posts to base + "/delete"; data-soiree-delete is a fixed marker
				// attribute on the form.
				jteOutput.writeContent("\n            </button>\n            <span class=\"soiree-actions-spacer\" aria-hidden=\"true\"></span>\n            <form method=\"post\" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(base);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("/delete\" class=\"soiree-delete-form\" data-soiree-delete\n                 ");
				// The delete confirmation is filled with the card title, the same title shown in
				// the page heading.
				String deleteConfirm = Messages.t("soirees.delete_confirm", card.title());
				if (TemplateUtils.isAttributeRendered(deleteConfirm)) {
					jteOutput.writeContent(" data-confirm=\"");
					jteOutput.setContext("form", "data-confirm");
					jteOutput.writeUserContent(deleteConfirm);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n                <button type=\"submit\" class=\"btn-danger soiree-delete-btn\">\n                    <i class=\"fa-solid fa-trash\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.delete"));
				// Side panel with the together title and text; it takes no per-soiree data, only
				// messages.
				jteOutput.writeContent("\n                </button>\n            </form>\n        </div>\n    </div>\n\n    <aside class=\"soiree-side\">\n        <div class=\"card soiree-together\">\n            <strong><i class=\"fa-solid fa-user-group\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(Messages.t("soirees.together_title"));
				jteOutput.writeContent("</strong>\n            <span>");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("soirees.together_text"));
				// Add-playlist dialog: its form posts to base + "/playlists", matching the
				// data-write-url of the add button above.
				jteOutput.writeContent("</span>\n        </div>\n    </aside>\n</section>\n\n<dialog class=\"soiree-dialog\" id=\"soiree-add-dialog\">\n    <form method=\"post\" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(base);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("/playlists\" class=\"soiree-form\">\n        <div class=\"soiree-dialog-heading\">\n            <div>\n                <h2>");
				jteOutput.setContext("h2", null);
				// Dialog heading filled with the card title.
				jteOutput.writeUserContent(Messages.t("soirees.dialog.add_title", card.title()));
				jteOutput.writeContent("</h2>\n                <p class=\"soiree-dialog-sub\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.add_sub"));
				jteOutput.writeContent("</p>\n            </div>\n            <button type=\"button\" class=\"soiree-dialog-close\" data-dialog-close");
				// Only an aria-label is given to the × close button, and it is left out if the
				// cancel message is null.
				String cancelTitle = Messages.t("soirees.dialog.cancel");
				if (TemplateUtils.isAttributeRendered(cancelTitle)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(cancelTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n        </div>\n        ");
				// The checkbox tree is written inside the add form, so the inputs it renders are
				// submitted with that form.
				Jte_playlist_checkboxesGenerated.render(jteOutput, jteHtmlInterceptor, pickTree);
				jteOutput.writeContent("\n        <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-copy\" aria-hidden=\"true\"></i>\n            ");
				// The hint sentence is built from three parts: the before text as paragraph text,
				// folderPath inside a strong element, then the after text, which needs the context
				// switched back to the paragraph.
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.copy_hint_before"));
				jteOutput.writeContent(" <strong>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(folderPath);
				jteOutput.writeContent("</strong>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.copy_hint_after"));
				jteOutput.writeContent("</p>\n        <div class=\"soiree-dialog-actions\">\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.cancel"));
				jteOutput.writeContent("</button>\n            <button type=\"submit\" class=\"btn-confirm\"");
				// When nothing is pickable the submit button gets a bare disabled attribute; the
				// dialog and its checkbox tree are still written.
				if(!pickable){
					jteOutput.writeContent(" disabled");
				}
				// The busy label comes from a js.* message key and is written only as a data
				// attribute on the button.
				String copyingLabel = Messages.t("js.soirees.copying");
				if (TemplateUtils.isAttributeRendered(copyingLabel)) {
					jteOutput.writeContent(" data-busy-label=\"");
					jteOutput.setContext("button", "data-busy-label");
					jteOutput.writeUserContent(copyingLabel);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.copy"));
				// Rename dialog: its form posts to base + "/rename" and carries a data-soiree-form
				// marker.
				jteOutput.writeContent("</button>\n        </div>\n    </form>\n</dialog>\n\n<dialog class=\"soiree-dialog\" id=\"soiree-rename-dialog\">\n    <form method=\"post\" action=\"");
				jteOutput.setContext("form", "action");
				jteOutput.writeUserContent(base);
				jteOutput.setContext("form", null);
				jteOutput.writeContent("/rename\" class=\"soiree-form\" data-soiree-form");
				// The folder path for an empty name, given to the form as data-folder-prefix next
				// to the folder preview further down, which starts out showing the current
				// folderPath.
				String folderPrefix = SoireesView.folderPath("");
				if (TemplateUtils.isAttributeRendered(folderPrefix)) {
					jteOutput.writeContent(" data-folder-prefix=\"");
					jteOutput.setContext("form", "data-folder-prefix");
					jteOutput.writeUserContent(folderPrefix);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				// Heading and subtitle of the rename dialog come from messages alone, unlike the
				// add dialog's heading, which includes the card title.
				jteOutput.writeContent(">\n        <div class=\"soiree-dialog-heading\">\n            <div>\n                <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.rename_title"));
				jteOutput.writeContent("</h2>\n                <p class=\"soiree-dialog-sub\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.rename_sub"));
				jteOutput.writeContent("</p>\n            </div>\n            <button type=\"button\" class=\"soiree-dialog-close\" data-dialog-close");
				// The rename dialog's close button follows the same rule as the add dialog's:
				// aria-label from the cancel message, left out when null.
				String renameCancelTitle = Messages.t("soirees.dialog.cancel");
				if (TemplateUtils.isAttributeRendered(renameCancelTitle)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(renameCancelTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n        </div>\n        ");
				// The name fields are prefilled with the current title and isoDate.
				Jte_name_fieldsGenerated.render(jteOutput, jteHtmlInterceptor, card.title(), isoDate);
				// This strong element carries data-folder-preview and starts with the current
				// folderPath.
				jteOutput.writeContent("\n        <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i>\n            <strong data-folder-preview>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(folderPath);
				jteOutput.writeContent("</strong></p>\n        <div class=\"soiree-dialog-actions\">\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.cancel"));
				jteOutput.writeContent("</button>\n            <button type=\"submit\" class=\"btn-confirm\"");
				// The saving label from a js.* key goes into data-busy-label, like the copying
				// label of the add dialog.
				String savingLabel = Messages.t("js.soirees.saving");
				if (TemplateUtils.isAttributeRendered(savingLabel)) {
					jteOutput.writeContent(" data-busy-label=\"");
					jteOutput.setContext("button", "data-busy-label");
					jteOutput.writeUserContent(savingLabel);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.rename_save"));
				jteOutput.writeContent("</button>\n        </div>\n    </form>\n</dialog>\n\n");
				// The sharing dialogs are written only when canShare is true, the same condition
				// that shows the share and receive buttons that open them.
				if(canShare){
					jteOutput.writeContent("\n");
					// The sharing dialogs get base + "/share" as their URL, the share and receive
					// views, the bundle rows, the receive folder, the card title and the optional
					// flash message.
					Jte_sharing_dialogsGenerated.render(jteOutput, jteHtmlInterceptor, share, base + "/share", bundles, receive, receiveFolder, card.title(), flash);
					jteOutput.writeContent("\n");
				}
				jteOutput.writeContent("\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Reads each value by its parameter name and casts it to the type render expects; a value of
	 * another type fails with a ClassCastException, though list elements are not checked by the
	 * unchecked list casts.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		Soiree soiree = (Soiree)params.get("soiree");
		SoireesView.SoireeCardView card = (SoireesView.SoireeCardView)params.get("card");
		PlaylistReadiness readiness = (PlaylistReadiness)params.get("readiness");
		List<SoireesView.PlaylistRowView> rows = (List<SoireesView.PlaylistRowView>)params.get("rows");
		List<SoireesView.PickNode> pickTree = (List<SoireesView.PickNode>)params.get("pickTree");
		// pickable and canShare are unboxed from Boolean, so a missing key or a null value here
		// throws a NullPointerException rather than defaulting to false.
		boolean pickable = (Boolean)params.get("pickable");
		RekordboxEndView end = (RekordboxEndView)params.get("end");
		String folderPath = (String)params.get("folderPath");
		String isoDate = (String)params.get("isoDate");
		String dateSub = (String)params.get("dateSub");
		boolean canShare = (Boolean)params.get("canShare");
		SoireeSharingView.ShareView share = (SoireeSharingView.ShareView)params.get("share");
		List<SoireeSharingView.BundleRowView> bundles = (List<SoireeSharingView.BundleRowView>)params.get("bundles");
		// getOrDefault with a null default gives null when receive is absent, just as get does for
		// the other keys.
		SoireeSharingView.ReceiveView receive = (SoireeSharingView.ReceiveView)params.getOrDefault("receive", null);
		String receiveFolder = (String)params.get("receiveFolder");
		String flash = (String)params.getOrDefault("flash", null);
		// Forwards every value in the order of render's parameter list.
		render(jteOutput, jteHtmlInterceptor, soiree, card, readiness, rows, pickTree, pickable, end, folderPath, isoDate, dateSub, canShare, share, bundles, receive, receiveFolder, flash);
	}
}
