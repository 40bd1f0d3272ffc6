/*
 * Renders the settings form for extra scan folders and parses the posted form back into a root
 * list. The primary music root is shown read-only, and the extras appear one per line in a
 * textarea named by `FORM_EXTRA_ROOTS`. Every label and value passes through
 * `LibrarySettingsHtml.text` before insertion. `apply` checks each submitted line is an existing
 * directory, makes it absolute and normalized, and removes the primary root with
 * `LibraryRoots.stripPrimary` before returning the paths as strings.
 */
package fr.zalritia.diggo.library.filesystem;

import fr.zalritia.diggo.lib.library.LibraryRoots;
import fr.zalritia.diggo.lib.library.LibrarySettingsApplyResult;
import fr.zalritia.diggo.lib.library.LibrarySettingsHtml;
import fr.zalritia.diggo.lib.library.LibrarySettingsPanel;
import fr.zalritia.diggo.lib.library.LibrarySettingsViewContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Filesystem-specific settings: extra scan folders (primary root is edited in Music). */
public final class FilesystemLibrarySettingsPanel implements LibrarySettingsPanel {
    /**
     * Shared by the textarea's `name` attribute and the lookup in `apply`, so both change
     * together.
     */
    static final String FORM_EXTRA_ROOTS = "extraRoots";

    @Override
    public String providerId() {
        return FilesystemLibraryProvider.ID;
    }

    @Override
    public String renderHtml(LibrarySettingsViewContext ctx) {
        // A null root renders as an empty path box.
        String primary = ctx.musicRoot() == null ? "" : ctx.musicRoot();
        // Joined with newlines so the `\R` split in `apply` recovers one path per line.
        String extras = String.join("\n", ctx.extraRoots());
        String primaryLabel = LibrarySettingsHtml.text(ctx.label("primary"));
        String extraLabel = LibrarySettingsHtml.text(ctx.label("extraRoots"));
        String saveLabel = LibrarySettingsHtml.text(ctx.label("save"));
        String backLabel = LibrarySettingsHtml.text(ctx.label("back"));
        String primaryHint = LibrarySettingsHtml.text(ctx.label("primaryHint"));
        String musicSettings = LibrarySettingsHtml.text(ctx.label("musicSettings"));
        // The nine `%s` slots are filled by position, so the argument order below must follow the
        // markup order.
        return """
                <form method="post" action="/settings/library/filesystem" class="settings-hub-inline-form">
                  <label>%s</label>
                  <div class="settings-hub-path">%s</div>
                  <p class="settings-hub-hint">%s <a class="settings-hub-link" href="/settings#settings-music">%s</a>.</p>
                  <label for="library-fs-extra-roots">%s</label>
                  <textarea id="library-fs-extra-roots" name="%s" rows="4">%s</textarea>
                  <div class="settings-library-panel-actions">
                    <a class="btn-secondary" href="/settings/library">%s</a>
                    <button class="btn-save" type="submit">%s</button>
                  </div>
                </form>
                """.formatted(
                primaryLabel,
                LibrarySettingsHtml.text(primary),
                primaryHint,
                musicSettings,
                extraLabel,
                FORM_EXTRA_ROOTS,
                LibrarySettingsHtml.text(extras),
                backLabel,
                saveLabel);
    }

    @Override
    public LibrarySettingsApplyResult apply(Map<String, String> form, LibrarySettingsViewContext ctx) {
        // A missing form or field counts as empty and saves an empty extra-root list.
        String raw = form == null ? "" : form.getOrDefault(FORM_EXTRA_ROOTS, "");
        if (raw.isBlank()) {
            return LibrarySettingsApplyResult.okExtraRoots(List.of());
        }
        List<Path> parsed = new ArrayList<>();
        // `\R` matches `\r\n` as well as `\n`, so browser line endings split cleanly. `split`
        // drops trailing empty strings, so `"/a\n"` passes, but a blank line between entries, as
        // in `"/a\n\n/b"`, rejects the whole submission.
        for (String line : raw.split("\\R")) {
            if (line.isBlank()) {
                return LibrarySettingsApplyResult.error("Extra scan folder paths cannot be blank");
            }
            Path path = Path.of(line.trim());
            // The first bad line returns an error and no partial list is kept. A relative entry is
            // checked against the process working directory.
            if (!Files.isDirectory(path)) {
                return LibrarySettingsApplyResult.error("Not a directory: " + line.trim());
            }
            parsed.add(path.toAbsolutePath().normalize());
        }
        Path primary = null;
        // A blank music root is treated the same as none, so nothing is stripped.
        if (ctx.musicRoot() != null && !ctx.musicRoot().isBlank()) {
            primary = Path.of(ctx.musicRoot()).toAbsolutePath().normalize();
        }
        // Both the primary and the extras are absolute and normalized before
        // `LibraryRoots.stripPrimary` compares them.
        List<Path> stripped = LibraryRoots.stripPrimary(primary, parsed);
        List<String> asStrings = stripped.stream().map(Path::toString).toList();
        return LibrarySettingsApplyResult.okExtraRoots(asStrings);
    }
}
