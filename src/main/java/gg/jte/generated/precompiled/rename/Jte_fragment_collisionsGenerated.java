/*
 * Renders the collisions found for a rename, each naming a target path and the track ids tied to
 * it. An empty list yields one all-clear message. Otherwise a blocking banner comes first, then
 * one group per collision with the target path and a link for each track id. Groups with two or
 * more ids get a merge link that carries those ids. Groups with fewer ids instead offer to open
 * the target's folder or to go to the orphan files page.
 */
package gg.jte.generated.precompiled.rename;

import fr.zalritia.diggo.lib.web.Messages;
import fr.zalritia.diggo.lib.write.Collision;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;
import gg.jte.runtime.TemplateUtils;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public final class Jte_fragment_collisionsGenerated {
	public static final String JTE_NAME = "rename/_fragment_collisions.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,2,0,0,0,0,0,0,7,7,8,8,8,9,9,11,11,11,13,13,15,15,15,17,17,18,18,18,18,18,18,18,19,19,21,21,22,22,24,24,24,24,26,26,26,28,28,29,29,30,31,32,32,32,35,35,35,35,35,35,35,35,35,36,36,36,36,36,36,36,36,36,37,37,37,37,37,37,37,37,37,39,39,39,44,44,44,47,47,49,49,50,50,52,0,0,4,0,0,0};
	/**
	 * collisions must not be null, since isEmpty is called on it directly. Each element's target()
	 * must support toString and getParent, and trackIds() must yield strings, because they are
	 * both written as text and joined.
	 */
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, List<Collision> collisions) {
		jteOutput.writeContent("\n<div class=\"rename-fragment-collisions\">\n    ");
		if (collisions.isEmpty()) {
			jteOutput.writeContent("\n    <p class=\"rename-empty rename-ok\">");
			jteOutput.setContext("p", null);
			jteOutput.writeUserContent(Messages.t("rename.no_collisions"));
			jteOutput.writeContent("</p>\n    ");
		} else {
			jteOutput.writeContent("\n    <div class=\"rename-collision-banner\">\n        ");
			jteOutput.setContext("div", null);
			jteOutput.writeUserContent(Messages.t("rename.collisions_blocked"));
			jteOutput.writeContent("\n    </div>\n    ");
			for (var collision : collisions) {
				jteOutput.writeContent("\n    <div class=\"rename-collision-group\">\n        <div class=\"rename-collision-target\"><code>");
				jteOutput.setContext("code", null);
				// The target path is shown as escaped element text.
				jteOutput.writeUserContent(collision.target().toString());
				jteOutput.writeContent("</code></div>\n        <ul class=\"rename-collision-tracks\">\n            ");
				for (var trackId : collision.trackIds()) {
					jteOutput.writeContent("\n            <li><a href=\"/tracks/");
					// Each id is escaped as an href value, so id 42 gives /tracks/42. The link
					// text is the translated track label with the id passed as its argument.
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(trackId);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\" target=\"_blank\" class=\"rename-track-link\">");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("rename.track_num", trackId));
					jteOutput.writeContent("</a></li>\n            ");
				}
				jteOutput.writeContent("\n        </ul>\n        ");
				// The branch depends only on the id count: two or more ids can be merged, and zero
				// or one id falls through to the orphan actions.
				if (collision.trackIds().size() >= 2) {
					jteOutput.writeContent("\n        ");
					
					                // Ids 12 and 34 join to 12,34, which gives ids=12,34 in the
					                // merge URL. The joined value is escaped for the href
					                // attribute.
					                String joinedIds = String.join(",", collision.trackIds());
					            
					// The literal &amp; is HTML encoding for the & that separates the query
					// parameters, so the browser requests source=collision&ids=... .
					jteOutput.writeContent("\n        <a class=\"tool-btn rename-collision-merge\"\n           href=\"/duplicates/merge/start?source=collision&amp;ids=");
					jteOutput.setContext("a", "href");
					jteOutput.writeUserContent(joinedIds);
					jteOutput.setContext("a", null);
					jteOutput.writeContent("\"\n           hx-boost=\"false\">\n            ");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("page.merge_duplicates"));
					jteOutput.writeContent("\n        </a>\n        ");
				} else {
					jteOutput.writeContent("\n        ");
					
					                // The folder to open is the target's parent, so
					                // /music/a/song.mp3 gives /music/a. A target with no parent,
					                // such as a bare file name, is used as it is.
					                String folderPath = collision.target().getParent() != null
					                    ? collision.target().getParent().toString()
					                    : collision.target().toString();
					            
					jteOutput.writeContent("\n        <p class=\"rename-collision-orphan\">");
					jteOutput.setContext("p", null);
					jteOutput.writeUserContent(Messages.t("rename.collision_orphan"));
					jteOutput.writeContent("</p>\n        <div class=\"rename-collision-actions\">\n            <button type=\"button\" class=\"tool-btn rename-collision-open-folder\"\n                   ");
					
					                        var openFolderPath = folderPath;
					                    
					// The data-open-folder attribute is written only when the helper accepts the
					// path, and it carries the folder for script to read.
					if (TemplateUtils.isAttributeRendered(openFolderPath)) {
						jteOutput.writeContent(" data-open-folder=\"");
						jteOutput.setContext("button", "data-open-folder");
						jteOutput.writeUserContent(openFolderPath);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                   ");
					
					                        // The title and aria-label take the same translated
					                        // text, so assistive tools read what the tooltip
					                        // shows. Each attribute is skipped on its own if the
					                        // helper rejects its value.
					                        var openFolderTitle = Messages.t("common.open_folder");
					                    
					if (TemplateUtils.isAttributeRendered(openFolderTitle)) {
						jteOutput.writeContent(" title=\"");
						jteOutput.setContext("button", "title");
						jteOutput.writeUserContent(openFolderTitle);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent("\n                   ");
					
					                        var openFolderLabel = Messages.t("common.open_folder");
					                    
					if (TemplateUtils.isAttributeRendered(openFolderLabel)) {
						jteOutput.writeContent(" aria-label=\"");
						jteOutput.setContext("button", "aria-label");
						jteOutput.writeUserContent(openFolderLabel);
						jteOutput.setContext("button", null);
						jteOutput.writeContent("\"");
					}
					jteOutput.writeContent(">\n                <i class=\"fa-regular fa-folder-open\"></i>\n                ");
					jteOutput.setContext("button", null);
					jteOutput.writeUserContent(Messages.t("common.open_folder"));
					jteOutput.writeContent("\n            </button>\n            <a class=\"tool-btn rename-collision-orphan-files\"\n               href=\"/cleanup/orphan-files\"\n               hx-boost=\"false\">\n                ");
					jteOutput.setContext("a", null);
					jteOutput.writeUserContent(Messages.t("page.orphan_files"));
					jteOutput.writeContent("\n            </a>\n        </div>\n        ");
				}
				jteOutput.writeContent("\n    </div>\n    ");
			}
			jteOutput.writeContent("\n    ");
		}
		jteOutput.writeContent("\n</div>\n");
	}
	/**
	 * The collisions entry is cast unchecked to a list of Collision, which the class-wide
	 * SuppressWarnings covers. A missing entry passes null, and render then fails at isEmpty.
	 */
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (List<Collision>)params.get("collisions"));
	}
}
