/*
 * Renders the home page inside the shared layout. render reads nextSoiree once from
 * soirees.next(), then hands JtelayoutGenerated.render an anonymous HtmlContent whose writeTo
 * writes the page body. The layout controls when that body is written. The body has an optional
 * schema-drift choice, then either the first-steps intro or the full dashboard (greeting, search
 * or chat form, next action, soirées, missing-tool warnings, library side panel, plugins), then an
 * optional onboarding dialog. Dynamic values go through setContext and writeUserContent for
 * escaping in context. renderMap unpacks a parameter map into render's nineteen model values.
 */
package gg.jte.generated.precompiled;

import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.core.cleaning.LibraryQualityScore;
import fr.zalritia.diggo.lib.audio.FfmpegDetector;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.stats.LibraryStats;
import fr.zalritia.diggo.lib.web.FirstStepsView;
import fr.zalritia.diggo.lib.web.HomeView;
import fr.zalritia.diggo.lib.web.LibraryViewSupport;
import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.web.OnboardingView;
import fr.zalritia.diggo.lib.web.PluginView;
import fr.zalritia.diggo.lib.web.SoireesView;
import fr.zalritia.diggo.lib.web.TimeSavedView;
import fr.zalritia.diggo.lib.web.WebLayoutInfo;

import gg.jte.generated.precompiled.home.Jte_essentia_missingGenerated;
import gg.jte.generated.precompiled.home.Jte_ffmpeg_missingGenerated;
import gg.jte.generated.precompiled.home.Jte_first_steps_introGenerated;
import gg.jte.generated.precompiled.home.Jte_quality_scoreGenerated;
import gg.jte.generated.precompiled.home.Jte_searchGenerated;
import gg.jte.generated.precompiled.home.Jte_time_savedGenerated;
import gg.jte.generated.precompiled.onboarding.Jte_dialogGenerated;
import gg.jte.generated.precompiled.settings.Jte_plugin_iconsGenerated;
import gg.jte.generated.precompiled.soirees.Jte_progressGenerated;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

public final class JteindexGenerated {
	public static final String JTE_NAME = "index.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,11,12,0,0,0,0,0,0,34,34,36,36,36,38,38,40,40,41,41,44,44,44,47,47,47,51,51,53,53,54,54,55,55,57,57,57,59,59,59,60,60,61,61,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,62,63,63,64,64,64,65,65,66,66,71,71,84,84,86,86,93,93,95,95,102,102,102,103,103,103,104,104,104,105,105,107,107,110,110,110,110,110,110,110,110,110,110,110,110,112,112,113,113,113,113,113,113,113,113,113,113,113,113,114,114,116,116,119,119,122,122,122,123,123,123,126,126,127,127,127,127,127,127,127,127,127,128,128,128,128,128,128,129,129,129,130,130,131,131,131,133,133,138,138,138,139,139,139,143,143,145,145,145,146,146,147,147,147,147,147,147,147,147,147,147,147,147,147,147,147,148,148,149,149,149,151,151,153,153,155,155,157,157,157,158,158,159,159,160,160,161,161,162,162,163,163,165,165,170,170,170,171,171,172,172,172,173,173,174,174,174,175,175,177,177,178,178,178,178,178,178,178,178,178,178,178,178,178,178,178,179,179,181,181,183,183,183,183,183,183,183,183,183,183,183,183,184,184,184,184,184,184,184,184,184,184,184,184,187,187,188,188,189,189,191,191,191,192,192,196,196,198,198,199,199,200,200,201,201,201,202,0,0,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,0,0,0};
	/**
	 * soirees must be non-null, since next() is called before anything is written. When intro is
	 * null, stats, next, shortcuts and the other dashboard values are also dereferenced, so they
	 * must be non-null too.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, SchemaDriftReport report, String backupPath, boolean showDriftChoice, LibraryStats stats, LibraryQualityScore quality, boolean chatAvailable, ChatService.LlmChoice chatLlm, List<PluginView> plugins, boolean ffmpegAvailable, FfmpegDetector.OsFamily ffmpegOsFamily, boolean essentiaAvailable, FfmpegDetector.OsFamily essentiaOsFamily, HomeView.Soirees soirees, HomeView.NextAction next, List<HomeView.Shortcut> shortcuts, String greeting, FirstStepsView.Intro intro, OnboardingView onboarding, TimeSavedView.Card timeSaved) {
		jteOutput.writeContent("\n");
		// Computed outside the HtmlContent, so the anonymous class captures it. It is only used in
		// the greeting paragraph.
		HomeView.UpcomingSoiree nextSoiree = soirees.next();
		jteOutput.writeContent("\n\n");
		JtelayoutGenerated.render(jteOutput, jteHtmlInterceptor, Messages.t("page.home"), new gg.jte.html.HtmlContent() {
			// The parameter shadows the outer jteOutput, so the body goes to whatever output the
			// layout passes in.
			public void writeTo(gg.jte.html.HtmlTemplateOutput jteOutput) {
				jteOutput.writeContent("\n<section class=\"home-page\">\n    ");
				// Both conditions must hold: the library capabilities must call for the schema
				// guard, and showDriftChoice must be true. If either is false, the drift notice
				// and its two buttons are left out.
				if (LibraryViewSupport.showSchemaGuard(WebLayoutInfo.libraryCapabilities()) && showDriftChoice) {
					jteOutput.writeContent("\n    <div class=\"home-drift\">\n        ");
					Jte_language_switcherGenerated.render(jteOutput, jteHtmlInterceptor, "/", "compact");
					jteOutput.writeContent("\n        ");
					Jte_schema_drift_noticeGenerated.render(jteOutput, jteHtmlInterceptor, report, backupPath);
					// Each choice is its own form with hx-boost="false", so picking read-only or
					// accept-risk is a full page POST.
					jteOutput.writeContent("\n        <div class=\"schema-drift-actions\">\n            <form method=\"post\" action=\"/schema-drift/read-only\" hx-boost=\"false\">\n                <button type=\"submit\" class=\"schema-drift-btn schema-drift-btn-readonly\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("drift.action.readonly"));
					jteOutput.writeContent("</button>\n            </form>\n            <form method=\"post\" action=\"/schema-drift/accept-risk\" hx-boost=\"false\">\n                <button type=\"submit\" class=\"schema-drift-btn schema-drift-btn-bypass\">");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("drift.action.accept"));
					jteOutput.writeContent("</button>\n            </form>\n        </div>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n\n    ");
				// A non-null intro replaces the whole dashboard. Greeting, search, next action,
				// soirées, warnings and the side panel all sit in the else branch, so only the
				// drift block and the onboarding dialog surround the intro.
				if (intro != null) {
					jteOutput.writeContent("\n    ");
					Jte_first_steps_introGenerated.render(jteOutput, jteHtmlInterceptor, intro);
					jteOutput.writeContent("\n    ");
				} else {
					jteOutput.writeContent("\n    <div class=\"home-greeting\">\n        <h1>");
					jteOutput.setContext("h1", null);
					jteOutput.writeUserContent(greeting);
					jteOutput.writeContent("</h1>\n        <p class=\"home-sub\">\n            ");
					jteOutput.setContext("p", null);
					// The total track count is passed as the message argument, so stats must be
					// non-null here.
					jteOutput.writeUserContent(Messages.t("home.dj.titles", stats.totalTracks()));
					jteOutput.writeContent("\n            ");
					// soirees.shown() gates the whole soirée sentence. With it shown, a null
					// nextSoiree falls back to the "no upcoming" message.
					if (soirees.shown()) {
						jteOutput.writeContent("\n                ");
						if (nextSoiree != null) {
							jteOutput.writeContent("\n                ");
							jteOutput.setContext("p", null);
							jteOutput.writeUserContent(Messages.t("home.dj.next_soiree"));
							jteOutput.writeContent(" <a class=\"home-next-soiree\"");
							// This pattern repeats for every optional attribute: the value is read
							// once, and isAttributeRendered decides whether the attribute is
							// written at all. A null href gives an a element with no href.
							String __jte_html_attribute_0 = nextSoiree.card().href();
							if (TemplateUtils.isAttributeRendered(__jte_html_attribute_0)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_0);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(nextSoiree.card().title());
							jteOutput.writeContent("</a>");
							// The date is added only for a dated soirée. The " · " separator and
							// the readiness percentage follow either way.
							if (nextSoiree.dated()) {
							jteOutput.writeContent(", ");
							jteOutput.setContext("p", null);
							jteOutput.writeUserContent(nextSoiree.card().dateLabel());
							}
							jteOutput.writeContent(" · ");
							jteOutput.setContext("p", null);
							jteOutput.writeUserContent(Messages.t("home.dj.next_soiree_ready", nextSoiree.card().percent()));
							jteOutput.writeContent("\n                ");
						} else {
							jteOutput.writeContent("\n                ");
							jteOutput.setContext("p", null);
							jteOutput.writeUserContent(Messages.t("home.dj.no_upcoming"));
							jteOutput.writeContent("\n                ");
						}
						jteOutput.writeContent("\n            ");
					}
					jteOutput.writeContent("\n        </p>\n    </div>\n\n    <div class=\"home-search-block\">\n        ");
					// chatAvailable picks the form. With chat, the form posts to /chat/open
					// through htmx into #diggo-chat-panel, and the search input is rendered in
					// chat mode with chatLlm. Without chat, it is a plain GET to /help/search,
					// with chat mode off and no LLM choice. data-chat mirrors the choice as 1 or
					// 0.
					if (chatAvailable) {
						jteOutput.writeContent("\n        <form class=\"home-chat-prompt home-search\"\n              method=\"post\"\n              action=\"/chat/open\"\n              hx-post=\"/chat/open\"\n              hx-target=\"#diggo-chat-panel\"\n              hx-swap=\"innerHTML\"\n              hx-select=\"unset\"\n              hx-disinherit=\"*\"\n              hx-boost=\"false\"\n              data-chat-open-on-submit\n              data-home-search\n              data-chat=\"1\">\n            ");
						Jte_searchGenerated.render(jteOutput, jteHtmlInterceptor, true, chatLlm);
						jteOutput.writeContent("\n        </form>\n        ");
					} else {
						jteOutput.writeContent("\n        <form class=\"home-chat-prompt home-search\"\n              method=\"get\"\n              action=\"/help/search\"\n              hx-boost=\"false\"\n              data-home-search\n              data-chat=\"0\">\n            ");
						Jte_searchGenerated.render(jteOutput, jteHtmlInterceptor, false, null);
						jteOutput.writeContent("\n        </form>\n        ");
					}
					// The script tag is written once, after whichever form was chosen, with defer.
					jteOutput.writeContent("\n        <script src=\"/static/home-search.js?v=2\" defer></script>\n    </div>\n\n    <div class=\"home-grid\">\n        <div class=\"home-main\">\n            <div class=\"home-next\">\n                <span class=\"home-next-label\">");
					jteOutput.setContext("span", null);
					jteOutput.writeUserContent(Messages.t("home.dj.next.label"));
					jteOutput.writeContent("</span>\n                <div class=\"home-next-title\">");
					jteOutput.setContext("div", null);
					// next must be non-null. Its title and sub are always shown, and the action
					// area is added only when hasAction() is true.
					jteOutput.writeUserContent(next.title());
					jteOutput.writeContent("</div>\n                <div class=\"home-next-sub\">");
					jteOutput.setContext("div", null);
					jteOutput.writeUserContent(next.sub());
					jteOutput.writeContent("</div>\n                ");
					if (next.hasAction()) {
						jteOutput.writeContent("\n                <div class=\"home-next-actions\">\n                    ");
						// A non-null writeUrl gives a GET form to /soirees?new=1 whose button
						// carries data-write-url. Otherwise the call to action is a link to
						// next.href(). Both use next.cta() as the label.
						if (next.writeUrl() != null) {
							jteOutput.writeContent("\n                    <form method=\"get\" action=\"/soirees\" hx-boost=\"false\">\n                        <input type=\"hidden\" name=\"new\" value=\"1\">\n                        <button type=\"submit\" class=\"btn-primary\"");
							String __jte_html_attribute_1 = next.writeUrl();
							if (TemplateUtils.isAttributeRendered(__jte_html_attribute_1)) {
							jteOutput.writeContent(" data-write-url=\"");
							jteOutput.setContext("button", "data-write-url");
							jteOutput.writeUserContent(__jte_html_attribute_1);
							jteOutput.setContext("button", null);
							jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">");
							jteOutput.setContext("button", null);
							jteOutput.writeUserContent(next.cta());
							jteOutput.writeContent("</button>\n                    </form>\n                    ");
						} else {
							jteOutput.writeContent("\n                    <a class=\"btn-primary\"");
							String __jte_html_attribute_2 = next.href();
							if (TemplateUtils.isAttributeRendered(__jte_html_attribute_2)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_2);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(next.cta());
							jteOutput.writeContent("</a>\n                    ");
						}
						jteOutput.writeContent("\n                </div>\n                ");
					}
					jteOutput.writeContent("\n            </div>\n\n            ");
					// shown() is tested again here, so hiding soirées removes both the greeting
					// sentence and this whole block.
					if (soirees.shown()) {
						jteOutput.writeContent("\n            <div class=\"home-soirees\">\n                <div class=\"home-soirees-head\">\n                    <h2>");
						jteOutput.setContext("h2", null);
						jteOutput.writeUserContent(Messages.t("home.dj.soirees.title"));
						jteOutput.writeContent("</h2>\n                    <span class=\"home-soirees-folder\"><i class=\"fa-solid fa-folder\" aria-hidden=\"true\"></i> ");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("home.dj.soirees.folder"));
						jteOutput.writeContent("</span>\n                </div>\n                <div class=\"soiree-cards\">\n                    ");
						// One card per upcoming soirée, each with a progress bar built from the
						// card's percent, tone and percent label.
						for (HomeView.UpcomingSoiree soiree : soirees.upcoming()) {
							jteOutput.writeContent("\n                    <a class=\"soiree-card\"");
							String __jte_html_attribute_3 = soiree.card().href();
							if (TemplateUtils.isAttributeRendered(__jte_html_attribute_3)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_3);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
							}
							jteOutput.writeContent(">\n                        <span class=\"soiree-card-head\"><strong>");
							jteOutput.setContext("strong", null);
							jteOutput.writeUserContent(soiree.card().title());
							jteOutput.writeContent("</strong><span class=\"soiree-card-date\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(soiree.card().dateLabel());
							jteOutput.writeContent("</span></span>\n                        <span class=\"soiree-card-meta\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(soiree.card().meta());
							jteOutput.writeContent("</span>\n                        ");
							Jte_progressGenerated.render(jteOutput, jteHtmlInterceptor, soiree.card().percent(), soiree.card().tone(), soiree.card().percentLabel(), false);
							jteOutput.writeContent("\n                        <span class=\"soiree-card-ready\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(soiree.card().readyLabel());
							jteOutput.writeContent("</span>\n                    </a>\n                    ");
						}
						// The new-soirée form is written after the cards even when none are
						// upcoming. It submits the same GET /soirees?new=1 as the next-action
						// write form.
						jteOutput.writeContent("\n                    <form class=\"home-new-soiree-form\" method=\"get\" action=\"/soirees\" hx-boost=\"false\">\n                        <input type=\"hidden\" name=\"new\" value=\"1\">\n                        <button type=\"submit\" class=\"home-new-soiree\" data-write-url=\"/soirees\">\n                            <i class=\"fa-solid fa-plus\" aria-hidden=\"true\"></i>\n                            ");
						jteOutput.setContext("button", null);
						jteOutput.writeUserContent(Messages.t("home.dj.soirees.new"));
						jteOutput.writeContent("\n                            <span class=\"home-new-soiree-hint\">");
						jteOutput.setContext("span", null);
						jteOutput.writeUserContent(Messages.t("home.dj.soirees.new_hint"));
						jteOutput.writeContent("</span>\n                        </button>\n                    </form>\n                </div>\n                ");
						// The past list and its "all" link appear only when past() is non-empty.
						if (!soirees.past().isEmpty()) {
							jteOutput.writeContent("\n                <div class=\"home-past\">\n                    <span><i class=\"fa-solid fa-clock-rotate-left\" aria-hidden=\"true\"></i> ");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(Messages.t("home.dj.soirees.past"));
							jteOutput.writeContent("</span>\n                    ");
							for (SoireesView.SoireeCardView view : soirees.past()) {
								jteOutput.writeContent("\n                    <a");
								String __jte_html_attribute_4 = view.href();
								if (TemplateUtils.isAttributeRendered(__jte_html_attribute_4)) {
								jteOutput.writeContent(" href=\"");
								jteOutput.setContext("a", "href");
								jteOutput.writeUserContent(__jte_html_attribute_4);
								jteOutput.setContext("a", null);
								jteOutput.writeContent("\"");
								}
								jteOutput.writeContent(">");
								jteOutput.setContext("a", null);
								jteOutput.writeUserContent(view.title());
								jteOutput.writeContent(" <span class=\"home-past-date\">· ");
								jteOutput.setContext("span", null);
								jteOutput.writeUserContent(view.dateLabel());
								jteOutput.writeContent("</span></a>\n                    ");
							}
							jteOutput.writeContent("\n                    <a class=\"home-past-all\" href=\"/soirees\">");
							jteOutput.setContext("a", null);
							jteOutput.writeUserContent(Messages.t("home.dj.soirees.all"));
							jteOutput.writeContent("</a>\n                </div>\n                ");
						}
						jteOutput.writeContent("\n            </div>\n            ");
					}
					jteOutput.writeContent("\n\n            ");
					// The box appears when at least one tool is missing, and each missing tool
					// adds its own notice for its OS family. For example, ffmpeg present and
					// essentia missing gives a box holding only the essentia notice.
					if (!ffmpegAvailable || !essentiaAvailable) {
						jteOutput.writeContent("\n            <div class=\"notice notice-disclaimer home-warnings\">\n                <h3><i class=\"fa-solid fa-shield-halved\"></i> ");
						jteOutput.setContext("h3", null);
						jteOutput.writeUserContent(Messages.t("home.disclaimer.title"));
						jteOutput.writeContent("</h3>\n                ");
						if (!ffmpegAvailable) {
							jteOutput.writeContent("\n                ");
							Jte_ffmpeg_missingGenerated.render(jteOutput, jteHtmlInterceptor, ffmpegOsFamily);
							jteOutput.writeContent("\n                ");
						}
						jteOutput.writeContent("\n                ");
						if (!essentiaAvailable) {
							jteOutput.writeContent("\n                ");
							Jte_essentia_missingGenerated.render(jteOutput, jteHtmlInterceptor, essentiaOsFamily);
							jteOutput.writeContent("\n                ");
						}
						jteOutput.writeContent("\n            </div>\n            ");
					}
					jteOutput.writeContent("\n        </div>\n\n        <aside class=\"home-side\">\n            <div class=\"home-library\">\n                <h2>");
					jteOutput.setContext("h2", null);
					jteOutput.writeUserContent(Messages.t("home.dj.library.title"));
					jteOutput.writeContent("</h2>\n                ");
					Jte_quality_scoreGenerated.render(jteOutput, jteHtmlInterceptor, quality, false);
					jteOutput.writeContent("\n                <h3 class=\"home-library-subtitle\">");
					jteOutput.setContext("h3", null);
					jteOutput.writeUserContent(Messages.t("home.dj.library.shortcuts"));
					jteOutput.writeContent("</h3>\n                ");
					// An empty shortcut list shows a single message instead of an empty ul.
					// shortcuts itself must be non-null.
					if (shortcuts.isEmpty()) {
						jteOutput.writeContent("\n                <p class=\"home-library-empty\">");
						jteOutput.setContext("p", null);
						jteOutput.writeUserContent(Messages.t("home.dj.library.no_shortcut"));
						jteOutput.writeContent("</p>\n                ");
					} else {
						jteOutput.writeContent("\n                <ul class=\"home-shortcuts\">\n                    ");
						for (HomeView.Shortcut shortcut : shortcuts) {
							jteOutput.writeContent("\n                    <li><a");
							String __jte_html_attribute_5 = shortcut.href();
							if (TemplateUtils.isAttributeRendered(__jte_html_attribute_5)) {
							jteOutput.writeContent(" href=\"");
							jteOutput.setContext("a", "href");
							jteOutput.writeUserContent(__jte_html_attribute_5);
							jteOutput.setContext("a", null);
							jteOutput.writeContent("\"");
							}
							jteOutput.writeContent("><span>");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(shortcut.label());
							jteOutput.writeContent("</span><span class=\"home-shortcut-count\">");
							jteOutput.setContext("span", null);
							jteOutput.writeUserContent(shortcut.count());
							jteOutput.writeContent("</span></a></li>\n                    ");
						}
						jteOutput.writeContent("\n                </ul>\n                ");
					}
					jteOutput.writeContent("\n                <div class=\"home-library-links\">\n                    <a href=\"/cleanup\" hx-boost=\"false\"");
					// The busy message is looked up like other messages and becomes
					// data-busy-message. It is omitted only when the lookup returns null.
					String __jte_html_attribute_6 = Messages.t("js.busy.analyzing_library");
					if (TemplateUtils.isAttributeRendered(__jte_html_attribute_6)) {
					jteOutput.writeContent(" data-busy-message=\"");
					jteOutput.setContext("a", "data-busy-message");
					jteOutput.writeUserContent(__jte_html_attribute_6);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("home.dj.library.maintenance"));
					jteOutput.writeContent("</a>\n                    <a class=\"home-more-stats\" href=\"/stats\"");
					String __jte_html_attribute_7 = Messages.t("js.busy.loading_stats");
					if (TemplateUtils.isAttributeRendered(__jte_html_attribute_7)) {
					jteOutput.writeContent(" data-busy-message=\"");
					jteOutput.setContext("a", "data-busy-message");
					jteOutput.writeUserContent(__jte_html_attribute_7);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("home.more_stats"));
					jteOutput.writeContent("</a>\n                </div>\n            </div>\n            ");
					// The time-saved card is optional. A null card simply leaves it out of the
					// side panel.
					if (timeSaved != null) {
						jteOutput.writeContent("\n            ");
						Jte_time_savedGenerated.render(jteOutput, jteHtmlInterceptor, timeSaved);
						jteOutput.writeContent("\n            ");
					}
					jteOutput.writeContent("\n            <div class=\"home-plugins\">\n                <h3 class=\"detail-section-title home-plugins-title\"><a href=\"/settings/plugins\" hx-boost=\"false\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("home.plugins"));
					jteOutput.writeContent("</a></h3>\n                ");
					Jte_plugin_iconsGenerated.render(jteOutput, jteHtmlInterceptor, plugins, true);
					jteOutput.writeContent("\n            </div>\n        </aside>\n    </div>\n    ");
				}
				jteOutput.writeContent("\n</section>\n");
				// The onboarding dialog is written after the section and independently of intro,
				// so it can appear over either the intro or the dashboard.
				if (onboarding != null) {
					jteOutput.writeContent("\n");
					Jte_dialogGenerated.render(jteOutput, jteHtmlInterceptor, onboarding);
					jteOutput.writeContent("\n");
				}
				jteOutput.writeContent("\n");
			}
		}
, false);
		jteOutput.writeContent("\n");
	}
	/**
	 * Booleans are unboxed straight from the map, so a missing showDriftChoice, chatAvailable,
	 * ffmpegAvailable or essentiaAvailable throws a NullPointerException. The list casts are
	 * unchecked.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		SchemaDriftReport report = (SchemaDriftReport)params.get("report");
		String backupPath = (String)params.get("backupPath");
		boolean showDriftChoice = (Boolean)params.get("showDriftChoice");
		LibraryStats stats = (LibraryStats)params.get("stats");
		LibraryQualityScore quality = (LibraryQualityScore)params.get("quality");
		boolean chatAvailable = (Boolean)params.get("chatAvailable");
		// getOrDefault with a null default behaves like get. It marks chatLlm, intro, onboarding
		// and timeSaved as values that may be absent, and render tolerates those being null.
		ChatService.LlmChoice chatLlm = (ChatService.LlmChoice)params.getOrDefault("chatLlm", null);
		List<PluginView> plugins = (List<PluginView>)params.get("plugins");
		boolean ffmpegAvailable = (Boolean)params.get("ffmpegAvailable");
		FfmpegDetector.OsFamily ffmpegOsFamily = (FfmpegDetector.OsFamily)params.get("ffmpegOsFamily");
		boolean essentiaAvailable = (Boolean)params.get("essentiaAvailable");
		FfmpegDetector.OsFamily essentiaOsFamily = (FfmpegDetector.OsFamily)params.get("essentiaOsFamily");
		HomeView.Soirees soirees = (HomeView.Soirees)params.get("soirees");
		HomeView.NextAction next = (HomeView.NextAction)params.get("next");
		List<HomeView.Shortcut> shortcuts = (List<HomeView.Shortcut>)params.get("shortcuts");
		String greeting = (String)params.get("greeting");
		FirstStepsView.Intro intro = (FirstStepsView.Intro)params.getOrDefault("intro", null);
		OnboardingView onboarding = (OnboardingView)params.getOrDefault("onboarding", null);
		TimeSavedView.Card timeSaved = (TimeSavedView.Card)params.getOrDefault("timeSaved", null);
		render(jteOutput, jteHtmlInterceptor, report, backupPath, showDriftChoice, stats, quality, chatAvailable, chatLlm, plugins, ffmpegAvailable, ffmpegOsFamily, essentiaAvailable, essentiaOsFamily, soirees, next, shortcuts, greeting, intro, onboarding, timeSaved);
	}
}
