/*
 * Renders the full HTML page shell around one page body: the head with stylesheets, scripts and
 * inline settings, a header with navigation and license status, status banners, the caller's
 * content inside main, and a two-deck player bar. render writes everything in one pass to a jte
 * HtmlTemplateOutput. Before each user value it names the tag and attribute with setContext so the
 * value is escaped for that spot, then resets the context. renderMap unpacks a parameter map and
 * delegates to render. Most values come from static lookups read at render time, such as license
 * status, settings, translations and layout flags. Inline JavaScript in the head and at the end of
 * the body defines global functions and document-level listeners that the fragments htmx swaps
 * into main depend on.
 */
package gg.jte.generated.precompiled;

import gg.jte.generated.precompiled.chat.Jte_launcherGenerated;
import gg.jte.generated.precompiled.download.Jte_batch_modalGenerated;

import java.util.Map;

public final class JtelayoutGenerated {
	public static final String JTE_NAME = "layout.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,0,0,0,0,0,0,21,21,22,22,23,23,26,26,26,26,26,26,26,26,26,30,30,30,36,36,36,36,36,36,36,36,36,37,37,37,37,37,37,37,37,37,64,64,65,65,65,65,65,65,65,65,65,66,66,84,84,84,84,84,84,84,84,84,85,85,86,86,87,88,88,89,89,89,89,119,119,120,128,128,148,200,201,220,221,246,247,307,434,517,655,669,670,674,836,838,845,851,884,1019,1044,1044,1044,1044,1044,1044,1044,1044,1044,1045,1045,1045,1045,1045,1045,1045,1045,1045,1046,1046,1046,1046,1046,1046,1046,1046,1046,1047,1047,1048,1048,1051,1051,1052,1052,1053,1053,1053,1053,1053,1053,1053,1053,1053,1054,1054,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1055,1056,1056,1059,1059,1059,1059,1059,1059,1059,1059,1059,1060,1060,1060,1060,1060,1060,1060,1060,1060,1061,1061,1061,1061,1061,1061,1061,1061,1061,1062,1062,1062,1062,1062,1062,1062,1062,1062,1065,1065,1065,1065,1065,1065,1065,1065,1065,1079,1079,1079,1079,1079,1079,1079,1079,1079,1080,1080,1081,1081,1082,1082,1082,1082,1083,1083,1083,1083,1083,1083,1083,1083,1083,1084,1084,1084,1084,1084,1084,1084,1084,1084,1085,1085,1085,1085,1085,1085,1085,1085,1085,1087,1087,1087,1087,1087,1087,1087,1087,1087,1087,1087,1087,1087,1088,1088,1088,1091,1091,1091,1091,1091,1091,1091,1091,1091,1092,1092,1092,1092,1092,1092,1092,1092,1092,1096,1096,1098,1098,1099,1099,1100,1100,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1101,1102,1102,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1103,1104,1104,1106,1106,1106,1106,1106,1106,1106,1106,1106,1107,1107,1107,1107,1107,1107,1107,1107,1107,1109,1109,1110,1110,1110,1111,1111,1112,1112,1112,1112,1112,1112,1112,1114,1114,1115,1115,1115,1115,1116,1116,1116,1116,1116,1116,1116,1116,1116,1117,1117,1117,1117,1117,1117,1119,1119,1121,1121,1123,1123,1125,1125,1125,1125,1125,1125,1127,1127,1128,1128,1130,1130,1130,1132,1132,1133,1133,1135,1135,1135,1137,1137,1138,1138,1139,1139,1141,1141,1141,1143,1143,1144,1144,1146,1146,1146,1148,1148,1149,1149,1151,1151,1151,1152,1152,1152,1152,1152,1152,1152,1152,1152,1153,1153,1154,1154,1155,1155,1156,1156,1181,1181,1181,1196,1196,1196,1196,1196,1196,1196,1196,1196,1198,1198,1198,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1202,1205,1205,1205,1205,1205,1205,1205,1205,1205,1209,1209,1209,1209,1209,1209,1209,1209,1209,1213,1213,1213,1216,1216,1216,1216,1216,1216,1216,1216,1216,1225,1225,1225,1225,1225,1225,1225,1225,1225,1239,1239,1239,1239,1239,1239,1239,1239,1239,1244,1244,1244,1244,1244,1244,1244,1244,1244,1245,1245,1245,1245,1245,1245,1245,1245,1245,1246,1246,1246,1246,1246,1246,1246,1246,1246,1247,1247,1247,1247,1247,1247,1247,1247,1247,1248,1248,1248,1248,1248,1248,1248,1248,1248,1266,1266,1266,1266,1266,1266,1266,1266,1266,1280,1280,1280,1280,1280,1280,1280,1280,1280,1285,1285,1285,1285,1285,1285,1285,1285,1285,1286,1286,1286,1286,1286,1286,1286,1286,1286,1287,1287,1287,1287,1287,1287,1287,1287,1287,1288,1288,1288,1288,1288,1288,1288,1288,1288,1289,1289,1289,1289,1289,1289,1289,1289,1289,1308,1309,1314,1352,1359,1360,1363,1381,1382,1382,1387,1387,1387,1389,1389,1389,1394,1394,1394,1399,1399,1399,1405,1413,1419,1425,1430,1430,1434,0,0,17,18,19,0,0,0};
	/**
	 * Writes the page in document order. title goes into the title element and content goes inside
	 * main. bare drops the header's navigation-to-license block and the first-steps column, but
	 * keeps the head, banners, main and player bar. Nested renderers write to the same output and
	 * interceptor, so their markup lands exactly where they are called. These are the context menu
	 * host, batch modal, chat launcher and first steps.
	 */
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String title, gg.jte.Content content, boolean bare) {
		jteOutput.writeContent("\n");
		// Read once and reused for the license note, tier label, badge class and quota block
		// further down. All four therefore describe the same snapshot, even if the status changes
		// while the page is being written.
		fr.zalritia.diggo.core.license.LicenseStatus status = fr.zalritia.diggo.lib.web.WebLicenseInfo.status();
		
		jteOutput.writeContent("\n");
		// Only the BEDROOM tier yields a note, taken from the layout.not_registered translation.
		// For any other tier the empty string suppresses the name span in the header, because that
		// span is written only when licenseNote is non-empty.
		String licenseNote = status.tier() == fr.zalritia.diggo.core.license.LicenseTier.BEDROOM ? fr.zalritia.diggo.lib.web.Messages.t("layout.not_registered") : "";
		jteOutput.writeContent("\n");
		// The label shown as the text of the license badge; the badge's class is derived
		// separately from the same tier.
		String tierLabel = fr.zalritia.diggo.lib.web.WebLicenseInfo.tierLabel(status.tier());
		
		jteOutput.writeContent("\n\n<!DOCTYPE html>\n<html");
		// When htmlLang returns null, isAttributeRendered is false and the html tag is written
		// with no lang attribute rather than an empty one.
		var jteLang = fr.zalritia.diggo.lib.web.Messages.htmlLang();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteLang)) {
			jteOutput.writeContent(" lang=\"");
			// setContext tells the output which tag and attribute the next user value sits in, so
			// writeUserContent escapes it for that position. Resetting the attribute to null
			// afterwards returns to plain tag context before the closing quote is written. Every
			// attribute in this method follows the same set, write, reset sequence, and the two
			// setContext calls must stay paired around the write.
			jteOutput.setContext("html", "lang");
			jteOutput.writeUserContent(jteLang);
			jteOutput.setContext("html", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n<head>\n    <meta charset=\"UTF-8\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n    <title>");
		// The page title is escaped as text of the title element. The fixed brand suffix is
		// appended after it as static markup.
		jteOutput.setContext("title", null);
		jteOutput.writeUserContent(title);
		// Local assets are served from the static folder. The v query values are part of each URL,
		// so raising one makes a browser request the changed file instead of reusing its cached
		// copy.
		jteOutput.writeContent(" — diggo</title>\n    <link rel=\"icon\" href=\"/static/favicon.svg\" type=\"image/svg+xml\">\n    <link rel=\"icon\" href=\"/static/favicon.ico\" sizes=\"any\">\n    <link rel=\"stylesheet\" href=\"/static/style.css\">\n    <link rel=\"stylesheet\" href=\"/static/copy-hover-overlay.css\">\n    <link rel=\"stylesheet\" href=\"/static/diggo-select.css?v=6\">\n    <link rel=\"stylesheet\"");
		// A fixed non-null literal, so the href check always passes. The variable only feeds the
		// same attribute-writing pattern used for every href and src.
		var jteCssUrl = "https://cdn.jsdelivr.net/npm/@fontsource/oswald@5.3.0/600.css";
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteCssUrl)) {
			jteOutput.writeContent(" href=\"");
			jteOutput.setContext("link", "href");
			jteOutput.writeUserContent(jteCssUrl);
			jteOutput.setContext("link", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n    <link rel=\"stylesheet\"");
		// Same pattern as the font stylesheet above, here for the icon font whose fa-solid classes
		// the markup and inline scripts use throughout.
		var jteCssUrl0 = "https://cdn.jsdelivr.net/npm/@fortawesome/fontawesome-free@7.2.0/css/all.min.css";
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteCssUrl0)) {
			jteOutput.writeContent(" href=\"");
			jteOutput.setContext("link", "href");
			jteOutput.writeUserContent(jteCssUrl0);
			jteOutput.setContext("link", null);
			jteOutput.writeContent("\"");
		}
		// htmx, library-scan, howler and camelot load without defer, so they run while the head is
		// parsed and their globals exist before any deferred script. The deferred scripts run
		// after parsing, in the order listed. The inline colPreset snippet runs synchronously at
		// that point and copies a stored column preset onto the html element before the body is
		// built. Its try/catch lets the page render even when storage access throws.
		jteOutput.writeContent(">\n    <script src=\"/static/htmx.min.js\"></script>\n    <script src=\"/static/busy.js?v=31\" defer></script>\n    <script src=\"/static/tauri-pickers.js\" defer></script>\n    <script src=\"/static/tauri-open-external.js\" defer></script>\n    <script src=\"/static/tauri-open-folder.js\" defer></script>\n    <script src=\"/static/tauri-open-help.js\" defer></script>\n    <script src=\"/static/tauri-notify.js\" defer></script>\n    <script src=\"/static/library-scan.js?v=6\"></script>\n    <script src=\"/static/tracks-search.js?v=10\" defer></script>\n    <script src=\"/static/tracks-filter.js?v=19\" defer></script>\n    <script src=\"/static/tracks-column-filters.js?v=2\" defer></script>\n    <script src=\"/static/tracks-inline-edit.js?v=4\" defer></script>\n    <script src=\"/static/tracks-panes.js?v=5\" defer></script>\n    <script src=\"/static/tracks-columns.js?v=2\" defer></script>\n    <script>try{var dp=localStorage.getItem('diggo.tracks.colPreset');if(dp)document.documentElement.setAttribute('data-col-preset',dp);}catch(e){}</script>\n    <script src=\"/static/tracks-presets.js?v=1\" defer></script>\n    <script src=\"/static/tracks-selection.js?v=6\" defer></script>\n    <script src=\"/static/tracks-sources.js?v=3\" defer></script>\n    <script src=\"/static/tracks-reorder.js?v=5\" defer></script>\n    <script src=\"/static/track-drag.js?v=4\" defer></script>\n    <script src=\"/static/howler.min.js\"></script>\n    <script src=\"/static/camelot.js?v=3\"></script>\n    <script src=\"/static/camelot-picker.js?v=2\" defer></script>\n    <script src=\"/static/player/capabilities.js?v=3\" defer></script>\n    <script src=\"/static/player/howler-backend.js?v=3\" defer></script>\n    <script src=\"/static/player/deezer-embed-backend.js?v=1\" defer></script>\n    ");
		// Writes one deferred script per URL from ProviderPlayerScripts, placed between the
		// built-in audio backends and slot-session. Deferred scripts keep document order, so these
		// run after the backends above and before the player controller below. An empty list
		// writes nothing here.
		for (var jteScriptUrl : fr.zalritia.diggo.lib.web.ProviderPlayerScripts.urls()) {
			jteOutput.writeContent("\n    <script");
			var jteScriptUrl0 = jteScriptUrl;
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteScriptUrl0)) {
				jteOutput.writeContent(" src=\"");
				jteOutput.setContext("script", "src");
				jteOutput.writeUserContent(jteScriptUrl0);
				jteOutput.setContext("script", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(" defer></script>\n    ");
		}
		// Continues the deferred player and page scripts. The sortable-list library is then loaded
		// from a CDN without defer, so it blocks parsing briefly but is ready before any deferred
		// script runs.
		jteOutput.writeContent("\n    <script src=\"/static/player/slot-session.js?v=4\" defer></script>\n    <script src=\"/static/player/controller.js?v=3\" defer></script>\n    <script src=\"/static/player/volume-mute.js?v=2\" defer></script>\n    <script src=\"/static/player/chrome.js?v=3\" defer></script>\n    <script src=\"/static/player.js?v=12\" defer></script>\n    <script src=\"/static/preview-prefetch.js?v=1\" defer></script>\n    <script src=\"/static/missing-files.js\" defer></script>\n    <script src=\"/static/artist-cleanup.js\" defer></script>\n    <script src=\"/static/soirees.js?v=4\" defer></script>\n    <script src=\"/static/copy-cells.js?v=1\" defer></script>\n    <script src=\"/static/rename-config.js\" defer></script>\n    <script src=\"/static/context-menu.js?v=8\" defer></script>\n    <script src=\"/static/read-only.js?v=3\" defer></script>\n    <script src=\"/static/nav-active.js?v=1\" defer></script>\n    <script src=\"/static/first-steps.js?v=2\" defer></script>\n    <script src=\"/static/onboarding.js?v=2\" defer></script>\n    <script src=\"/static/source-connect.js?v=1\" defer></script>\n    <script src=\"/static/sources-manager.js?v=2\" defer></script>\n    <script");
		// Another fixed literal, so the src attribute is always written.
		var jteCssUrl1 = "https://cdn.jsdelivr.net/npm/sortablejs@1.15.7/Sortable.min.js";
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteCssUrl1)) {
			jteOutput.writeContent(" src=\"");
			jteOutput.setContext("script", "src");
			jteOutput.writeUserContent(jteCssUrl1);
			jteOutput.setContext("script", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("></script>\n    <script>window.DiggoI18n = ");
		// writeUnsafeContent writes the string without escaping, so jsJson must return a complete
		// JavaScript value. Page scripts read translated strings from window.DiggoI18n by key and
		// fall back to a default or the key itself when a key is missing.
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsJson());
		jteOutput.writeContent(";</script>\n    ");
		
        // With no settings loaded there is no trash directory. The null check guards the
        // getDuplicates call chain from running on a missing settings object.
        java.nio.file.Path trashPath = fr.zalritia.diggo.lib.settings.SettingsHolder.get() != null
            ? fr.zalritia.diggo.lib.settings.SettingsHolder.get().getDuplicates().trashDirPath()
            : null;
        
		jteOutput.writeContent("\n    <script>window.DiggoTrashDir = ");
		// Emits the literal null when no path is known, and otherwise a quoted JavaScript string
		// built by jsString. Client scripts can therefore test window.DiggoTrashDir against null
		// before using it as a path.
		jteOutput.writeUnsafeContent(trashPath == null ? "null" : fr.zalritia.diggo.lib.web.Messages.jsString(trashPath.toString()));
		jteOutput.writeContent(";</script>\n    <script>window.DiggoToastTopics = ");
		// Both toast topic lists are raw JSON from ToastPolicy, written unescaped into one inline
		// script. Each must therefore be a valid JavaScript expression, or the whole script fails
		// and neither global is set.
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.ToastPolicy.mutableTopicIdsJson());
		jteOutput.writeContent("; window.DiggoToastMuted = ");
		jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.ToastPolicy.mutedTopicIdsJson());
		// diggo-confirm, rename-start, diggo-alert, diggo-toast and rename-offer run immediately,
		// in this order. DiggoConfirm, DiggoAlert and the toast helpers therefore exist before the
		// deferred track editor, download and task scripts execute.
		jteOutput.writeContent(";</script>\n    <script src=\"/static/diggo-confirm.js?v=7\"></script>\n    <script src=\"/static/track-delete.js?v=4\" defer></script>\n    <script src=\"/static/track-actions.js?v=6\" defer></script>\n    <script src=\"/static/rename-start.js?v=1\"></script>\n    <script src=\"/static/diggo-alert.js?v=1\"></script>\n    <script src=\"/static/diggo-select.js?v=7\" defer></script>\n    <script src=\"/static/diggo-toast.js?v=9\"></script>\n    <script src=\"/static/rename-offer.js?v=3\"></script>\n    <script src=\"/static/diggo-tooltip.js?v=4\" defer></script>\n    <script src=\"/static/deezer-audio-replace.js?v=2\" defer></script>\n    <script src=\"/static/auto-purge-toast.js?v=2\" defer></script>\n    <script src=\"/static/file-only-toast.js?v=1\" defer></script>\n    <script src=\"/static/suggest-menu.js?v=4\" defer></script>\n    <script src=\"/static/track-editor.js?v=28\" defer></script>\n    <script src=\"/static/track-editor-player.js?v=9\" defer></script>\n    <script src=\"/static/track-editor-nav.js?v=3\" defer></script>\n    <script src=\"/static/track-editor-fill.js?v=4\" defer></script>\n    <script src=\"/static/track-editor-tabs.js?v=5\" defer></script>\n    <script src=\"/static/track-editor-columns.js?v=2\" defer></script>\n    <script src=\"/static/track-editor-similar.js?v=3\" defer></script>\n    <script src=\"/static/track-editor-versions.js?v=1\" defer></script>\n    <script src=\"/static/alternative-download-modal.js?v=8\" defer></script>\n    <script src=\"/static/batch-download.js?v=1\" defer></script>\n    <script src=\"/static/alternative-download-toast.js?v=1\" defer></script>\n    <script src=\"/static/genre-normalize-toast.js?v=3\" defer></script>\n    <script src=\"/static/empty-playlist-confirm.js?v=1\" defer></script>\n    <script src=\"/static/background-tasks.js?v=4\" defer></script>\n    <script src=\"/static/crash-report.js?v=1\" defer></script>\n    <script src=\"/static/whats-new.js?v=3\" defer></script>\n    ");
		// The tag snippet is written only when settings are loaded and carry an analytics section.
		// Like the consent banner further down, it needs a non-empty container id, and the tag loads only once consent is stored as "true".
		if (fr.zalritia.diggo.lib.settings.SettingsHolder.get() != null && fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics() != null && fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics().getGtmContainerId() != null && !fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics().getGtmContainerId().isEmpty()) {
			// A localStorage failure is swallowed and leaves consent null, which counts as no
			// consent. After the check the snippet appends an async tag script, reuses dataLayer
			// if another script already made it, and defines gtag to push its arguments there. The
			// js timestamp and config calls are therefore queued even before the tag script has
			// loaded.
			jteOutput.writeContent("\n        <script>\n            (function() {\n                var consent = null;\n                try { consent = localStorage.getItem('diggo-analytics-consent'); } catch (e) {}\n                if (consent !== 'true') return;\n                var id = ");
			// jsString turns the container id into a quoted JavaScript literal. encodeURIComponent
			// escapes it again when it is placed in the tag script's query string.
			jteOutput.writeUnsafeContent(fr.zalritia.diggo.lib.web.Messages.jsString(fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics().getGtmContainerId())); jteOutput.writeContent(";\n                var s = document.createElement('script');\n                s.async = true;\n                s.src = 'https://www.googletagmanager.com/gtag/js?id=' + encodeURIComponent(id);\n                document.head.appendChild(s);\n                window.dataLayer = window.dataLayer || [];\n                window.gtag = function(){dataLayer.push(arguments);};\n                gtag('js', new Date());\n                gtag('config', id);\n            })();\n        </script>\n    ");
		}
		// Catalog folders load their playlists lazily. Nothing happens without htmx or a
		// data-catalog-source id. A folder flagged as needing a connection shows a pending row and
		// navigates to the OAuth connect route instead of loading. Otherwise an already loaded
		// list is kept unless forceRefresh is set. A normal load issues GET on the playlists route
		// and a forced one POSTs to the refresh route. data-loaded is removed first and set again
		// only by the afterSwap listener below.
		jteOutput.writeContent("\n    <script>\n        function diggoLoadCatalogChildren(folderLi, childrenUl, forceRefresh) {\n            if (!folderLi || !childrenUl || typeof htmx === 'undefined') return;\n            var sourceId = folderLi.getAttribute('data-catalog-source');\n            if (!sourceId) return;\n            if (folderLi.getAttribute('data-catalog-needs-connect') === 'true') {\n                var connectMsg = folderLi.getAttribute('data-catalog-connect-in-progress') || 'Connect in progress…';\n                childrenUl.innerHTML = '<li class=\"catalog-connect-pending catalog-loading\">' + connectMsg + '</li>';\n                window.location = '/oauth/spotify/connect?return_to=tracks';\n                return;\n            }\n            if (!forceRefresh && childrenUl.getAttribute('data-loaded') === '1') return;\n            childrenUl.removeAttribute('data-loaded');\n            var loading = folderLi.getAttribute('data-catalog-loading') || '…';\n            childrenUl.innerHTML = '<li class=\"catalog-loading\">' + loading + '</li>';\n            var url = forceRefresh\n                ? '/tracks/catalog/' + encodeURIComponent(sourceId) + '/refresh'\n                : '/tracks/catalog/' + encodeURIComponent(sourceId) + '/playlists';\n            var method = forceRefresh ? 'POST' : 'GET';\n            ");
		// The response replaces the list's inner HTML, and select unset stops the body-wide main >
		// * selection from applying to it. toggleFolder flips the open class and child list
		// visibility, starts a catalog load only when opening a lazy folder, and swaps the folder
		// icon to match. syncCatalogCredInput treats an input as filled when it has non-blank text
		// or data-saved is true, and shows its clear button only then. filterPlaylists with an
		// empty query restores every row and re-hides children of closed folders. A non-empty
		// query hides every row and reveals every child list first.
		jteOutput.writeContent("\n            htmx.ajax(method, url, { target: childrenUl, swap: 'innerHTML', select: 'unset' });\n        }\n\n        function toggleFolder(el) {\n            var li = el.closest('.playlist-folder');\n            var ul = el.nextElementSibling;\n            el.classList.toggle('open');\n            if (li) li.classList.toggle('open');\n            if (ul) ul.classList.toggle('hidden');\n            var isOpen = el.classList.contains('open');\n            if (isOpen && li && li.getAttribute('data-catalog-lazy') === 'true' && ul) {\n                diggoLoadCatalogChildren(li, ul);\n            }\n            var icon = el.querySelector('.fa-folder, .fa-folder-open');\n            if (icon) {\n                icon.classList.toggle('fa-folder-open', isOpen);\n                icon.classList.toggle('fa-folder', !isOpen);\n            }\n        }\n\n        function syncCatalogCredInput(input) {\n            if (!input) return;\n            var filled = (input.value && input.value.trim() !== '')\n                || input.getAttribute('data-saved') === 'true';\n            input.classList.toggle('is-filled', filled);\n            input.classList.toggle('is-missing', !filled);\n            var field = input.closest('.catalog-service-field');\n            var clear = field && field.querySelector('.catalog-cred-clear');\n            if (clear) {\n                clear.hidden = !filled;\n            }\n        }\n\n        function filterPlaylists(q) {\n            q = (q || '').toLowerCase().trim();\n            var tree = document.getElementById('playlist-tree');\n            if (!tree) return;\n            if (!q) {\n                tree.querySelectorAll('li').forEach(function(li) { li.style.display = ''; });\n                tree.querySelectorAll('.playlist-children').forEach(function(ul) {\n                    var folder = ul.closest('.playlist-folder');\n                    if (folder && !folder.classList.contains('open')) {\n                        ul.classList.add('hidden');\n                    } else {\n                        ul.classList.remove('hidden');\n                    }\n                });\n                return;\n            }\n            tree.querySelectorAll('li').forEach(function(li) { li.style.display = 'none'; });\n            tree.querySelectorAll('.playlist-children').forEach(function(ul) { ul.classList.remove('hidden'); });\n            ");
		jteOutput.writeContent("\n            ");
		// While filtering, lazy catalog folders that are not loaded, not loading and not waiting
		// for a connection are loaded so their playlists can match too. Matching tests whether
		// data-name contains the lowercased, trimmed query, so names must already be lowercase.
		// For example, ' House ' becomes 'house' and matches a row named 'deep house'. Each match
		// also reveals every playlist-folder ancestor up to the tree root.
		jteOutput.writeContent("\n            tree.querySelectorAll('li[data-catalog-lazy]').forEach(function(folder) {\n                var ul = folder.querySelector('[data-catalog-children]');\n                if (!ul || ul.getAttribute('data-loaded') === '1' || ul.querySelector('.catalog-loading')) return;\n                if (folder.getAttribute('data-catalog-needs-connect') === 'true') return;\n                diggoLoadCatalogChildren(folder, ul);\n            });\n            tree.querySelectorAll('li[data-name]').forEach(function(li) {\n                if ((li.dataset.name || '').includes(q)) {\n                    li.style.display = '';\n                    var el = li.parentElement;\n                    while (el && el !== tree) {\n                        if (el.classList.contains('playlist-folder')) el.style.display = '';\n                        el = el.parentElement;\n                    }\n                }\n            });\n        }\n\n        ");
		jteOutput.writeContent("\n        ");
		// Before any htmx swap, altOpenTiers records which alt-matrix details are open, keyed by
		// data-keep-open. After settling it reopens those, so a refreshed matrix keeps the
		// expanded tiers. The afterSwap listener marks a catalog child list as loaded once content
		// arrives, unless the response is the connect-pending row. It then reapplies a non-empty
		// tree filter, so newly loaded playlists obey it.
		jteOutput.writeContent("\n        var altOpenTiers = {};\n        document.addEventListener('htmx:beforeSwap', function() {\n            document.querySelectorAll('#alt-matrix details[data-keep-open]').forEach(function(d) {\n                altOpenTiers[d.getAttribute('data-keep-open')] = d.open;\n            });\n        });\n        document.addEventListener('htmx:afterSettle', function() {\n            document.querySelectorAll('#alt-matrix details[data-keep-open]').forEach(function(d) {\n                if (altOpenTiers[d.getAttribute('data-keep-open')]) { d.open = true; }\n            });\n        });\n\n        document.addEventListener('htmx:afterSwap', function(evt) {\n            var target = evt.detail && evt.detail.target;\n            if (target && target.matches && target.matches('[data-catalog-children]')) {\n                if (target.querySelector('.catalog-connect-pending')) {\n                    return;\n                }\n                target.setAttribute('data-loaded', '1');\n                var treeFilter = document.getElementById('playlists-tree-filter');\n                if (treeFilter && treeFilter.value.trim() !== '') filterPlaylists(treeFilter.value);\n            }\n        });\n\n        ");
		jteOutput.writeContent("\n        ");
		// The refresh button handler stops the click from reaching the folder toggle, opens the
		// folder if it is closed, then forces a reload. On first load, main and the window scroll
		// to the top and the active playlist link is scrolled into view. The tracks URL is stored
		// both then and after htmx pushes history. cancelTrackEdit restores each field from
		// data-original, relocks it and redraws the stars from the restored rating.
		// toggleArtworkPanel saves the image source on opening, so closing can restore the preview
		// and reset the form.
		jteOutput.writeContent("\n        document.addEventListener('click', function(e) {\n            var btn = e.target.closest ? e.target.closest('#playlist-tree .catalog-refresh-btn') : null;\n            if (!btn) return;\n            e.preventDefault();\n            e.stopPropagation();\n            var folder = btn.closest('.playlist-section-catalog');\n            var ul = folder && folder.querySelector('[data-catalog-children]');\n            if (folder && ul) {\n                var toggle = folder.querySelector('.folder-toggle');\n                if (toggle && !toggle.classList.contains('open')) {\n                    toggleFolder(toggle);\n                }\n                diggoLoadCatalogChildren(folder, ul, true);\n            }\n        });\n\n        document.addEventListener('DOMContentLoaded', function() {\n            var mainEl = document.querySelector('main');\n            if (mainEl) mainEl.scrollTop = 0;\n            window.scrollTo(0, 0);\n            var active = document.querySelector('#playlist-tree li.active > a.playlist-link');\n            if (active) active.scrollIntoView({ block: 'nearest' });\n            saveTracksUrl();\n        });\n\n        document.addEventListener('htmx:pushedIntoHistory', function() {\n            saveTracksUrl();\n        });\n\n        function enableTrackEdit(pencil) {\n            var meta = pencil.closest('.detail-meta');\n            meta.querySelectorAll('.field-input').forEach(function(inp) {\n                inp.removeAttribute('readonly');\n            });\n            meta.querySelector('.edit-actions').classList.remove('hidden');\n            pencil.classList.add('hidden');\n        }\n\n        function cancelTrackEdit(btn) {\n            var meta = btn.closest('.detail-meta');\n            meta.querySelectorAll('.field-input').forEach(function(inp) {\n                inp.value = inp.dataset.original !== undefined ? inp.dataset.original : '';\n                inp.setAttribute('readonly', '');\n            });\n            var ratingInput = meta.querySelector('input[name=\"rating\"]');\n            if (ratingInput) updateStars(meta.querySelector('.star-widget'), parseInt(ratingInput.value));\n            meta.querySelector('.edit-actions').classList.add('hidden');\n            meta.querySelector('.btn-pencil').classList.remove('hidden');\n        }\n\n        function toggleArtworkPanel(btn) {\n            var wrap = btn.closest('.detail-artwork-wrap');\n            if (!wrap) return;\n            var panel = wrap.querySelector('#artwork-upload-panel');\n            if (!panel) return;\n            var img = wrap.querySelector('.detail-artwork');\n            if (panel.hasAttribute('hidden')) {\n                if (img) panel.dataset.originalSrc = img.src;\n                panel.removeAttribute('hidden');\n                ");
		// On opening, the eraser is disabled and dimmed when no image is visible.
		// clearArtworkPreview shows the placeholder, sets clearArtwork to true and empties the
		// file and URL inputs. handleStarClick toggles the rating: with rating 3, clicking star 3
		// gives 0 and clicking star 4 gives 4. On a merge page it only updates the left rating
		// input and fires input. Outside edit mode it posts immediately, keeping the value on
		// success and restoring the previous stars and value on an error response or network
		// failure.
		jteOutput.writeContent("\n                var eraser = panel.querySelector('button[data-clear-artwork]');\n                if (eraser) {\n                    var imgHidden = !img || img.style.display === 'none';\n                    eraser.disabled = imgHidden;\n                    eraser.style.opacity = imgHidden ? '0.4' : '';\n                }\n            } else {\n                if (img && panel.dataset.originalSrc) img.src = panel.dataset.originalSrc;\n                panel.setAttribute('hidden', '');\n                panel.querySelector('form').reset();\n            }\n        }\n\n        function clearArtworkPreview(btn) {\n            var wrap = btn.closest('.detail-artwork-wrap');\n            var img = wrap && wrap.querySelector('.detail-artwork');\n            if (img && img.style.display !== 'none') artworkFallbackLarge(img);\n            btn.disabled = true;\n            btn.style.opacity = '0.4';\n            var form = btn.closest('form');\n            if (!form) return;\n            var clearInput = form.querySelector('[name=clearArtwork]');\n            if (clearInput) clearInput.value = 'true';\n            var fileInput = form.querySelector('[name=artworkFile]');\n            if (fileInput) fileInput.value = '';\n            var urlInput = form.querySelector('[name=artworkUrl]');\n            if (urlInput) urlInput.value = '';\n        }\n\n        function showArtworkPreview(wrap, src) {\n            var img = wrap && wrap.querySelector('img.detail-artwork');\n            if (!img) return;\n            img.src = src;\n            img.style.display = '';\n            var ph = wrap.querySelector('.artwork-placeholder.detail-artwork');\n            if (ph) ph.remove();\n            var eraser = wrap.querySelector('button[data-clear-artwork]');\n            if (eraser) { eraser.disabled = false; eraser.style.opacity = ''; }\n        }\n\n        function previewArtworkFile(input) {\n            var file = input.files && input.files[0];\n            if (!file) return;\n            var wrap = input.closest('.detail-artwork-wrap');\n            var reader = new FileReader();\n            reader.onload = function(e) { showArtworkPreview(wrap, e.target.result); };\n            reader.readAsDataURL(file);\n            var panel = input.closest('#artwork-upload-panel');\n            if (panel) panel.querySelector('[name=artworkUrl]').value = '';\n        }\n\n        function previewArtworkUrl(input) {\n            var url = input.value.trim();\n            if (!url) return;\n            showArtworkPreview(input.closest('.detail-artwork-wrap'), url);\n        }\n\n        function updateStars(widget, value) {\n            if (!widget) return;\n            widget.querySelectorAll('.star').forEach(function(s) {\n                var sv = parseInt(s.dataset.value);\n                var filled = sv <= value;\n                s.textContent = filled ? '★' : '☆';\n                s.classList.toggle('filled', filled);\n            });\n        }\n\n        function handleStarClick(star) {\n            var widget = star.closest('.star-widget');\n            var mergePage = widget.closest('.merge-align-page');\n            var input = mergePage\n                ? document.getElementById('merge-left-rating')\n                : widget.closest('td').querySelector('input[name=\"rating\"]');\n            var clicked = parseInt(star.dataset.value, 10);\n            var current = input ? (parseInt(input.value, 10) || 0) : 0;\n            var newVal = (clicked === current) ? 0 : clicked;\n\n            if (mergePage) {\n                updateStars(widget, newVal);\n                if (input) {\n                    input.value = newVal;\n                    input.dispatchEvent(new Event('input', { bubbles: true }));\n                }\n                return;\n            }\n\n            updateStars(widget, newVal);\n            if (input) input.value = newVal;\n\n            var meta = widget.closest('.detail-meta');\n            var isEditing = meta && !meta.querySelector('.edit-actions').classList.contains('hidden');\n            if (!isEditing) {\n                var trackId = widget.dataset.trackId;\n                var prev = input ? parseInt(input.dataset.original || '0') : 0;\n                fetch('/tracks/' + trackId + '/rating', {\n                    method: 'POST',\n                    headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n                    body: 'rating=' + newVal\n                }).then(function(r) {\n                    if (r.ok) {\n                        if (input) input.dataset.original = newVal;\n                        var row = widget.closest('tr.track-row');\n                        if (row && row.hasAttribute('data-play-track-id')) {\n                            row.setAttribute('data-play-rating', String(newVal));\n                        }\n                    } else {\n                        updateStars(widget, prev);\n                        if (input) input.value = prev;\n                        var wrap = widget.closest('.track-table-wrap');\n                        if (wrap && typeof window.diggoTableEditError === 'function') {\n                            r.text().then(function(msg) {\n                                window.diggoTableEditError(wrap, msg);\n                            });\n                        }\n                    }\n                }).catch(function() {\n                    updateStars(widget, prev);\n                    if (input) input.value = prev;\n                    var wrap = widget.closest('.track-table-wrap');\n                    if (wrap && typeof window.diggoTableEditError === 'function') {\n                        window.diggoTableEditError(wrap, (window.DiggoI18n && window.DiggoI18n['error.generic']) || 'Something went wrong.');\n                    }\n                });\n            }\n        }\n\n        ");
		// A double click unlocks a read-only field and selects its text. For fields unlocked this
		// way, Enter submits the form only when the value differs from data-original and otherwise
		// relocks. Escape restores the original value and relocks. Leaving the field submits a
		// changed value or relocks. Pencil mode, cell editors, the artwork panel, an editable
		// merge page, settings and license forms, and data-no-autosave fields are excluded.
		// onSortClick starts from data-sort-next and copies every value of each listed filter from
		// the current URL, so genre=a&genre=b survives a sort change.
		jteOutput.writeContent("\n        document.addEventListener('dblclick', function(e) {\n            var inp = e.target.closest && e.target.closest('.field-input[readonly]');\n            if (!inp) return;\n            inp.removeAttribute('readonly');\n            inp.select();\n        });\n\n        function isInPencilMode(inp) {\n            var meta = inp.closest && inp.closest('.detail-meta');\n            var actions = meta && meta.querySelector('.edit-actions');\n            return actions && !actions.classList.contains('hidden');\n        }\n\n        document.addEventListener('keydown', function(e) {\n            var inp = e.target.closest && e.target.closest('.field-input');\n            if (!inp || inp.hasAttribute('readonly') || isInPencilMode(inp)) return;\n            if (inp.closest('.cell-edit-editor')) return;\n            if (e.target.closest('#artwork-upload-panel')) return;\n            if (inp.closest('.merge-align-page[data-left-editable=\"true\"]')) return;\n            if (inp.closest('.settings-form')) return;\n            if (inp.closest('.license-action-form')) return;\n            if (inp.dataset.noAutosave) return;\n            if (e.key === 'Enter') {\n                e.preventDefault();\n                if (inp.value !== (inp.dataset.original || '')) {\n                    var f = inp.closest('form'); if (f) f.requestSubmit();\n                } else {\n                    inp.setAttribute('readonly', ''); inp.blur();\n                }\n            } else if (e.key === 'Escape') {\n                inp.value = inp.dataset.original || '';\n                inp.setAttribute('readonly', ''); inp.blur();\n            }\n        });\n\n        document.addEventListener('focusout', function(e) {\n            var inp = e.target.closest && e.target.closest('.field-input');\n            if (!inp || inp.hasAttribute('readonly') || isInPencilMode(inp)) return;\n            if (inp.closest('.cell-edit-editor')) return;\n            if (e.target.closest('#artwork-upload-panel')) return;\n            if (inp.closest('.merge-align-page[data-left-editable=\"true\"]')) return;\n            if (inp.closest('.settings-form')) return;\n            if (inp.closest('.license-action-form')) return;\n            if (inp.dataset.noAutosave) return;\n            if (inp.value !== (inp.dataset.original || '')) {\n                var f = inp.closest('form'); if (f) f.requestSubmit();\n            } else {\n                inp.setAttribute('readonly', '');\n            }\n        });\n\n        document.addEventListener('mouseover', function(e) {\n            var star = e.target.closest && e.target.closest('.star');\n            if (!star) return;\n            var hv = parseInt(star.dataset.value);\n            star.closest('.star-widget').querySelectorAll('.star').forEach(function(s) {\n                s.classList.toggle('hovered', parseInt(s.dataset.value) <= hv);\n            });\n        });\n        document.addEventListener('mouseout', function(e) {\n            var star = e.target.closest && e.target.closest('.star');\n            if (!star) return;\n            var widget = star.closest('.star-widget');\n            if (!widget.contains(e.relatedTarget)) {\n                widget.querySelectorAll('.star').forEach(function(s) { s.classList.remove('hovered'); });\n            }\n        });\n\n        function onSortClick(event, th) {\n            var params = new URLSearchParams(window.location.search);\n            var next = new URLSearchParams(th.dataset.sortNext);\n            ['q', 'playlist', 'folder', 'session', 'genre', 'key', 'bpm', 'rating', 'year', 'artwork', 'title', 'artist', 'duration', 'added', 'synced',\n             'minus-genre', 'minus-key', 'minus-bpm', 'minus-rating', 'minus-year', 'minus-artwork',\n             'minus-title', 'minus-artist', 'minus-duration', 'minus-added'].forEach(function (name) {\n                var values = params.getAll(name);\n                if (!values.length) return;\n                next.delete(name);\n                values.forEach(function (value) { next.append(name, value); });\n            });\n            triggerSort(next.toString());\n        }\n\n        ");
		// triggerSort and triggerPage load the table fragment into tracks-table, push the page
		// path with the same query and store it through saveTracksUrl. saveTracksUrl records only
		// on the tracks page. triggerPage keeps every current parameter and overwrites page alone.
		// tracksReturnPath uses the stored URL only when it parses and points at the tracks path,
		// otherwise rebuilds it from the current query, and always drops highlight. deleteTrack,
		// once confirmed, submits a built form carrying that return path and mode trash.
		// backToTracks fetches the stored list with highlight set, replaces only main, replays the
		// htmx events and reinitialises filters and panes.
		jteOutput.writeContent("\n        function tracksTableNav() {\n            return { fragment: '/tracks/fragment', pagePath: '/tracks' };\n        }\n\n        function triggerSort(queryString) {\n            var nav = tracksTableNav();\n            htmx.ajax('GET', nav.fragment + '?' + queryString, { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n            history.pushState(null, '', nav.pagePath + '?' + queryString);\n            saveTracksUrl();\n        }\n\n        function triggerPage(page) {\n            var nav = tracksTableNav();\n            var p = new URLSearchParams(window.location.search);\n            p.set('page', page);\n            var qs = p.toString();\n            htmx.ajax('GET', nav.fragment + '?' + qs, { target: '#tracks-table', swap: 'innerHTML', select: 'unset' });\n            history.pushState(null, '', nav.pagePath + '?' + qs);\n            saveTracksUrl();\n        }\n\n        function saveTracksUrl() {\n            if (location.pathname === '/tracks') {\n                sessionStorage.setItem('tracksReturnUrl', window.location.href);\n            }\n        }\n\n        function artworkFallbackSmall(img) {\n            img.style.display = 'none';\n            var ph = document.createElement('div');\n            ph.className = 'artwork-placeholder-sm';\n            ph.innerHTML = '<i class=\"fa-solid fa-compact-disc\"></i>';\n            img.parentNode.insertBefore(ph, img.nextSibling);\n        }\n\n        function artworkFallbackLarge(img) {\n            img.style.display = 'none';\n            var ph = document.createElement('div');\n            ph.className = 'artwork-placeholder detail-artwork';\n            ph.innerHTML = '<i class=\"fa-solid fa-compact-disc\"></i>';\n            img.parentNode.insertBefore(ph, img.nextSibling);\n        }\n\n        function tracksReturnPath() {\n            var stored = null;\n            try { stored = sessionStorage.getItem('tracksReturnUrl'); } catch (e) {}\n            var url = null;\n            if (stored) {\n                try { url = new URL(stored, window.location.origin); } catch (e) { url = null; }\n            }\n            if (!url || url.pathname !== '/tracks') {\n                url = new URL('/tracks' + (window.location.search || ''), window.location.origin);\n            }\n            url.searchParams.delete('highlight');\n            return url.pathname + url.search;\n        }\n        window.diggoTracksReturnPath = tracksReturnPath;\n\n        function deleteTrack(id) {\n            window.DiggoConfirm.askDeleteTrack().then(function (ok) {\n                if (!ok) return;\n                var form = document.createElement('form');\n                form.method = 'POST';\n                form.action = '/tracks/' + id + '/delete';\n                var input = document.createElement('input');\n                input.type = 'hidden';\n                input.name = 'returnTo';\n                input.value = tracksReturnPath();\n                form.appendChild(input);\n                var modeInput = document.createElement('input');\n                modeInput.type = 'hidden';\n                modeInput.name = 'mode';\n                modeInput.value = 'trash';\n                form.appendChild(modeInput);\n                document.body.appendChild(form);\n                form.submit();\n            });\n        }\n\n        function confirmDeletePlaylist(id, name) {\n            var tpl = (window.DiggoI18n && window.DiggoI18n['js.playlist.delete_confirm']) || '';\n            window.DiggoConfirm.ask({ message: tpl.replace('{0}', name), danger: true }).then(function (ok) {\n                if (!ok) return;\n                fetch('/playlists/' + id, { method: 'DELETE' })\n                    .then(function(r) {\n                        if (!r.ok) { DiggoAlert.show((window.DiggoI18n && window.DiggoI18n['js.playlist.delete_failed']) || ''); return; }\n                        var params = new URLSearchParams(window.location.search);\n                        if (params.get('playlist') === id) {\n                            window.location.href = '/tracks';\n                        } else {\n                            var li = document.querySelector('[data-playlist-id=\"' + id + '\"]');\n                            if (li) li.remove();\n                        }\n                    })\n                    .catch(function() { DiggoAlert.show((window.DiggoI18n && window.DiggoI18n['js.playlist.delete_failed']) || ''); });\n            });\n        }\n\n        function backToTracks(e, trackId) {\n            e.preventDefault();\n            e.stopImmediatePropagation();\n            var base = sessionStorage.getItem('tracksReturnUrl') || '/tracks';\n            var url;\n            try { url = new URL(base); } catch (err) { url = new URL('/tracks', window.location.origin); }\n            url.searchParams.set('highlight', trackId);\n            var targetUrl = url.pathname + url.search;\n            fetch(targetUrl)\n                .then(function (r) { return r.text(); })\n                .then(function (html) {\n                    var doc = new DOMParser().parseFromString(html, 'text/html');\n                    var newMain = doc.querySelector('main');\n                    var mainEl = document.querySelector('main');\n                    if (newMain && mainEl) {\n                        mainEl.innerHTML = newMain.innerHTML;\n                        htmx.process(mainEl);\n                        mainEl.dispatchEvent(new CustomEvent('htmx:afterSwap', {\n                            bubbles: true,\n                            detail: { target: mainEl }\n                        }));\n                        document.body.dispatchEvent(new CustomEvent('htmx:afterSettle', {\n                            bubbles: true,\n                            detail: { target: mainEl }\n                        }));\n                        if (window.DiggoTrackFilters && typeof window.DiggoTrackFilters.init === 'function') {\n                            window.DiggoTrackFilters.init();\n                        }\n                        if (window.DiggoTracksPanes && typeof window.DiggoTracksPanes.init === 'function') {\n                            window.DiggoTracksPanes.init();\n                        }\n                        var h = document.querySelector('.track-highlighted');\n                        if (h) h.scrollIntoView({ block: 'nearest' });\n                    }\n                    history.pushState(null, '', targetUrl);\n                    saveTracksUrl();\n                });\n        }\n\n        ");
		// ensureComboPopover moves the list into one popover div inserted where the list was, and
		// returns the existing popover on later calls. It unhides the list itself, because
		// visibility is then driven by the popover's hidden attribute.
		jteOutput.writeContent("\n        function ensureComboPopover(wrap, list) {\n            var pop = wrap.querySelector(':scope > .combo-popover');\n            if (pop) return pop;\n            pop = document.createElement('div');\n            pop.className = 'combo-popover';\n            pop.setAttribute('hidden', '');\n            list.removeAttribute('hidden');\n            list.parentNode.insertBefore(pop, list);\n            pop.appendChild(list);\n            return pop;\n        }\n\n        function positionComboList(wrap, pop, inp) {\n            ");
		jteOutput.writeContent("\n            ");
		// The popover is fixed-positioned under the input. maxW is the smaller of 384 px and 90%
		// of the viewport. minW is the larger of the input width plus 28 and the smaller of 224 px
		// and maxW. For a 1000 px viewport and a 200 px input: maxW = min(384, 900) = 384, and
		// minW = max(228, 224) = 228.
		jteOutput.writeContent("\n            var r = inp.getBoundingClientRect();\n            var maxW = Math.min(24 * 16, window.innerWidth * 0.9);\n            var minW = Math.max(r.width + 28, Math.min(14 * 16, maxW));\n            var offsetX = 18; ");
		// The popover starts 10 px below and 18 px right of the input. One frame later, if its
		// right edge passes 8 px from the viewport edge, it moves left, but never closer than 8 px
		// to the left edge. Each wrapper is set up once, tracked in a WeakSet. Static items come
		// from data-combo-items JSON, and bad JSON leaves the list empty. With data-combo-source,
		// each fetch increments fetchGen, and a response is ignored unless its generation is still
		// the latest, so a slow older answer cannot overwrite a newer one.
		jteOutput.writeContent("\n            pop.style.position = 'fixed';\n            pop.style.top = (r.bottom + 10) + 'px';\n            pop.style.width = 'max-content';\n            pop.style.minWidth = minW + 'px';\n            pop.style.maxWidth = maxW + 'px';\n            pop.style.left = (r.left + offsetX) + 'px';\n            requestAnimationFrame(function() {\n                var lr = pop.getBoundingClientRect();\n                if (lr.right > window.innerWidth - 8) {\n                    pop.style.left = Math.max(8, window.innerWidth - 8 - lr.width) + 'px';\n                }\n            });\n        }\n\n        var comboInited = new WeakSet();\n        var comboOpeners = new WeakMap();\n\n        function initComboBox(wrap) {\n            var source = wrap.dataset.comboSource;\n            var items = [];\n            if (!source) {\n                try { items = JSON.parse(wrap.dataset.comboItems || '[]'); } catch(e) {}\n            }\n            var inp = wrap.querySelector('.combo-input');\n            var list = wrap.querySelector('.combo-list');\n            if (!inp || !list || comboInited.has(wrap)) return;\n            comboInited.add(wrap);\n            var pop = ensureComboPopover(wrap, list);\n\n            var createLi = list.querySelector('li.combo-create');\n            if (!createLi) {\n                createLi = document.createElement('li');\n                createLi.className = 'combo-create';\n                createLi.dataset.action = 'create';\n                createLi.hidden = true;\n                list.appendChild(createLi);\n            }\n\n            var fetchGen = 0;\n            var debounceTimer = null;\n            var lastFetchedQuery = null;\n\n            function rebuildItemList() {\n                list.querySelectorAll('li:not(.combo-create)').forEach(function(li) { li.remove(); });\n                items.forEach(function(val) {\n                    var li = document.createElement('li');\n                    li.dataset.value = val;\n                    li.textContent = val;\n                    list.insertBefore(li, createLi);\n                });\n            }\n\n            if (!source) {\n                rebuildItemList();\n            }\n\n            function fetchItems(q) {\n                if (!source) return;\n                var query = q || '';\n                if (query === lastFetchedQuery) return;\n                lastFetchedQuery = query;\n                var gen = ++fetchGen;\n                var url = source + (source.indexOf('?') < 0 ? '?' : '&') + 'q=' + encodeURIComponent(query) + '&limit=50';\n                wrap.classList.add('combo-loading');\n                fetch(url)\n                    .then(function(r) { return r.ok ? r.json() : []; })\n                    .then(function(data) {\n                        if (gen !== fetchGen) return;\n                        wrap.classList.remove('combo-loading');\n                        items = Array.isArray(data) ? data : [];\n                        rebuildItemList();\n                        filter(inp.value);\n                        pop.removeAttribute('hidden');\n                        positionComboList(wrap, pop, inp);\n                    })\n                    .catch(function() {\n                        wrap.classList.remove('combo-loading');\n                    });\n            }\n\n            function scheduleFetch(q) {\n                if (!source) return;\n                clearTimeout(debounceTimer);\n                debounceTimer = setTimeout(function() { fetchItems(q); }, 200);\n            }\n\n            function filter(q) {\n                var lower = q.toLowerCase();\n                var exactMatch = false;\n                list.querySelectorAll('li:not(.combo-create)').forEach(function(li) {\n                    if (source) {\n                        li.hidden = false;\n                    } else {\n                        li.hidden = !li.dataset.value.toLowerCase().includes(lower);\n                    }\n                    if (li.dataset.value.toLowerCase() === lower) exactMatch = true;\n                });\n                if (q && !exactMatch && !wrap.dataset.comboNoCreate) {\n                    createLi.textContent = ((window.DiggoI18n && window.DiggoI18n['js.combo.create']) || '+ Create \"{0}\"')\n                            .split('{0}').join(q);\n                    createLi.hidden = false;\n                } else {\n                    createLi.hidden = true;\n                }\n                if (!pop.hasAttribute('hidden')) {\n                    positionComboList(wrap, pop, inp);\n                }\n            }\n\n            function open() {\n                if (source) {\n                    lastFetchedQuery = null;\n                    fetchItems(inp.value);\n                } else {\n                    filter(inp.value);\n                    pop.removeAttribute('hidden');\n                }\n                positionComboList(wrap, pop, inp);\n            }\n            function close() {\n                pop.setAttribute('hidden', '');\n                list.querySelectorAll('li.active').forEach(function(li) { li.classList.remove('active'); });\n            }\n            function selectVal(val) {\n                inp.value = val;\n                inp.dispatchEvent(new Event('input', { bubbles: true }));\n                close();\n            }\n\n            comboOpeners.set(wrap, open);\n            inp.addEventListener('keyup', function(e) {\n                if (['ArrowUp','ArrowDown','Enter','Escape'].includes(e.key)) return;\n                if (source) {\n                    lastFetchedQuery = null;\n                    scheduleFetch(inp.value);\n                }\n                filter(inp.value);\n                pop.removeAttribute('hidden');\n                positionComboList(wrap, pop, inp);\n            });\n            inp.addEventListener('keydown', function(e) {\n                if (inp.hasAttribute('readonly')) return;\n                var isOpen = !pop.hasAttribute('hidden');\n                var visible = isOpen ? Array.from(list.querySelectorAll('li:not([hidden])')) : [];\n                var active = list.querySelector('li.active');\n                var idx = active ? visible.indexOf(active) : -1;\n                if (e.key === 'ArrowDown') {\n                    e.preventDefault();\n                    if (active) active.classList.remove('active');\n                    var next = visible[idx + 1] || visible[0];\n                    if (next) { next.classList.add('active'); next.scrollIntoView({ block: 'nearest' }); }\n                } else if (e.key === 'ArrowUp') {\n                    e.preventDefault();\n                    if (active) active.classList.remove('active');\n                    var prev = visible[idx - 1] || visible[visible.length - 1];\n                    if (prev) { prev.classList.add('active'); prev.scrollIntoView({ block: 'nearest' }); }\n                } else if (e.key === 'Enter' && isOpen && active) {\n                    if (active.dataset.action !== 'create') {\n                        selectVal(active.dataset.value);\n                    }\n                    close();\n                    ");
		// Fetch URLs add q and limit 50, using & instead of ? when the source already has a query.
		// Typing waits 200 ms before fetching, and lastFetchedQuery skips an identical repeat.
		// filter hides static items that do not contain the text case-insensitively, keeps every
		// fetched item, and shows the create row when nothing matches exactly and
		// data-combo-no-create is unset. Arrow keys move through visible items and wrap: with
		// three visible and none active, ArrowUp picks the last. Enter chooses the active item
		// unless it is the create row. Escape stops propagation, so ancestor Escape handlers never
		// receive it.
		jteOutput.writeContent("\n                } else if (e.key === 'Escape' && isOpen) {\n                    e.stopPropagation(); ");
		// Cancelling mousedown keeps focus in the input while the item is chosen. The value is
		// written, with an input event, unless the create row was clicked, in which case the
		// popover just closes.
		jteOutput.writeContent("\n                    close();\n                }\n            });\n            list.addEventListener('mousedown', function(e) {\n                var li = e.target.closest('li');\n                if (!li) return;\n                e.preventDefault(); ");
		// The explicit blur then triggers the input's blur handler, which closes the popover 150
		// ms later.
		jteOutput.writeContent("\n                if (li.dataset.action !== 'create') {\n                    selectVal(li.dataset.value);\n                } else {\n                    close();\n                }\n                inp.blur(); ");
		// openComboBox sets up the wrapper if needed, then calls the open function stored for it
		// in comboOpeners. Boxes are initialised on first load, after every htmx swap and after a
		// history restore. initAllComboBoxes also includes the root itself when it is a wrapper.
		// Re-running is harmless because setup happens once per wrapper. Focusing an editable
		// combo input opens its box, while a read-only one stays closed.
		jteOutput.writeContent("\n            });\n            inp.addEventListener('blur', function() { setTimeout(close, 150); });\n        }\n\n        function openComboBox(wrap) {\n            if (!wrap) return;\n            initComboBox(wrap);\n            var open = comboOpeners.get(wrap);\n            if (open) open();\n        }\n\n        function initAllComboBoxes(root) {\n            var container = (root && root.querySelectorAll) ? root : document;\n            if (container.matches && container.matches('.combo-wrap')) {\n                initComboBox(container);\n            }\n            container.querySelectorAll('.combo-wrap').forEach(initComboBox);\n        }\n        document.addEventListener('DOMContentLoaded', function() { initAllComboBoxes(); });\n        document.addEventListener('htmx:afterSwap', function() { initAllComboBoxes(document); });\n        document.addEventListener('htmx:historyRestore', function() { initAllComboBoxes(document); });\n        document.addEventListener('focusin', function(e) {\n            var inp = e.target.closest && e.target.closest('.combo-input');\n            if (!inp || inp.hasAttribute('readonly')) return;\n            var wrap = inp.closest('.combo-wrap');\n            if (wrap) openComboBox(wrap);\n        });\n        document.addEventListener('dblclick', function(e) {\n            var inp = e.target.closest && e.target.closest('.combo-input');\n            if (!inp) return;\n            var wrap = inp.closest('.combo-wrap');\n            if (!wrap) return;\n            ");
		// The zero-delay timeout lets the double-click handler that unlocks read-only fields
		// finish first, so an unlocked combo opens on that same double click. filterPlaylistPicker
		// mirrors the tree filter. It also shows a create row prefilled with the trimmed text when
		// no name equals the query. The outside-click closer is registered once per window through
		// its flag. tf fills the first {0}, {1} and so on with its extra arguments, so 'Rename {0}
		// to {1}' with 12 and 'X' gives 'Rename 12 to X'. submitDetailApply posts the kept id and
		// any custom name, then removes the cluster row on success.
		jteOutput.writeContent("\n            setTimeout(function() { if (!inp.hasAttribute('readonly')) openComboBox(wrap); }, 0);\n        });\n\n        function closePicker() {\n            var c = document.getElementById('playlist-picker-container');\n            if (c) c.innerHTML = '';\n        }\n\n        function filterPlaylistPicker(input) {\n            var q = (input.value || '').toLowerCase().trim();\n            var picker = document.getElementById('playlist-picker');\n            if (!picker) return;\n            var createRow = document.getElementById('picker-create-row');\n            if (!q) {\n                picker.querySelectorAll('li').forEach(function(li) { li.style.display = ''; });\n                picker.querySelectorAll('.playlist-children').forEach(function(ul) {\n                    var folder = ul.closest('.playlist-folder');\n                    if (folder && !folder.classList.contains('open')) {\n                        ul.classList.add('hidden');\n                    } else {\n                        ul.classList.remove('hidden');\n                    }\n                });\n                if (createRow) createRow.style.display = 'none';\n                return;\n            }\n            picker.querySelectorAll('li').forEach(function(li) { li.style.display = 'none'; });\n            picker.querySelectorAll('.playlist-children').forEach(function(ul) { ul.classList.remove('hidden'); });\n            var hasExactMatch = false;\n            picker.querySelectorAll('li[data-name]').forEach(function(li) {\n                var name = li.dataset.name || '';\n                if (name.includes(q)) {\n                    li.style.display = '';\n                    var el = li.parentElement;\n                    while (el && el !== picker) {\n                        if (el.classList.contains('playlist-folder')) el.style.display = '';\n                        el = el.parentElement;\n                    }\n                }\n                if (name === q) hasExactMatch = true;\n            });\n            if (createRow) {\n                if (!hasExactMatch) {\n                    var label = document.getElementById('picker-create-label');\n                    var nameInput = document.getElementById('picker-create-name');\n                    if (label) label.textContent = input.value.trim();\n                    if (nameInput) nameInput.value = input.value.trim();\n                    createRow.style.display = '';\n                } else {\n                    createRow.style.display = 'none';\n                }\n            }\n        }\n\n        if (!window._pickerClickListenerAdded) {\n            window._pickerClickListenerAdded = true;\n            document.addEventListener('click', function(e) {\n                var container = document.getElementById('playlist-picker-container');\n                if (!container || !container.firstChild) return;\n                if (!container.contains(e.target) && !e.target.closest('.btn-add-playlist')) {\n                    container.innerHTML = '';\n                }\n            });\n        }\n\n        function t(key) {\n            return (window.DiggoI18n && window.DiggoI18n[key]) || key;\n        }\n        function tf(key) {\n            var s = t(key);\n            for (var i = 1; i < arguments.length; i++) {\n                s = s.replace('{' + (i - 1) + '}', arguments[i]);\n            }\n            return s;\n        }\n\n        function artistDetailSelectionChanged(el) {\n            var inner = el.closest('.detail-inner');\n            if (!inner) return;\n            var canonicalId = inner.dataset.canonicalId;\n            var suggestedId = inner.dataset.suggestedId;\n            var totalTracks = inner.dataset.totalTracks;\n            var customInput = document.getElementById('custom-' + canonicalId);\n            var customName = customInput && customInput.value.trim();\n            var selected = document.querySelector('input[name=\"keepId-' + canonicalId + '\"]:checked');\n            var displayName = customName || (selected ? selected.dataset.name : '');\n            var keepId = selected ? selected.value : canonicalId;\n            var overridden = customName || (keepId !== suggestedId);\n\n            var applyBtn = document.getElementById('apply-btn-' + canonicalId);\n            if (applyBtn) {\n                applyBtn.textContent = tf('js.artists.apply_rename', totalTracks, displayName);\n            }\n\n            var row = inner.closest('.artist-cluster-row');\n            if (!row) return;\n            row.querySelectorAll('.artist-variants .chip').forEach(function(chip) {\n                var vid = chip.dataset.variantId;\n                chip.classList.remove('chip--canonical', 'chip--losing', 'chip--override');\n                if (vid === keepId && !customName) {\n                    chip.classList.add(overridden ? 'chip--override' : 'chip--canonical');\n                } else if (vid === keepId && customName) {\n                    chip.classList.add('chip--override');\n                } else {\n                    chip.classList.add('chip--losing');\n                }\n            });\n        }\n\n        function submitDetailApply(btn, canonicalId) {\n            var row = btn.closest('.artist-cluster-row');\n            var selected = document.querySelector('input[name=\"keepId-' + canonicalId + '\"]:checked');\n            var keepId = selected ? selected.value : canonicalId;\n            var customInput = document.getElementById('custom-' + canonicalId);\n            var customName = customInput ? customInput.value.trim() : '';\n            var body = 'keepId=' + encodeURIComponent(keepId);\n            if (customName) {\n                body += '&customCanonicalName=' + encodeURIComponent(customName);\n            }\n            fetch('/cleanup/artists/' + encodeURIComponent(canonicalId) + '/apply', {\n                method: 'POST',\n                headers: { 'Content-Type': 'application/x-www-form-urlencoded' },\n                body: body\n            }).then(function(r) {\n                diggoConsumeQuotaTriggerHeader(r);\n                if (!r.ok) throw new Error(tf('js.artists.apply_failed', r.status));\n                if (row) row.remove();\n            }).catch(function(err) {\n                console.error(err);\n            });\n        }\n\n        if (!window._artistCleanupHtmxInit) {\n            window._artistCleanupHtmxInit = true;\n            ");
		// These listeners make an artist name link a toggle. When its target panel already has
		// children, the request is cancelled, the panel emptied and the row collapsed. A completed
		// swap from such a link marks it expanded. On the body, hx-boost, hx-select and hx-target
		// make boosted links and forms replace only the children of main. The header, player bar
		// and the other elements written here therefore stay in place across navigation.
		jteOutput.writeContent("\n            document.addEventListener('htmx:beforeRequest', function(evt) {\n                var elt = evt.detail.elt;\n                if (!elt || !elt.classList.contains('artist-name-link')) return;\n                var targetSel = elt.getAttribute('hx-target');\n                if (!targetSel || targetSel.charAt(0) !== '#') return;\n                var panel = document.querySelector(targetSel);\n                if (!panel || panel.childElementCount === 0) return;\n                evt.preventDefault();\n                panel.innerHTML = '';\n                elt.setAttribute('aria-expanded', 'false');\n                var row = elt.closest('.artist-cluster-row');\n                if (row) row.classList.remove('is-expanded');\n            });\n            document.addEventListener('htmx:afterSwap', function(evt) {\n                var trigger = evt.detail.requestConfig && evt.detail.requestConfig.elt;\n                if (!trigger || !trigger.classList.contains('artist-name-link')) return;\n                trigger.setAttribute('aria-expanded', 'true');\n                var row = trigger.closest('.artist-cluster-row');\n                if (row) row.classList.add('is-expanded');\n            });\n        }\n    </script>\n</head>\n<body hx-boost=\"true\" hx-select=\"main > *\" hx-target=\"main\"\n     ");
		// String.valueOf never returns null, so data-read-only is always written, holding true or
		// false.
		var jteBodyRekordboxReadOnly = String.valueOf(fr.zalritia.diggo.lib.web.WebLayoutInfo.rekordboxReadOnly());
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBodyRekordboxReadOnly)) {
			jteOutput.writeContent(" data-read-only=\"");
			jteOutput.setContext("body", "data-read-only");
			jteOutput.writeUserContent(jteBodyRekordboxReadOnly);
			jteOutput.setContext("body", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n     ");
		// Likewise data-bare is always present on body as the string true or false, mirroring the
		// bare parameter.
		var jteBodyBare = String.valueOf(bare);
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBodyBare)) {
			jteOutput.writeContent(" data-bare=\"");
			jteOutput.setContext("body", "data-bare");
			jteOutput.writeUserContent(jteBodyBare);
			jteOutput.setContext("body", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("\n     ");
		// When libraryCapabilitiesCsv returns null, the data-library-caps attribute is left off
		// the body tag.
		var jteBodyLibraryCaps = fr.zalritia.diggo.lib.web.WebLayoutInfo.libraryCapabilitiesCsv();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBodyLibraryCaps)) {
			jteOutput.writeContent(" data-library-caps=\"");
			jteOutput.setContext("body", "data-library-caps");
			jteOutput.writeUserContent(jteBodyLibraryCaps);
			jteOutput.setContext("body", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n");
		// The context menu host and batch modal are written first inside body, for bare and full
		// pages alike.
		Jte_context_menu_hostGenerated.render(jteOutput, jteHtmlInterceptor);
		jteOutput.writeContent("\n");
		Jte_batch_modalGenerated.render(jteOutput, jteHtmlInterceptor);
		// The brand link opens in a new tab, and noopener with noreferrer keeps the opened page
		// from reaching back into this one.
		jteOutput.writeContent("\n<header>\n    <h1><a href=\"https://app.example\" target=\"_blank\" rel=\"noopener noreferrer\">diggo<span>.cloud</span></a></h1>\n    ");
		// Navigation, background tasks, the score box, read-only status, header icons and the
		// license link are written only when bare is false.
		if (!bare) {
			jteOutput.writeContent("\n    ");
			// Read once before the loop and compared with each item's id to mark the current page.
			var jteActiveId = fr.zalritia.diggo.lib.web.NavMenu.activeId();
			jteOutput.writeContent("\n    <nav class=\"main-nav\"");
			// A null translation leaves the nav element with no aria-label.
			var jteNavAriaLabel = fr.zalritia.diggo.lib.web.Messages.t("nav.menu");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteNavAriaLabel)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("nav", "aria-label");
				jteOutput.writeUserContent(jteNavAriaLabel);
				jteOutput.setContext("nav", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        ");
			// Items come from NavMenu filtered by the current library capabilities, and appear in
			// the order it returns them.
			for (fr.zalritia.diggo.lib.web.NavMenu.Item item : fr.zalritia.diggo.lib.web.NavMenu.items(fr.zalritia.diggo.lib.web.WebLayoutInfo.libraryCapabilities())) {
				jteOutput.writeContent("\n        <a");
				var jteItemId = item.id();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteItemId)) {
					jteOutput.writeContent(" data-nav-id=\"");
					jteOutput.setContext("a", "data-nav-id");
					jteOutput.writeUserContent(jteItemId);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// data-nav-prefixes carries whatever prefix string the item supplies, and a null
				// value omits the attribute.
				var jtePrefixes = item.prefixesAttribute();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jtePrefixes)) {
					jteOutput.writeContent(" data-nav-prefixes=\"");
					jteOutput.setContext("a", "data-nav-prefixes");
					jteOutput.writeUserContent(jtePrefixes);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// The active item gets class active and aria-current page. Every other item gets
				// null for both, which leaves those attributes off. With activeId 'tracks', only
				// the item whose id is 'tracks' is marked.
				var jteItemClass = item.id().equals(jteActiveId) ? "active" : null;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteItemClass)) {
					jteOutput.writeContent(" class=\"");
					jteOutput.setContext("a", "class");
					jteOutput.writeUserContent(jteItemClass);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				var jteItemAriaCurrent = item.id().equals(jteActiveId) ? "page" : null;
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteItemAriaCurrent)) {
					jteOutput.writeContent(" aria-current=\"");
					jteOutput.setContext("a", "aria-current");
					jteOutput.writeUserContent(jteItemAriaCurrent);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				var jteItemHref = item.href();
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteItemHref)) {
					jteOutput.writeContent(" href=\"");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(jteItemHref);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				// The icon name is written inside the class attribute after the fixed fa-solid
				// prefix, so it is escaped as attribute text. The label then switches back to
				// anchor content escaping.
				jteOutput.writeContent("><i class=\"fa-solid ");
				jteOutput.setContext("i", "class");
				jteOutput.writeUserContent(item.icon());
				jteOutput.setContext("i", null);
				jteOutput.writeContent("\" aria-hidden=\"true\"></i> ");
				jteOutput.setContext("a", null);
				jteOutput.writeUserContent(item.label());
				jteOutput.writeContent("</a>\n        ");
			}
			// The background task menu starts hidden. Its data attributes hold the translated
			// title, open, stop and empty texts for the script that fills and reveals it.
			jteOutput.writeContent("\n    </nav>\n    <div id=\"header-bg-tasks\" class=\"header-bg-tasks\" hidden\n        ");
			var jteBgTasksTitle = fr.zalritia.diggo.lib.web.Messages.t("tasks.menu_title");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBgTasksTitle)) {
				jteOutput.writeContent(" data-title=\"");
				jteOutput.setContext("div", "data-title");
				jteOutput.writeUserContent(jteBgTasksTitle);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        ");
			var jteBgTasksOpen = fr.zalritia.diggo.lib.web.Messages.t("tasks.open");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBgTasksOpen)) {
				jteOutput.writeContent(" data-open=\"");
				jteOutput.setContext("div", "data-open");
				jteOutput.writeUserContent(jteBgTasksOpen);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        ");
			var jteBgTasksStop = fr.zalritia.diggo.lib.web.Messages.t("tasks.stop");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBgTasksStop)) {
				jteOutput.writeContent(" data-stop=\"");
				jteOutput.setContext("div", "data-stop");
				jteOutput.writeUserContent(jteBgTasksStop);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n        ");
			var jteBgTasksEmpty = fr.zalritia.diggo.lib.web.Messages.t("tasks.empty");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBgTasksEmpty)) {
				jteOutput.writeContent(" data-empty=\"");
				jteOutput.setContext("div", "data-empty");
				jteOutput.writeUserContent(jteBgTasksEmpty);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <button type=\"button\" class=\"header-bg-tasks-toggle\" aria-expanded=\"false\"\n                aria-haspopup=\"true\" aria-controls=\"header-bg-tasks-menu\"\n               ");
			// The toggle button reuses the tasks.menu_title translation for its tooltip.
			var jteBgTasksBtnTitle = fr.zalritia.diggo.lib.web.Messages.t("tasks.menu_title");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteBgTasksBtnTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("button", "title");
				jteOutput.writeUserContent(jteBgTasksBtnTitle);
				jteOutput.setContext("button", null);
				jteOutput.writeContent("\"");
			}
			// The score box loads its fragment on page load and again whenever
			// diggoHeaderDiggoscoreRefresh fires on body. hx-select unset and hx-disinherit keep
			// the body's main-only selection and target from applying to it.
			jteOutput.writeContent(">\n            <i class=\"fa-solid fa-rotate header-bg-tasks-icon\" aria-hidden=\"true\"></i>\n            <span class=\"header-bg-tasks-badge\" hidden>0</span>\n        </button>\n        <div id=\"header-bg-tasks-menu\" class=\"header-bg-tasks-menu\" hidden role=\"menu\"></div>\n    </div>\n    <div id=\"header-diggoscore\" class=\"header-diggoscore\"\n         hx-get=\"/cleanup/diggoscore/fragment\"\n         hx-trigger=\"load, diggoHeaderDiggoscoreRefresh from:body\"\n         hx-target=\"this\"\n         hx-swap=\"innerHTML\"\n         hx-select=\"unset\"\n         hx-disinherit=\"*\"\n         data-busy=\"false\"\n        ");
			var jteDiggoScoreLabel = fr.zalritia.diggo.lib.web.Messages.t("home.diggoscore");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteDiggoScoreLabel)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("div", "aria-label");
				jteOutput.writeUserContent(jteDiggoScoreLabel);
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("></div>\n    ");
			// The status block exists only when readOnlyWatched is true. rekordboxReadOnly is read
			// once into a local, so the class, data attribute and pill visibility always agree.
			if (fr.zalritia.diggo.lib.web.WebLayoutInfo.readOnlyWatched()) {
				jteOutput.writeContent("\n    ");
				boolean jteRekordboxReadOnly = fr.zalritia.diggo.lib.web.WebLayoutInfo.rekordboxReadOnly();
				jteOutput.writeContent("\n    <div id=\"rb-status\" class=\"rb-status ");
				jteOutput.setContext("div", "class");
				// Not read-only writes an empty string, leaving only the base class.
				jteOutput.writeUserContent(jteRekordboxReadOnly ? "is-read-only" : "");
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"\n        ");
				var jteRekordboxReadOnly2 = String.valueOf(jteRekordboxReadOnly);
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRekordboxReadOnly2)) {
					jteOutput.writeContent(" data-read-only=\"");
					jteOutput.setContext("div", "data-read-only");
					jteOutput.writeUserContent(jteRekordboxReadOnly2);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n        ");
				// Translated texts for the lock tooltip and the reread confirmation, held as data
				// attributes for client scripts to show.
				var jteRoLockedTooltip = fr.zalritia.diggo.lib.web.Messages.t("readonly.locked_tooltip");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRoLockedTooltip)) {
					jteOutput.writeContent(" data-locked-tooltip=\"");
					jteOutput.setContext("div", "data-locked-tooltip");
					jteOutput.writeUserContent(jteRoLockedTooltip);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n        ");
				var jteRoRereadDone = fr.zalritia.diggo.lib.web.Messages.t("readonly.reread_done");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRoRereadDone)) {
					jteOutput.writeContent(" data-reread-done=\"");
					jteOutput.setContext("div", "data-reread-done");
					jteOutput.writeUserContent(jteRoRereadDone);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n         role=\"status\" aria-live=\"polite\">\n        <span class=\"rb-status-pill\"");
				var jteRoPillTitle = fr.zalritia.diggo.lib.web.Messages.t("readonly.pill_tooltip");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRoPillTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("span", "title");
					jteOutput.writeUserContent(jteRoPillTitle);
					jteOutput.setContext("span", null);
					jteOutput.writeContent("\"");
				}
				// The lock pill is hidden exactly when the library is not read-only. false gives 1
				// and writes hidden, and true gives 0 and leaves it visible.
				var jteRoPillHidden = !jteRekordboxReadOnly ? 1 : 0;
				if (jteRoPillHidden != 0) {
					jteOutput.writeContent(" hidden");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-lock\" aria-hidden=\"true\"></i>");
				jteOutput.setContext("span", null);
				// The pill label follows the lock icon as escaped span text.
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("readonly.pill"));
				jteOutput.writeContent("\n        </span>\n        <button type=\"button\" class=\"rb-reread-btn\"\n               ");
				// The reread button has no text, so the same translation serves as both its
				// tooltip and its accessible name.
				var jteRoRereadTitle = fr.zalritia.diggo.lib.web.Messages.t("readonly.reread");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRoRereadTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("button", "title");
					jteOutput.writeUserContent(jteRoRereadTitle);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("\n               ");
				var jteRoRereadAria = fr.zalritia.diggo.lib.web.Messages.t("readonly.reread");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteRoRereadAria)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("button", "aria-label");
					jteOutput.writeUserContent(jteRoRereadAria);
					jteOutput.setContext("button", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-rotate\" aria-hidden=\"true\"></i>\n        </button>\n    </div>\n    ");
			}
			jteOutput.writeContent("\n    <div class=\"header-icons\">\n        ");
			// The chat launcher is written only when chatUsable is true, and it goes into the same
			// icon row as help.
			if (fr.zalritia.diggo.lib.web.WebLayoutInfo.chatUsable()) {
				jteOutput.writeContent("\n        ");
				Jte_launcherGenerated.render(jteOutput, jteHtmlInterceptor);
				jteOutput.writeContent("\n        ");
			}
			// hx-boost false excludes the help link from body-wide boosting, so htmx does not turn
			// it into a main-only swap.
			jteOutput.writeContent("\n        <a href=\"/help\" class=\"header-icon\" data-diggo-open-help hx-boost=\"false\"");
			var jteHelpTitle = fr.zalritia.diggo.lib.web.Messages.t("nav.help");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteHelpTitle)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("a", "title");
				jteOutput.writeUserContent(jteHelpTitle);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			var jteHelpAria = fr.zalritia.diggo.lib.web.Messages.t("nav.help");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteHelpAria)) {
				jteOutput.writeContent(" aria-label=\"");
				jteOutput.setContext("a", "aria-label");
				jteOutput.writeUserContent(jteHelpAria);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("><i class=\"fa-solid fa-circle-question\" aria-hidden=\"true\"></i></a>\n        ");
			// The developer link appears only when settings are loaded and developer mode is on.
			if (fr.zalritia.diggo.lib.settings.SettingsHolder.get() != null && fr.zalritia.diggo.lib.settings.SettingsHolder.get().getDisplay().isDeveloperMode()) {
				jteOutput.writeContent("\n        <a href=\"/dev\" class=\"header-icon\"");
				var jteDevTitle = fr.zalritia.diggo.lib.web.Messages.t("nav.dev_title");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteDevTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("a", "title");
					jteOutput.writeUserContent(jteDevTitle);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				var jteDevAria = fr.zalritia.diggo.lib.web.Messages.t("nav.dev");
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteDevAria)) {
					jteOutput.writeContent(" aria-label=\"");
					jteOutput.setContext("a", "aria-label");
					jteOutput.writeUserContent(jteDevAria);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent("><i class=\"fa-solid fa-code\" aria-hidden=\"true\"></i></a>\n        ");
			}
			jteOutput.writeContent("\n    </div>\n    <a href=\"/license\" class=\"header-license\"");
			// The whole license area is one link. Its title comes from layout.license_details and
			// its content is built below.
			var jteLicenseHrefTitle2 = fr.zalritia.diggo.lib.web.Messages.t("layout.license_details");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteLicenseHrefTitle2)) {
				jteOutput.writeContent(" title=\"");
				jteOutput.setContext("a", "title");
				jteOutput.writeUserContent(jteLicenseHrefTitle2);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent("\n      ");
			// data-quota-template holds the raw translation with its {0} and {1} placeholders.
			// diggoUpdateQuotaFromDetail in the closing script fills them on the client, while the
			// server fills the same key for the initial title.
			var jteQuotaTemplate = fr.zalritia.diggo.lib.web.Messages.t("layout.quota_used");
			if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteQuotaTemplate)) {
				jteOutput.writeContent(" data-quota-template=\"");
				jteOutput.setContext("a", "data-quota-template");
				jteOutput.writeUserContent(jteQuotaTemplate);
				jteOutput.setContext("a", null);
				jteOutput.writeContent("\"");
			}
			jteOutput.writeContent(">\n        <div class=\"header-license-main\">\n            ");
			// The registration note appears only for the BEDROOM tier, as computed at the top.
			if (!licenseNote.isEmpty()) {
				jteOutput.writeContent("\n            <span class=\"header-license-name\">");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(licenseNote);
				jteOutput.writeContent("</span>\n            ");
			}
			jteOutput.writeContent("\n            <span class=\"license-badge ");
			jteOutput.setContext("span", "class");
			// The badge class is derived from the tier inside the class attribute, and the tier
			// label is written as the badge text.
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.WebLicenseInfo.badgeClass(status.tier()));
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(tierLabel);
			jteOutput.writeContent("</span>\n        </div>\n        ");
			// The quota block appears only when sync is not unlimited. With 3 used of 10 it shows
			// '3 / 10', a tone class from syncQuotaToneClass(3, 10), and a title from
			// layout.quota_used filled with 3 and 10. When it is absent, the client can still
			// create it inside the license link on a quota update.
			if (!status.syncUnlimited()) {
				jteOutput.writeContent("\n        <div id=\"header-license-quota\" class=\"header-license-quota ");
				jteOutput.setContext("div", "class");
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.WebLicenseInfo.syncQuotaToneClass(status.freeSyncUsed(), status.freeSyncLimit()));
				jteOutput.setContext("div", null);
				jteOutput.writeContent("\"\n            ");
				var jteQuotaTitle = fr.zalritia.diggo.lib.web.Messages.t("layout.quota_used", status.freeSyncUsed(), status.freeSyncLimit());
				if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteQuotaTitle)) {
					jteOutput.writeContent(" title=\"");
					jteOutput.setContext("div", "title");
					jteOutput.writeUserContent(jteQuotaTitle);
					jteOutput.setContext("div", null);
					jteOutput.writeContent("\"");
				}
				jteOutput.writeContent(">\n            <i class=\"fa-solid fa-gift\" aria-hidden=\"true\"></i> <span data-quota-value>");
				jteOutput.setContext("span", null);
				// Used and limit are written as two escaped values around a fixed slash. The
				// client later replaces this whole span text in the same format.
				jteOutput.writeUserContent(status.freeSyncUsed());
				jteOutput.writeContent(" / ");
				jteOutput.setContext("span", null);
				jteOutput.writeUserContent(status.freeSyncLimit());
				jteOutput.writeContent("</span>\n        </div>\n        ");
			}
			jteOutput.writeContent("\n    </a>\n    ");
		}
		jteOutput.writeContent("\n</header>\n");
		// Each banner below is independent, so several can show at once. The first two share the
		// demo-banner style and role status.
		if (fr.zalritia.diggo.lib.web.WebLayoutInfo.demoLibrary()) {
			jteOutput.writeContent("\n<div class=\"demo-banner\" role=\"status\">\n    ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.demo_banner"));
			jteOutput.writeContent(" <a href=\"/settings\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.connect_now"));
			jteOutput.writeContent("</a>\n</div>\n");
		}
		jteOutput.writeContent("\n");
		// Shown when the filesystem boot fallback flag is set, with only a translated message and
		// no link.
		if (fr.zalritia.diggo.lib.web.WebLayoutInfo.filesystemBootFallback()) {
			jteOutput.writeContent("\n<div class=\"demo-banner\" role=\"status\">\n    ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.filesystem_boot_fallback"));
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
		// The filesystem banner depends on the current library provider id, checked by
		// LibraryViewSupport.
		if (fr.zalritia.diggo.lib.web.LibraryViewSupport.showFilesystemBanner(fr.zalritia.diggo.lib.web.WebLayoutInfo.libraryProviderId())) {
			jteOutput.writeContent("\n<div class=\"demo-banner\" role=\"status\">\n    ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.filesystem_banner"));
			jteOutput.writeContent("\n</div>\n");
		}
		jteOutput.writeContent("\n");
		// Drift banners are considered only when LibraryViewSupport allows the schema guard for
		// the current capabilities.
		if (fr.zalritia.diggo.lib.web.LibraryViewSupport.showSchemaGuard(fr.zalritia.diggo.lib.web.WebLayoutInfo.libraryCapabilities())) {
			jteOutput.writeContent("\n    ");
			// schemaDriftDecision is compared with READ_ONLY and IGNORE in turn. Each gets its own
			// banner, the IGNORE one as an alert, and any other decision shows none.
			if (fr.zalritia.diggo.lib.web.WebLayoutInfo.schemaDriftDecision() == fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision.READ_ONLY) {
				jteOutput.writeContent("\n    <div class=\"drift-banner drift-banner-readonly\" role=\"status\">\n        ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.drift_readonly"));
				jteOutput.writeContent("\n    </div>\n    ");
			}
			jteOutput.writeContent("\n    ");
			if (fr.zalritia.diggo.lib.web.WebLayoutInfo.schemaDriftDecision() == fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision.IGNORE) {
				jteOutput.writeContent("\n    <div class=\"drift-banner drift-banner-danger\" role=\"alert\">\n        ");
				jteOutput.setContext("div", null);
				jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.drift_ignore"));
				jteOutput.writeContent("\n    </div>\n    ");
			}
			jteOutput.writeContent("\n");
		}
		jteOutput.writeContent("\n<main>\n    ");
		jteOutput.setContext("main", null);
		// content is a nested template body. Written through the output in main context, its
		// markup is emitted as rendered rather than escaped as text.
		jteOutput.writeUserContent(content);
		jteOutput.writeContent("\n    <div id=\"diggo-confirm-skip\" hidden");
		// The hidden element lists the confirmation keys from skippedKeys in data-keys. A null
		// value omits the attribute.
		var jteSkippedKeys = fr.zalritia.diggo.lib.web.ConfirmationsWebHandler.skippedKeys();
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSkippedKeys)) {
			jteOutput.writeContent(" data-keys=\"");
			jteOutput.setContext("div", "data-keys");
			jteOutput.writeUserContent(jteSkippedKeys);
			jteOutput.setContext("div", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("></div>\n    ");
		
        // A bare page never asks for a first-steps column. A full page gets whatever column()
        // returns, and null also skips the render below.
        fr.zalritia.diggo.lib.web.FirstStepsView.Column firstStepsColumn = bare
                ? null
                : fr.zalritia.diggo.lib.web.FirstStepsView.column();
        
		jteOutput.writeContent("\n    ");
		if (firstStepsColumn != null) {
			jteOutput.writeContent("\n    ");
			// The first-steps column is rendered inside main after the page content, so a boosted
			// navigation replaces it along with the content.
			Jte_first_stepsGenerated.render(jteOutput, jteHtmlInterceptor, firstStepsColumn);
			jteOutput.writeContent("\n    ");
		}
		// track-editor-host is an empty mount point. The chat panel loads its fragment only when a
		// chat-open event reaches it, with its own target and select so body-wide htmx defaults do
		// not apply. The busy overlay and its progress parts start hidden for busy.js to reveal.
		jteOutput.writeContent("\n</main>\n<div id=\"track-editor-host\"></div>\n\n<div id=\"diggo-chat-panel\"\n     class=\"diggo-chat-panel\"\n     hidden\n     aria-hidden=\"true\"\n     hx-get=\"/chat/panel\"\n     hx-trigger=\"chat-open\"\n     hx-swap=\"innerHTML\"\n     hx-select=\"unset\"\n     hx-disinherit=\"*\"\n     hx-target=\"this\"></div>\n<script src=\"/static/chat.js?v=12\" defer></script>\n<script src=\"/static/settings-chat.js?v=5\" defer></script>\n<script src=\"/static/plugins/deezer/plugins-deezer.js?v=3\" defer></script>\n<script src=\"/static/plugins/spotify/spotify-connect.js?v=1\" defer></script>\n<script src=\"/static/plugins/bandcamp/plugins-bandcamp.js?v=1\" defer></script>\n<script src=\"/static/plugins/bandcamp/bandcamp-connect.js?v=1\" defer></script>\n\n<div id=\"diggo-busy-overlay\" class=\"diggo-busy-overlay\" hidden aria-hidden=\"true\" aria-live=\"polite\" role=\"status\">\n    <i class=\"fa-solid fa-hourglass-half diggo-busy-hourglass\" aria-hidden=\"true\"></i>\n    <div class=\"diggo-busy-status\">\n        <span id=\"diggo-busy-source-icon\" class=\"diggo-busy-source-icon\" hidden></span>\n        <span id=\"diggo-busy-label\">");
		jteOutput.setContext("span", null);
		// The busy label starts with a generic working text, escaped as span content.
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("js.busy.working"));
		// The player bar starts hidden. In its toolbar, deck 1's toggle starts pressed and deck
		// 2's starts off.
		jteOutput.writeContent("</span>\n    </div>\n    <div id=\"diggo-busy-progress\" hidden>\n        <div class=\"diggo-busy-progress-bar\" role=\"progressbar\" aria-valuemin=\"0\" aria-valuemax=\"100\" aria-valuenow=\"0\">\n            <div id=\"diggo-busy-progress-fill\" class=\"diggo-busy-progress-fill\"></div>\n        </div>\n        <span id=\"diggo-busy-progress-file\" class=\"diggo-busy-progress-file\"></span>\n    </div>\n</div>\n\n<footer id=\"player-bar\" hidden>\n    <div id=\"player-prog-line\"><div id=\"player-prog-fill\"></div></div>\n    <div id=\"player-toolbar\">\n        <div class=\"player-toolbar-side\" data-toolbar=\"left\" data-slot=\"left\">\n            <button type=\"button\" class=\"tool-btn player-deck-toggle\" data-deck-toggle=\"left\" aria-pressed=\"true\"\n                   ");
		// The deck number is passed as the argument to js.player.deck.label, so both toggles share
		// one translation.
		var jteDeckLabelLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.deck.label", "1");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteDeckLabelLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteDeckLabelLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">1</button>\n            <div id=\"player-cues\" data-player=\"cues\"></div>\n            <span class=\"player-on-air\" data-player=\"on-air\" hidden>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("js.player.on_air"));
		jteOutput.writeContent("</span>\n        </div>\n        <div class=\"player-toolbar-center\">\n        <button type=\"button\" class=\"tool-btn player-swap\" data-player-swap hidden\n               ");
		// The swap button has only an arrow glyph, so one translation serves as both its tooltip
		// and its accessible name.
		var jteSwapTitle = fr.zalritia.diggo.lib.web.Messages.t("js.player.swap");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSwapTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteSwapTitle);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		var jteSwapAria = fr.zalritia.diggo.lib.web.Messages.t("js.player.swap");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSwapAria)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("button", "aria-label");
			jteOutput.writeUserContent(jteSwapAria);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The mute button and volume slider are shared by both decks. The slider runs from 0 to 1
		// in steps of 0.05 and starts at full volume.
		jteOutput.writeContent(">⇄</button>\n        <div id=\"player-vol-wrap\" data-player=\"vol\">\n            <button type=\"button\" id=\"player-mute\" class=\"player-mute\" aria-pressed=\"false\"\n                   ");
		var jteMuteTitle = fr.zalritia.diggo.lib.web.Messages.t("js.player.mute");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteMuteTitle)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteMuteTitle);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                <i class=\"fa-solid fa-volume-high\" aria-hidden=\"true\"></i>\n            </button>\n            <input type=\"range\" id=\"player-vol\" data-player=\"volume\" min=\"0\" max=\"1\" step=\"0.05\" value=\"1\"\n                  ");
		var jteVolumeAria = fr.zalritia.diggo.lib.web.Messages.t("js.player.volume");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteVolumeAria)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("input", "aria-label");
			jteOutput.writeUserContent(jteVolumeAria);
			jteOutput.setContext("input", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n        </div>\n        </div>\n        <div class=\"player-toolbar-side player-toolbar-side--right\" data-toolbar=\"right\" data-slot=\"right\">\n            <span class=\"player-on-air\" data-player=\"on-air\" hidden>");
		jteOutput.setContext("span", null);
		jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("js.player.on_air"));
		jteOutput.writeContent("</span>\n            <div data-player=\"cues\"></div>\n            <button type=\"button\" class=\"tool-btn player-deck-toggle is-off\" data-deck-toggle=\"right\" aria-pressed=\"false\"\n                   ");
		var jteDeckLabelRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.deck.label", "2");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteDeckLabelRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteDeckLabelRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The left deck carries both ids and data-player hooks. The right deck below has only
		// data-player hooks apart from its embed slot, so code driving both decks must look up
		// parts by data-player inside each deck element.
		jteOutput.writeContent(">2</button>\n        </div>\n    </div>\n    <div id=\"player-decks\">\n        <div class=\"player-deck\" id=\"player-deck-left\" data-slot=\"left\">\n            <p class=\"player-deck-empty\" data-player=\"empty\" hidden></p>\n            <div id=\"player-artwork-wrap\" data-player=\"artwork-wrap\">\n                <img id=\"player-artwork\" data-player=\"artwork\" src=\"\" alt=\"\" width=\"48\" height=\"48\">\n                <button type=\"button\" class=\"player-eject\" data-player=\"eject\" hidden\n                       ");
		var jteEjectTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.eject");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteEjectTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteEjectTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-eject\"></i>\n                </button>\n            </div>\n            <div id=\"player-track-info\" data-player=\"info\">\n                <div id=\"player-title-wrap\"><a id=\"player-title-link\" data-player=\"title\" href=\"#\"></a></div>\n                <div id=\"player-artist-wrap\"><span id=\"player-artist-link\" data-player=\"artist\" class=\"player-meta-link\"></span></div>\n                <div id=\"player-genre-wrap\"><span id=\"player-genre-link\" data-player=\"genre\" class=\"player-meta-link\"></span><span id=\"player-bpm-link\" data-player=\"bpm\" class=\"player-meta-link\"></span><span id=\"player-key-link\" data-player=\"key\" class=\"player-meta-link\"></span></div>\n                <div id=\"player-error\" data-player=\"error\" hidden></div>\n                <p class=\"player-spotify-note\" data-player=\"spotify-note\" hidden></p>\n            </div>\n            <div id=\"player-source-strip\" data-player=\"source\">\n                <span id=\"player-source-badge\" data-player=\"badge\" hidden></span>\n                <button type=\"button\" id=\"player-open-external\" data-player=\"open\" hidden\n                       ");
		var jteOpenTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.open_external");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteOpenTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteOpenTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-arrow-up-right-from-square\"></i>\n                </button>\n            </div>\n            <div id=\"player-controls\" data-player=\"controls\">\n                <button id=\"btn-prev\" data-player=\"prev\"");
		var jtePrevTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.previous");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jtePrevTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jtePrevTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-backward-step\"></i></button>\n                <button id=\"btn-skip-back\" data-player=\"skip-back\"");
		var jteSkipBackTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.skip_back");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSkipBackTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteSkipBackTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-rotate-left\"></i></button>\n                <button id=\"btn-play-pause\" data-player=\"play\" class=\"btn-play-main\"");
		var jtePlayTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.play_pause");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jtePlayTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jtePlayTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-play\"></i></button>\n                <button id=\"btn-skip-fwd\" data-player=\"skip-fwd\"");
		var jteSkipFwdTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.skip_fwd");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSkipFwdTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteSkipFwdTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-rotate-right\"></i></button>\n                <button id=\"btn-next\" data-player=\"next\"");
		var jteNextTitleLeft = fr.zalritia.diggo.lib.web.Messages.t("js.player.next");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteNextTitleLeft)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteNextTitleLeft);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// The right deck starts hidden. Its eject, open and transport buttons get the same
		// translated titles as the left deck.
		jteOutput.writeContent("><i class=\"fa-solid fa-forward-step\"></i></button>\n            </div>\n            <div id=\"player-embed-slot\" data-player=\"embed\" hidden></div>\n            <div id=\"player-time-wrap\" data-player=\"time\">\n                <span id=\"player-current\" data-player=\"current\">0:00</span>\n                <div id=\"player-seek-bar\" data-player=\"seek\">\n                    <div id=\"player-seek-fill\" data-player=\"seek-fill\"></div>\n                    <div id=\"player-seek-cues\" data-player=\"seek-cues\"></div>\n                    <div id=\"player-seek-dot\" data-player=\"seek-dot\"></div>\n                </div>\n                <span id=\"player-duration\" data-player=\"duration\">0:00</span>\n            </div>\n        </div>\n        <div class=\"player-deck\" id=\"player-deck-right\" data-slot=\"right\" hidden>\n            <p class=\"player-deck-empty\" data-player=\"empty\" hidden></p>\n            <div data-player=\"artwork-wrap\">\n                <img data-player=\"artwork\" src=\"\" alt=\"\" width=\"48\" height=\"48\">\n                <button type=\"button\" class=\"player-eject\" data-player=\"eject\" hidden\n                       ");
		var jteEjectTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.eject");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteEjectTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteEjectTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-eject\"></i>\n                </button>\n            </div>\n            <div data-player=\"info\">\n                <div><a data-player=\"title\" href=\"#\"></a></div>\n                <div><span data-player=\"artist\" class=\"player-meta-link\"></span></div>\n                <div><span data-player=\"genre\" class=\"player-meta-link\"></span><span data-player=\"bpm\" class=\"player-meta-link\"></span><span data-player=\"key\" class=\"player-meta-link\"></span></div>\n                <div data-player=\"error\" hidden></div>\n                <p class=\"player-spotify-note\" data-player=\"spotify-note\" hidden></p>\n            </div>\n            <div data-player=\"source\">\n                <span data-player=\"badge\" hidden></span>\n                <button type=\"button\" data-player=\"open\" hidden\n                       ");
		var jteOpenTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.open_external");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteOpenTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteOpenTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent(">\n                    <i class=\"fa-solid fa-arrow-up-right-from-square\"></i>\n                </button>\n            </div>\n            <div data-player=\"controls\">\n                <button data-player=\"prev\"");
		var jtePrevTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.previous");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jtePrevTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jtePrevTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-backward-step\"></i></button>\n                <button data-player=\"skip-back\"");
		var jteSkipBackTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.skip_back");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSkipBackTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteSkipBackTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-rotate-left\"></i></button>\n                <button data-player=\"play\" class=\"btn-play-main\"");
		var jtePlayTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.play_pause");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jtePlayTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jtePlayTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-play\"></i></button>\n                <button data-player=\"skip-fwd\"");
		var jteSkipFwdTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.skip_fwd");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteSkipFwdTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteSkipFwdTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		jteOutput.writeContent("><i class=\"fa-solid fa-rotate-right\"></i></button>\n                <button data-player=\"next\"");
		var jteNextTitleRight = fr.zalritia.diggo.lib.web.Messages.t("js.player.next");
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(jteNextTitleRight)) {
			jteOutput.writeContent(" title=\"");
			jteOutput.setContext("button", "title");
			jteOutput.writeUserContent(jteNextTitleRight);
			jteOutput.setContext("button", null);
			jteOutput.writeContent("\"");
		}
		// After each htmx swap, the page scrolls to the top only when the request returned 200 and
		// the swapped element is not inside a data-keep-scroll container. The synthetic afterSwap
		// event from backToTracks carries no xhr, so it keeps the position that the highlight
		// scroll set.
		jteOutput.writeContent("><i class=\"fa-solid fa-forward-step\"></i></button>\n            </div>\n            <div id=\"player-embed-slot-right\" data-player=\"embed\" hidden></div>\n            <div data-player=\"time\">\n                <span data-player=\"current\">0:00</span>\n                <div data-player=\"seek\">\n                    <div data-player=\"seek-fill\"></div>\n                    <div data-player=\"seek-cues\"></div>\n                    <div data-player=\"seek-dot\"></div>\n                </div>\n                <span data-player=\"duration\">0:00</span>\n            </div>\n        </div>\n    </div>\n</footer>\n\n\n<script>\n  document.body.addEventListener('htmx:afterSwap', function(event) {\n    ");
		jteOutput.writeContent("\n    ");
		jteOutput.writeContent("\n    var swapped = event.detail.elt || event.detail.target;\n    if (swapped && swapped.closest && swapped.closest('[data-keep-scroll]')) {\n      return;\n    }\n    ");
		// diggoUpdateQuotaFromDetail needs both used and limit. It reuses or creates the quota
		// element inside the license link, resets its class to the base plus any tone, fills the
		// title from data-quota-template and rewrites the value. For used 4 and limit 10 it shows
		// '4 / 10'. On a bare page this layout writes no license link, so nothing is created.
		// diggoConsumeQuotaTriggerHeader parses a JSON HX-Trigger header and applies its
		// diggoQuotaRefresh entry. A header that is not JSON is ignored.
		jteOutput.writeContent("\n    if (event.detail.xhr && event.detail.xhr.status === 200) {\n      window.scrollTo(0, 0);\n      var mainEl = document.querySelector('main');\n      if (mainEl) mainEl.scrollTop = 0;\n    }\n  });\n\n  function diggoUpdateQuotaFromDetail(detail) {\n    if (!detail || detail.used == null || detail.limit == null) return;\n    var el = document.getElementById('header-license-quota');\n    var host = document.querySelector('.header-license');\n    if (!el && host) {\n      el = document.createElement('div');\n      el.id = 'header-license-quota';\n      host.appendChild(el);\n    }\n    if (!el) return;\n    el.className = 'header-license-quota' + (detail.tone ? ' ' + detail.tone : '');\n    var tpl = (host && host.getAttribute('data-quota-template')) || '';\n    el.title = tpl.replace('{0}', detail.used).replace('{1}', detail.limit);\n    var value = el.querySelector('[data-quota-value]');\n    if (!value) {\n      el.innerHTML = '<i class=\"fa-solid fa-gift\" aria-hidden=\"true\"></i> <span data-quota-value></span>';\n      value = el.querySelector('[data-quota-value]');\n    }\n    value.textContent = detail.used + ' / ' + detail.limit;\n  }\n\n  function diggoConsumeQuotaTriggerHeader(response) {\n    if (!response || !response.headers) return;\n    var raw = response.headers.get('HX-Trigger');\n    if (!raw) return;\n    try {\n      var parsed = JSON.parse(raw);\n      if (parsed && parsed.diggoQuotaRefresh) {\n        diggoUpdateQuotaFromDetail(parsed.diggoQuotaRefresh);\n      }\n    } catch (e) { ");
		// htmx turns a JSON HX-Trigger entry into an event of that name on the triggering element,
		// carrying its value as detail. This body listener applies such updates for htmx requests.
		jteOutput.writeContent(" }\n  }\n\n  document.body.addEventListener('diggoQuotaRefresh', function(evt) {\n    diggoUpdateQuotaFromDetail(evt.detail);\n  });\n\n  ");
		jteOutput.writeContent("\n  ");
		jteOutput.writeContent("\n  function diggoReadQuotaHeader(raw) {\n    if (!raw) return;\n    try { diggoUpdateQuotaFromDetail(JSON.parse(raw)); } catch (e) { ");
		// Every call through window.fetch after this point is wrapped, so an X-Diggo-Quota
		// response header, when present, updates the quota display. The response is returned
		// unchanged. htmx requests expose an xhr instead, so afterRequest reads the same header
		// from it. Header text that is not valid JSON is ignored in both paths.
		jteOutput.writeContent(" }\n  }\n  (function() {\n    var nativeFetch = window.fetch;\n    if (!nativeFetch) return;\n    window.fetch = function() {\n      return nativeFetch.apply(this, arguments).then(function(response) {\n        if (response && response.headers) diggoReadQuotaHeader(response.headers.get('X-Diggo-Quota'));\n        return response;\n      });\n    };\n  })();\n  document.body.addEventListener('htmx:afterRequest', function(evt) {\n    var xhr = evt.detail && evt.detail.xhr;\n    if (xhr && xhr.getResponseHeader) diggoReadQuotaHeader(xhr.getResponseHeader('X-Diggo-Quota'));\n  });\n</script>\n\n");
		jteOutput.writeContent("\n");
		// Uses the same four-part check as the tag snippet in the head, so the consent banner and
		// the loader are written together or not at all.
		if (fr.zalritia.diggo.lib.settings.SettingsHolder.get() != null &&
            fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics() != null &&
            fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics().getGtmContainerId() != null &&
            !fr.zalritia.diggo.lib.settings.SettingsHolder.get().getAnalytics().getGtmContainerId().isEmpty()) {
			// The banner is styled inline and starts with display none, so it stays invisible
			// until the script below decides to show it.
			jteOutput.writeContent("\n    <div id=\"analytics-consent-banner\"\n         style=\"display: none; position: fixed; bottom: 0; left: 0; right: 0;\n                background: #333; color: white; padding: 1rem; z-index: 9999; font-size: 0.9rem;\">\n        <p style=\"margin: 0 0 0.5rem 0;\">\n            ");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.analytics.body"));
			jteOutput.writeContent("\n            <a href=\"#\" onclick=\"showPrivacyInfo(); return false;\"\n               style=\"color: #4CAF50; text-decoration: none;\">");
			jteOutput.setContext("a", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.analytics.more"));
			jteOutput.writeContent("</a>\n        </p>\n        <button onclick=\"acceptAnalytics()\"\n                style=\"background: #4CAF50; color: white; border: none; padding: 0.5rem 1rem;\n                       margin-right: 0.5rem; cursor: pointer; border-radius: 4px;\">\n            ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.analytics.accept"));
			jteOutput.writeContent("\n        </button>\n        <button onclick=\"declineAnalytics()\"\n                style=\"background: #f44336; color: white; border: none; padding: 0.5rem 1rem;\n                       cursor: pointer; border-radius: 4px;\">\n            ");
			jteOutput.setContext("button", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("layout.analytics.decline"));
			jteOutput.writeContent("\n        </button>\n    </div>\n\n    <script src=\"/static/js/analytics.js\"></script>\n    <script>\n        ");
			// The banner appears only when no consent value has been stored, so after either
			// answer it stays hidden on later pages.
			jteOutput.writeContent("\n        document.addEventListener('DOMContentLoaded', function() {\n            const consent = localStorage.getItem('diggo-analytics-consent');\n            if (consent === null) {\n                document.getElementById('analytics-consent-banner').style.display = 'block';\n            }\n        });\n\n        ");
			// Accepting only stores the string true and hides the banner. The tag loads when the
			// head snippet next runs and finds that value.
			jteOutput.writeContent("\n        function acceptAnalytics() {\n            localStorage.setItem('diggo-analytics-consent', 'true');\n            document.getElementById('analytics-consent-banner').style.display = 'none';\n        }\n\n        ");
			// Declining stores the string false, which the head snippet treats as no consent.
			jteOutput.writeContent("\n        function declineAnalytics() {\n            localStorage.setItem('diggo-analytics-consent', 'false');\n            document.getElementById('analytics-consent-banner').style.display = 'none';\n        }\n\n        ");
			// The privacy text comes from the js.analytics.privacy translation, falling back to an
			// empty alert when it is missing.
			jteOutput.writeContent("\n        function showPrivacyInfo() {\n            DiggoAlert.show((window.DiggoI18n && window.DiggoI18n['js.analytics.privacy']) || '');\n        }\n    </script>\n");
		}
		jteOutput.writeContent("\n\n</body>\n</html>\n");
	}
	/**
	 * Map-based entry point. A missing bare key defaults to false. title and content are cast from
	 * the map, so a missing entry passes null, and a value of the wrong type fails with a
	 * ClassCastException before anything is written.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("title"), (gg.jte.Content)params.get("content"), (Boolean)params.getOrDefault("bare", false));
	}
}
