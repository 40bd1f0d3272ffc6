/*
 * Renders a POST form to /settings/library/rekordbox with one text field for the database path,
 * and reads the same field back when the form is submitted. The field name in the HTML and the key
 * looked up in apply both come from FORM_PATH. Both methods take their context from
 * LibrarySettingsViewContext.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.library.LibrarySettingsApplyResult;
import fr.zalritia.diggo.lib.library.LibrarySettingsHtml;
import fr.zalritia.diggo.lib.library.LibrarySettingsPanel;
import fr.zalritia.diggo.lib.library.LibrarySettingsViewContext;

import java.util.Map;

/**
 * Settings form for the Rekordbox database path.
 */
public final class RekordboxLibrarySettingsPanel implements LibrarySettingsPanel {

    /**
     * Shared by renderHtml (the input's name) and apply (the map key), so the form only
     * round-trips while both use this constant.
     */
    static final String FORM_PATH = "rekordbox.path";

    @Override
    public String providerId() {
        return RekordboxLibraryProvider.ID;
    }

    @Override
    public String renderHtml(LibrarySettingsViewContext ctx) {
        // A null stored path becomes an empty string, so the input's value attribute never shows
        // the text "null".
        String path = ctx.rekordboxPath() == null ? "" : ctx.rekordboxPath();
        String pathLabel = LibrarySettingsHtml.text(ctx.label("path"));
        String saveLabel = LibrarySettingsHtml.text(ctx.label("save"));
        String backLabel = LibrarySettingsHtml.text(ctx.label("back"));
        String browseLabel = LibrarySettingsHtml.text(ctx.label("browse"));
        // The path goes through LibrarySettingsHtml.text, as the labels do, before it is placed
        // inside the quoted value attribute.
        String escPath = LibrarySettingsHtml.text(path);
        // The placeholders are filled in this order: path label, field name, current path, browse
        // label, back label, save label. The browse button is type="button" and carries
        // data-pick="file", so clicking it does not submit the form.
        return """
                <form method="post" action="/settings/library/rekordbox" class="settings-hub-inline-form">
                  <label for="library-rekordbox-path">%s</label>
                  <input id="library-rekordbox-path" type="text" name="%s" value="%s">
                  <button class="btn-link settings-hub-link" type="button" data-pick="file">%s</button>
                  <div class="settings-library-panel-actions">
                    <a class="btn-secondary" href="/settings/library">%s</a>
                    <button class="btn-save" type="submit">%s</button>
                  </div>
                </form>
                """.formatted(pathLabel, FORM_PATH, escPath, browseLabel, backLabel, saveLabel);
    }

    @Override
    public LibrarySettingsApplyResult apply(Map<String, String> form, LibrarySettingsViewContext ctx) {
        // A null form is handled like a form without the field, and both lead to the error below.
        String raw = form == null ? null : form.get(FORM_PATH);
        if (raw == null || raw.isBlank()) {
            return LibrarySettingsApplyResult.error("Rekordbox database path is required");
        }
        // Surrounding whitespace is dropped, so "  /music/master.db " is stored as
        // "/music/master.db".
        return LibrarySettingsApplyResult.okRekordboxPath(raw.trim());
    }
}
