/*
 * Renders the settings hub page as HTML, as a two-column grid of cards, each of which shows a
 * status or offers a form or link into a settings sub-page. render wraps all hub markup in an
 * HtmlContent block and passes it, with the translated page title, to the shared layout's render.
 * renderMap unpacks a name-to-value map into the same typed arguments and hands them to render.
 * Most text comes from Messages.t lookups, and a few cards read their state through static calls
 * (first-steps progress, muted toast topics, confirmation kinds) rather than parameters. Every
 * writeUserContent call here is preceded by setContext, which tells the output which tag or
 * attribute the value lands in.
 */
package gg.jte.generated.precompiled.settings;

public final class JtehubGenerated {
	/**
	 * Names the template source that this class renders.
	 */
	public static final String JTE_NAME = "settings/hub.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,0,0,0,0,0,0,20,20,20,22,22,22,23,23,24,24,24,25,25,26,26,26,27,27,29,29,30,30,30,31,31,32,32,33,33,33,34,34,39,39,41,41,41,42,42,43,43,43,44,44,44,45,45,47,47,47,48,48,49,49,50,50,50,53,53,55,55,57,57,58,58,60,60,60,61,61,61,62,62,62,65,65,65,65,65,66,66,66,68,68,68,71,71,77,77,77,78,78,78,79,79,79,81,81,81,83,83,83,84,84,84,84,84,84,84,84,84,85,85,85,86,86,86,88,88,88,88,88,88,88,88,88,88,88,88,89,89,89,90,90,90,96,96,96,97,97,97,98,98,98,100,100,100,105,105,105,106,106,106,107,107,107,109,109,109,114,114,114,115,115,116,116,116,117,117,117,119,119,119,124,124,124,125,125,125,126,126,126,128,128,130,130,130,130,130,130,130,130,130,130,130,130,130,131,131,131,133,133,134,134,134,139,139,139,140,140,140,141,141,146,146,146,147,147,147,148,148,148,150,150,150,156,156,156,157,0,0,9,10,11,12,13,14,15,16,17,18,0,0,0};
	/**
	 * Expects error and settings to be non-null: error.isEmpty() and
	 * settings.getRename()/getDisplay() are called on them directly. saved and demoLibrary only
	 * pick which blocks appear, and the other arguments are passed through to sub-renders or
	 * written as text.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.settings.DiggoSettings settings, boolean saved, String error, boolean demoLibrary, java.util.List<String> libraryPaths, String activeProviderId, String activeProviderLabel, String musicRoot, java.util.List<fr.zalritia.diggo.lib.web.PluginView> plugins, fr.zalritia.diggo.core.cleaning.LibraryQualityScore quality) {
		jteOutput.writeContent("\n");
		// The whole hub body is the anonymous HtmlContent below, so nothing between the two
		// newline writes comes from this method directly except through that block.
		gg.jte.generated.precompiled.JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, fr.zalritia.diggo.lib.web.Messages.t("page.settings"), new gg.jte.html.HtmlContent() {
			@Override
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				// The writeTo parameter shadows the outer jteOutput, so every write in this block
				// goes to whatever output writeTo is given, not to the one render received.
				jteOutput.writeContent("\n<section class=\"settings-hub\">\n    <h2 class=\"settings-hub-title\">");
				jteOutput.setContext("h2", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("page.settings"));
				jteOutput.writeContent("</h2>\n    ");
				// Exactly one subtitle is written, the demo text when demoLibrary is true and the
				// ready text otherwise.
				if (demoLibrary) {
					jteOutput.writeContent("\n    <p class=\"settings-hub-subtitle\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.subtitle.demo"));
					jteOutput.writeContent("</p>\n    ");
				} else {
					jteOutput.writeContent("\n    <p class=\"settings-hub-subtitle\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.subtitle.ready"));
					jteOutput.writeContent("</p>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// The success flash appears only when the caller reports a completed save, and it
				// carries no details of what was saved.
				if (saved) {
					jteOutput.writeContent("\n    <div class=\"flash-success\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.saved"));
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n    ");
				// An empty string means no error, so callers must pass "" rather than null. Any
				// non-empty message is shown as written, without translation.
				if (!error.isEmpty()) {
					jteOutput.writeContent("\n    <div class=\"flash-error\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(error);
					jteOutput.writeContent("</div>\n    ");
				}
				jteOutput.writeContent("\n\n    <div class=\"settings-hub-cards\">\n        <div class=\"settings-hub-col\">\n            <article class=\"settings-hub-card\">\n                ");
				// Both branches write the title and the library brand sub-render, but only the
				// demo branch adds the warning mark and the two lines saying no library was found
				// and demo data is loaded. The other branch shows the check mark and nothing more.
				if (demoLibrary) {
					jteOutput.writeContent("\n                <span class=\"settings-hub-mark warn\" aria-hidden=\"true\">!</span>\n                <h3>");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.title"));
					jteOutput.writeContent("</h3>\n                ");
					// The brand card gets the same provider id and label in both branches, so
					// provider display does not depend on demo mode.
					gg.jte.generated.precompiled.settings.Jte_library_brandGenerated.render(jteOutput, jteHtmlInterceptor, activeProviderId, activeProviderLabel);
					jteOutput.writeContent("\n                <div class=\"settings-hub-status\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.not_found"));
					jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.demo_loaded"));
					jteOutput.writeContent("</div>\n                ");
				} else {
					jteOutput.writeContent("\n                <span class=\"settings-hub-mark ok\" aria-hidden=\"true\">✓</span>\n                <h3>");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.title"));
					jteOutput.writeContent("</h3>\n                ");
					gg.jte.generated.precompiled.settings.Jte_library_brandGenerated.render(jteOutput, jteHtmlInterceptor, activeProviderId, activeProviderLabel);
					jteOutput.writeContent("\n                ");
				}
				// The manage link is written after either branch, so the library card always
				// offers a way to /settings/library.
				jteOutput.writeContent("\n                <p><a class=\"settings-hub-link\" href=\"/settings/library\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.library.manage_link"));
				jteOutput.writeContent("</a></p>\n            </article>\n\n            ");
				// The plugin list and the quality card are written by their own render calls into
				// this same output, in place between the surrounding markup.
				gg.jte.generated.precompiled.settings.Jte_plugins_cardGenerated.render(jteOutput, jteHtmlInterceptor, plugins);
				jteOutput.writeContent("\n\n            ");
				gg.jte.generated.precompiled.settings.Jte_diggoscore_cardGenerated.render(jteOutput, jteHtmlInterceptor, settings, quality);
				jteOutput.writeContent("\n\n            ");
				// Progress is fetched here rather than passed in. A null result drops the whole
				// first-steps card, and the left column then ends with the quality card.
				fr.zalritia.diggo.core.firststeps.FirstStepsProgress progress = fr.zalritia.diggo.lib.web.FirstStepsView.progress();
				jteOutput.writeContent("\n            ");
				if (progress != null) {
					jteOutput.writeContent("\n            <article class=\"settings-hub-card\" id=\"settings-first-steps\">\n                <h3>");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.title"));
					jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
					jteOutput.setContext("div", null);
					// The done count and total are passed as the message's two arguments, e.g.
					// doneCount 2 and total 5 give the status text filled with 2 and 5.
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.settings.status", progress.doneCount(), progress.total()));
					jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.settings.hint"));
					jteOutput.writeContent("</div>\n                <form method=\"post\" action=\"/first-steps/visibility\" class=\"settings-hub-inline-form\">\n                    <label class=\"fs-settings-check\">\n                        <input type=\"checkbox\" class=\"diggo-checkbox\" name=\"shown\" value=\"true\"");
					// The box starts checked unless progress is hidden. A browser sends shown=true
					// only for a checked box, so unchecking and saving posts the form without a
					// shown field.
					if (!progress.hidden()) {
						jteOutput.writeContent(" checked");
					}
					jteOutput.writeContent(">\n                        ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.settings.show"));
					jteOutput.writeContent("\n                    </label>\n                    <button class=\"btn-save\" type=\"submit\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.settings.save"));
					jteOutput.writeContent("</button>\n                </form>\n            </article>\n            ");
				}
				// The music card is the first card of the right column and is always rendered,
				// with a fixed check mark whatever musicRoot holds.
				jteOutput.writeContent("\n        </div>\n\n        <div class=\"settings-hub-col\">\n            <article class=\"settings-hub-card\" id=\"settings-music\">\n                <span class=\"settings-hub-mark ok\" aria-hidden=\"true\">✓</span>\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.status"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				// musicRoot appears twice, as visible text here and as the prefilled value of the
				// root input below.
				jteOutput.writeUserContent(musicRoot);
				jteOutput.writeContent("</div>\n                <details class=\"settings-hub-details\">\n                    <summary>");
				jteOutput.setContext("summary", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.change"));
				jteOutput.writeContent("</summary>\n                    <form method=\"post\" action=\"/settings/music\" class=\"settings-hub-inline-form\">\n                        <label for=\"settings-music-root\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.title"));
				jteOutput.writeContent("</label>\n                        <input id=\"settings-music-root\" type=\"text\" name=\"rename.rootDir\"");
				// The value attribute is written only when the helper accepts the value. For a
				// null root the input is emitted with no value attribute at all.
				var __jte_html_attribute_0 = musicRoot;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
					jteOutput.writeContent(" value=\"");
					jteOutput.setContext("input", "value");
					jteOutput.writeUserContent(__jte_html_attribute_0);
					jteOutput.setContext("input", null);
					jteOutput.writeContent("\"");
				}
				// type="button" keeps this control from submitting the surrounding form, and it
				// carries only a data-pick="dir" marker.
				jteOutput.writeContent(">\n                        <button class=\"btn-link settings-hub-link\" type=\"button\" data-pick=\"dir\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.browse"));
				jteOutput.writeContent("</button>\n                        <label for=\"settings-relocate-search-dirs\">");
				jteOutput.setContext("label", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.relocate_dirs"));
				jteOutput.writeContent("</label>\n                        <textarea id=\"settings-relocate-search-dirs\" name=\"rename.relocateSearchDirs\" rows=\"3\"\n                                 ");
				// The placeholder text is translated first and then goes through the same
				// attribute check, so the attribute is dropped if the lookup yields a value the
				// helper rejects.
				var __jte_html_attribute_1 = fr.zalritia.diggo.lib.web.Messages.t("settings.music.relocate_dirs_placeholder");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
					jteOutput.writeContent(" placeholder=\"");
					jteOutput.setContext("textarea", "placeholder");
					jteOutput.writeUserContent(__jte_html_attribute_1);
					jteOutput.setContext("textarea", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">");
				jteOutput.setContext("textarea", null);
				// The textarea is prefilled from the stored rename settings. The form submits it
				// as rename.relocateSearchDirs next to rename.rootDir, both to /settings/music.
				jteOutput.writeUserContent(settings.getRename().relocateSearchDirsText());
				jteOutput.writeContent("</textarea>\n                        <p class=\"settings-hub-hint\">");
				jteOutput.setContext("p", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.relocate_dirs_hint"));
				jteOutput.writeContent("</p>\n                        <button class=\"btn-save\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.music.save"));
				jteOutput.writeContent("</button>\n                    </form>\n                </details>\n            </article>\n\n            <article class=\"settings-hub-card\">\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.purge.card_title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.purge.card_status"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.purge.card_hint"));
				// hx-boost="false" opts this link out of htmx boosting, so following it loads the
				// purge page as a normal navigation. The genre mapping and notification links
				// below do the same.
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-actions\">\n                    <a class=\"settings-hub-link\" href=\"/settings/purge\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.purge.open"));
				jteOutput.writeContent("</a>\n                </div>\n            </article>\n\n            <article class=\"settings-hub-card\">\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.genre_mappings.card_title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.genre_mappings.card_status"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.genre_mappings.card_hint"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-actions\">\n                    <a class=\"settings-hub-link\" href=\"/settings/genre-mappings\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.genre_mappings.open"));
				jteOutput.writeContent("</a>\n                </div>\n            </article>\n\n            <article class=\"settings-hub-card\">\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.notifications.card_title"));
				jteOutput.writeContent("</h3>\n                ");
				// The muted topic count is read from the toast policy at render time, not from the
				// arguments.
				int mutedTopicCount = fr.zalritia.diggo.lib.web.ToastPolicy.mutedTopicCount();
				jteOutput.writeContent("\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				// A count of 0 picks the all-topics status message. Any other count, e.g. 3, picks
				// the muted message with 3 as its argument.
				jteOutput.writeUserContent(mutedTopicCount == 0 ? fr.zalritia.diggo.lib.web.Messages.t("settings.notifications.card_status_all") : fr.zalritia.diggo.lib.web.Messages.t("settings.notifications.card_status_muted", mutedTopicCount));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.notifications.card_hint"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-actions\">\n                    <a class=\"settings-hub-link\" href=\"/settings/notifications\" hx-boost=\"false\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.notifications.open"));
				jteOutput.writeContent("</a>\n                </div>\n            </article>\n\n            <article class=\"settings-hub-card\" id=\"settings-confirmations\">\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.confirmations.card_title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.confirmations.card_status"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.confirmations.card_hint"));
				jteOutput.writeContent("</div>\n                <form method=\"post\" action=\"/settings/confirmations\" class=\"settings-hub-inline-form\">\n                    ");
				// One checkbox is written per kind, in the order kinds() returns them. All share
				// the name ask, and each uses its key as the value, so the posted form lists the
				// key of every checked box.
				for (fr.zalritia.diggo.lib.web.ConfirmationsWebHandler.Kind kind : fr.zalritia.diggo.lib.web.ConfirmationsWebHandler.kinds()) {
					jteOutput.writeContent("\n                    <label class=\"fs-settings-check\">\n                        <input type=\"checkbox\" class=\"diggo-checkbox\" name=\"ask\"");
					var __jte_html_attribute_2 = kind.key();
					if (gg.jte.runtime.TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
						jteOutput.writeContent(" value=\"");
						jteOutput.setContext("input", "value");
						jteOutput.writeUserContent(__jte_html_attribute_2);
						jteOutput.setContext("input", null);
						jteOutput.writeContent("\"");
					}
					// A kind that currently asks for confirmation starts checked. Unchecking it
					// leaves its key out of the post.
					if (kind.asks()) {
						jteOutput.writeContent(" checked");
					}
					jteOutput.writeContent(">\n                        ");
					jteOutput.setContext("label", null);
					jteOutput.writeUserContent(kind.label());
					jteOutput.writeContent("\n                    </label>\n                    ");
				}
				jteOutput.writeContent("\n                    <button class=\"btn-save\" type=\"submit\">");
				jteOutput.setContext("button", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.confirmations.save"));
				jteOutput.writeContent("</button>\n                </form>\n            </article>\n\n            <article class=\"settings-hub-card\">\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.language.title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.language.hint"));
				jteOutput.writeContent("</div>\n                ");
				// The display format controls are written inside the language card from the
				// settings' display section.
				gg.jte.generated.precompiled.settings.Jte_display_formatsGenerated.render(jteOutput, jteHtmlInterceptor, settings.getDisplay());
				jteOutput.writeContent("\n            </article>\n\n            <article class=\"settings-hub-card advanced\">\n                <span class=\"settings-hub-mark gear\" aria-hidden=\"true\">⚙</span>\n                <h3>");
				jteOutput.setContext("h3", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.advanced.card_title"));
				jteOutput.writeContent("</h3>\n                <div class=\"settings-hub-status\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.advanced.card_status"));
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-path\">");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.advanced.card_hint"));
				// Unlike the purge, genre mapping and notification links, this link has no
				// hx-boost attribute.
				jteOutput.writeContent("</div>\n                <div class=\"settings-hub-actions\">\n                    <a class=\"settings-hub-link\" href=\"/settings/advanced\">");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("settings.advanced.open"));
				jteOutput.writeContent("</a>\n                </div>\n            </article>\n        </div>\n    </div>\n</section>\n");
			}
		}, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Builds typed arguments from a map keyed by parameter name and calls render with them. Each
	 * value is cast, so a wrong type fails with ClassCastException before any output is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.settings.DiggoSettings settings = (fr.zalritia.diggo.lib.settings.DiggoSettings)params.get("settings");
		// Casting to the primitive unboxes the value, so a missing saved or demoLibrary entry
		// throws NullPointerException rather than defaulting to false.
		boolean saved = (boolean)params.get("saved");
		// A missing error entry casts to null, and render then fails at error.isEmpty(). Callers
		// should put "" when there is no error.
		String error = (String)params.get("error");
		boolean demoLibrary = (boolean)params.get("demoLibrary");
		java.util.List<String> libraryPaths = (java.util.List<String>)params.get("libraryPaths");
		String activeProviderId = (String)params.get("activeProviderId");
		String activeProviderLabel = (String)params.get("activeProviderLabel");
		String musicRoot = (String)params.get("musicRoot");
		java.util.List<fr.zalritia.diggo.lib.web.PluginView> plugins = (java.util.List<fr.zalritia.diggo.lib.web.PluginView>)params.get("plugins");
		fr.zalritia.diggo.core.cleaning.LibraryQualityScore quality = (fr.zalritia.diggo.core.cleaning.LibraryQualityScore)params.get("quality");
		// Arguments are forwarded in render's declared order, so the map keys must match the
		// parameter names above exactly.
		render(jteOutput, jteHtmlInterceptor, settings, saved, error, demoLibrary, libraryPaths, activeProviderId, activeProviderLabel, musicRoot, plugins, quality);
	}
}
