/*
 * Renders the soirée overview inside the shared layout from view lists prepared by the caller. A
 * header holds the create button and, when canShare is true, a receive button. Four sections
 * follow: upcoming cards with an empty-state line, undated cards and past rows shown only when
 * their lists are non-empty, and all playlists with their own empty-state line. After the section
 * come the new-soirée dialog, whose form posts to /soirees with name fields, a playlist picker and
 * a folder prefix preview, and, when canShare is true, the sharing dialogs. renderMap unpacks a
 * map into render's parameters, with defaults only for the optional ones.
 */
package gg.jte.generated.precompiled.soirees;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.SoireeSharingView;
import fr.zalritia.diggo.lib.web.SoireesView;

import gg.jte.generated.precompiled.JtelayoutGenerated;
import gg.jte.runtime.TemplateUtils;

public final class JteindexGenerated {
	public static final String JTE_NAME = "soirees/index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,0,0,0,0,0,0,19,19,19,23,23,23,24,24,24,27,27,29,29,29,31,31,33,33,33,38,38,38,39,39,40,40,40,41,41,43,43,44,44,44,44,44,44,44,44,44,45,45,45,45,45,45,46,46,46,47,47,48,48,48,50,50,52,52,54,54,55,55,55,57,57,58,58,58,58,58,58,58,58,58,59,59,59,59,59,59,60,60,60,61,61,62,62,62,64,64,66,66,68,68,69,69,69,71,71,72,72,72,72,72,72,72,72,72,73,73,73,73,73,73,73,73,73,75,75,77,77,79,79,79,80,80,81,81,81,82,82,84,84,85,85,85,85,85,85,85,85,85,86,86,86,86,86,86,86,86,86,87,87,87,88,88,90,90,92,92,95,95,95,95,95,95,95,95,95,96,96,96,96,96,96,96,96,96,99,99,99,100,100,100,102,102,102,102,102,102,102,102,102,104,104,106,106,106,107,107,110,110,110,110,110,110,110,110,110,112,112,112,113,113,113,113,113,113,113,113,113,113,113,113,117,117,118,118,119,119,120,120,120,121,0,0,5,6,7,8,9,10,11,12,13,14,15,16,17,0,0,0};
	/**
	 * upcoming, undated, past and playlists must be non-null because each is tested with isEmpty
	 * before use. folderPrefix may be null, which drops its form attribute.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.List<SoireesView.SoireeCardView> upcoming, java.util.List<SoireesView.SoireeCardView> undated, java.util.List<SoireesView.SoireeCardView> past, java.util.List<SoireesView.PlaylistRowView> playlists, java.util.List<SoireesView.PickNode> pickTree, boolean pickable, java.lang.String folderPrefix, boolean openNew, boolean canShare, java.util.List<SoireeSharingView.BundleRowView> bundles, SoireeSharingView.ReceiveView receive, java.lang.String receiveFolder, java.lang.String flash) {
		jteOutput.writeContent("\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("soirees.page_title"), new gg.jte.html.HtmlContent() {
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"soirees-page\">\n    <div class=\"soirees-head\">\n        <div>\n            <h1>");
				jteOutput.setContext("h1", null);
				jteOutput.writeUserContent(Messages.t("soirees.title"));
				jteOutput.writeContent("</h1>\n            <p class=\"soirees-intro\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.intro"));
				jteOutput.writeContent("</p>\n        </div>\n        <div class=\"soirees-head-actions\">\n            ");
				// canShare gates this receive button and, at the end of the page, the sharing
				// dialogs.
				if (canShare) {
					jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-open=\"soiree-receive-dialog\">\n                <i class=\"fa-solid fa-inbox\" aria-hidden=\"true\"></i>");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("soirees.receive"));
					jteOutput.writeContent("\n            </button>\n            ");
				}
				// data-dialog-open names the id of the new-soirée dialog written after the
				// section. The button is type="button" and sits outside any form, so it never
				// submits anything.
				jteOutput.writeContent("\n            <button type=\"button\" class=\"btn-primary\" data-dialog-open=\"soiree-new-dialog\" data-write-url=\"/soirees\">\n                <i class=\"fa-solid fa-plus\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.new"));
				jteOutput.writeContent("\n            </button>\n        </div>\n    </div>\n\n    <h2 class=\"soirees-section\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("soirees.upcoming"));
				jteOutput.writeContent("</h2>\n    ");
				// The upcoming heading is always written. An empty list shows the none_upcoming
				// line instead of the card grid.
				if (upcoming.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"soirees-empty\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("soirees.none_upcoming"));
					jteOutput.writeContent("</div>\n    ");
				} else {
					jteOutput.writeContent("\n    <div class=\"soiree-cards\">\n        ");
					for (SoireesView.SoireeCardView view : upcoming) {
						jteOutput.writeContent("\n        <a class=\"soiree-card\"");
						// A null href omits the attribute, leaving an anchor without a link
						// target. The same check repeats for every card and row below.
						var __jte_html_attribute_0 = view.href();
						if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
							jteOutput.writeContent(" href");
							jteOutput.writeContent("=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_0);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            <span class=\"soiree-card-head\"><strong>");
						jteOutput.setContext("strong", null);
						jteOutput.writeUserContent(view.title());
						jteOutput.writeContent("</strong><span class=\"soiree-card-date\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.dateLabel());
						jteOutput.writeContent("</span></span>\n            <span class=\"soiree-card-meta\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.meta());
						jteOutput.writeContent("</span>\n            ");
						// Each card draws its progress bar from the view's percent, tone and label
						// through the shared progress template.
						Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, view.percent(), view.tone(), view.percentLabel(), false);
						jteOutput.writeContent("\n            <span class=\"soiree-card-ready\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.readyLabel());
						jteOutput.writeContent("</span>\n        </a>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// Undated cards use the same markup as upcoming ones, but the whole section,
				// heading included, is skipped when the list is empty.
				if (!undated.isEmpty()) {
					jteOutput.writeContent("\n    <h2 class=\"soirees-section\">");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(Messages.t("soirees.undated"));
					jteOutput.writeContent("</h2>\n    <div class=\"soiree-cards\">\n        ");
					for (SoireesView.SoireeCardView view : undated) {
						jteOutput.writeContent("\n        <a class=\"soiree-card\"");
						var __jte_html_attribute_1 = view.href();
						if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
							jteOutput.writeContent(" href");
							jteOutput.writeContent("=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_1);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            <span class=\"soiree-card-head\"><strong>");
						jteOutput.setContext("strong", null);
						jteOutput.writeUserContent(view.title());
						jteOutput.writeContent("</strong><span class=\"soiree-card-date\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.dateLabel());
						jteOutput.writeContent("</span></span>\n            <span class=\"soiree-card-meta\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.meta());
						jteOutput.writeContent("</span>\n            ");
						Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, view.percent(), view.tone(), view.percentLabel(), false);
						jteOutput.writeContent("\n            <span class=\"soiree-card-ready\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.readyLabel());
						jteOutput.writeContent("</span>\n        </a>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// Past soirées are compact rows with title, date and meta only, with no progress
				// bar or ready label. The section likewise disappears when the list is empty.
				if (!past.isEmpty()) {
					jteOutput.writeContent("\n    <h2 class=\"soirees-section is-muted\">");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(Messages.t("soirees.past"));
					jteOutput.writeContent("</h2>\n    <div class=\"soirees-list\">\n        ");
					for (SoireesView.SoireeCardView view : past) {
						jteOutput.writeContent("\n        <a class=\"soirees-past-row\"");
						var __jte_html_attribute_2 = view.href();
						if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
							jteOutput.writeContent(" href");
							jteOutput.writeContent("=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_2);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            <span>");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.title());
						jteOutput.writeContent("</span><span>");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.dateLabel());
						jteOutput.writeContent("</span><span class=\"soirees-dim\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.meta());
						jteOutput.writeContent("</span>\n        </a>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    <h2 class=\"soirees-section\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("soirees.all_playlists"));
				jteOutput.writeContent("</h2>\n    ");
				// The playlists heading is always shown, and an empty list gives the no_playlists
				// line.
				if (playlists.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"soirees-empty\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(Messages.t("soirees.no_playlists"));
					jteOutput.writeContent("</div>\n    ");
				} else {
					jteOutput.writeContent("\n    <div class=\"soirees-list\">\n        ");
					for (SoireesView.PlaylistRowView view : playlists) {
						jteOutput.writeContent("\n        <a class=\"soirees-playlist-row\"");
						var __jte_html_attribute_3 = view.href();
						if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
							jteOutput.writeContent(" href");
							jteOutput.writeContent("=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_3);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
						}
						jteOutput.writeContent(">\n            <span>");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.name());
						// The folder path is appended after a middle dot only when it is
						// non-empty, so path must be non-null.
						if (!view.path().isEmpty()) {
							jteOutput.writeContent(" <span class=\"soirees-dim\">· ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(view.path());
							jteOutput.writeContent("</span>");
						}
						jteOutput.writeContent("</span>\n            <span class=\"soirees-muted\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(view.titles());
						jteOutput.writeContent("</span>\n            ");
						Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, view.percent(), view.tone(), view.percentLabel(), false);
						jteOutput.writeContent("\n        </a>\n        ");
					}
					jteOutput.writeContent("\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</section>\n\n<dialog class=\"soiree-dialog\" id=\"soiree-new-dialog\"");
				// openNew maps to "1" or null, so data-open-on-load="1" appears only when openNew
				// is true. A false flag writes the dialog tag without the attribute.
				var __jte_html_attribute_4 = openNew ? "1" : null;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
					jteOutput.writeContent(" data-open-on-load");
					jteOutput.writeContent("=\"");
					jteOutput.setContext("dialog", "data-open-on-load");
					jteOutput.writeUserContent(__jte_html_attribute_4);
					jteOutput.setContext("dialog", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n    <form method=\"post\" action=\"/soirees\" class=\"soiree-form\" data-soiree-form");
				// folderPrefix is set as the form's data-folder-prefix and also shown in the copy
				// hint below. A null prefix drops only the attribute.
				var __jte_html_attribute_5 = folderPrefix;
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
					jteOutput.writeContent(" data-folder-prefix");
					jteOutput.writeContent("=\"");
					jteOutput.setContext("form", "data-folder-prefix");
					jteOutput.writeUserContent(__jte_html_attribute_5);
					jteOutput.setContext("form", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n        <div class=\"soiree-dialog-heading\">\n            <div>\n                <h2>");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.new_title"));
				jteOutput.writeContent("</h2>\n                <p class=\"soiree-dialog-sub\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.new_sub"));
				jteOutput.writeContent("</p>\n            </div>\n            <button type=\"button\" class=\"soiree-dialog-close\" data-dialog-close");
				// The close button's only text is a ×, so it takes its aria-label from the cancel
				// message.
				var __jte_html_attribute_6 = Messages.t("soirees.dialog.cancel");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" aria-label");
					jteOutput.writeContent("=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">×</button>\n        </div>\n        ");
				Jte_name_fieldsGenerated.render(jteOutput, jteHtmlInterceptor, "", "");
				jteOutput.writeContent("\n        <div class=\"soiree-field soiree-field--top\">\n            <span class=\"soiree-field-label\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.playlists"));
				jteOutput.writeContent("</span>\n            ");
				// The picker is built from pickTree, not from the playlists list rendered above.
				Jte_playlist_checkboxesGenerated.render(jteOutput, jteHtmlInterceptor, pickTree);
				jteOutput.writeContent("\n        </div>\n        <p class=\"soiree-dialog-hint\"><i class=\"fa-solid fa-copy\" aria-hidden=\"true\"></i>\n            ");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.copy_hint_before"));
				// The preview shows folderPrefix followed by an ellipsis, placed between the two
				// halves of the copy hint.
				jteOutput.writeContent(" <strong data-folder-preview>");
				jteOutput.setContext("strong", null);
				jteOutput.writeUserContent(folderPrefix);
				jteOutput.writeContent("…</strong>");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.copy_hint_after"));
				jteOutput.writeContent("</p>\n        <div class=\"soiree-dialog-actions\">\n            <button type=\"button\" class=\"btn-secondary\" data-dialog-close>");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.cancel"));
				jteOutput.writeContent("</button>\n            <button type=\"submit\" class=\"btn-confirm\"");
				// The submit button carries the js.soirees.saving text in data-busy-label, written
				// only if the lookup passes isAttributeRendered.
				var __jte_html_attribute_7 = Messages.t("js.soirees.saving");
				if (TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
					jteOutput.writeContent(" data-busy-label");
					jteOutput.writeContent("=\"");
					jteOutput.setContext("button", "data-busy-label");
					jteOutput.writeUserContent(__jte_html_attribute_7);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(Messages.t("soirees.dialog.create"));
				jteOutput.writeContent("</button>\n        </div>\n    </form>\n</dialog>\n");
				if (canShare) {
					jteOutput.writeContent("\n");
					// The sharing dialogs receive the bundles, receive view, receive folder and
					// flash, and the other three arguments are passed as null.
					Jte_sharing_dialogsGenerated.render(jteOutput, jteHtmlInterceptor, null, null, bundles, receive, receiveFolder, null, flash);
					jteOutput.writeContent("\n");
				}
				jteOutput.writeContent("\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// upcoming, undated, past, playlists, pickTree, pickable and folderPrefix have no
		// defaults, and pickable must hold a non-null value because its cast unboxes. openNew and
		// canShare default to false, bundles to an empty list, receive and flash to null, and
		// receiveFolder to "".
		render(jteOutput, jteHtmlInterceptor, (java.util.List<SoireesView.SoireeCardView>)params.get("upcoming"), (java.util.List<SoireesView.SoireeCardView>)params.get("undated"), (java.util.List<SoireesView.SoireeCardView>)params.get("past"), (java.util.List<SoireesView.PlaylistRowView>)params.get("playlists"), (java.util.List<SoireesView.PickNode>)params.get("pickTree"), (boolean)params.get("pickable"), (java.lang.String)params.get("folderPrefix"), (boolean)params.getOrDefault("openNew", false), (boolean)params.getOrDefault("canShare", false), (java.util.List<SoireeSharingView.BundleRowView>)params.getOrDefault("bundles", java.util.List.of()), (SoireeSharingView.ReceiveView)params.getOrDefault("receive", null), (java.lang.String)params.getOrDefault("receiveFolder", ""), (java.lang.String)params.getOrDefault("flash", null));
	}
}
