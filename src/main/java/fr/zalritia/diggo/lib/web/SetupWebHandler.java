package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.LibraryResolution;
import fr.zalritia.diggo.lib.library.LibraryRoots;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.LibrarySettings;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Setup wizard at {@code GET /setup}.
 *
 * <p>
 * Steps: pick a music source, then either the Rekordbox library path (with the
 * schema-drift report) or the filesystem music folders, then the music root, then
 * the metadata catalogs. Completing the catalogs step marks the wizard done.
 */
public final class SetupWebHandler {

    private final TemplateEngine       templates;
    private final Supplier<LibraryResolution> libraryResolution;

    private final Supplier<SchemaDriftReport> schemaReport;
    private final LibraryPathService   libraryPath;
    /** Opens the library for a provider against candidate settings; yields an error message on failure. */
    private final BiFunction<String, DiggoSettings, Optional<String>> libraryOpen;

    public SetupWebHandler(
            TemplateEngine templates,
            Supplier<LibraryResolution> libraryResolution,
            Function<Path, Optional<String>> librarySwap,
            BiFunction<String, DiggoSettings, Optional<String>> libraryOpen,
            Supplier<SchemaDriftReport> schemaReport) {
        this.schemaReport = schemaReport;
        this.templates = templates;
        this.libraryResolution = libraryResolution;
        this.libraryPath = new LibraryPathService(librarySwap);
        this.libraryOpen = libraryOpen;
    }

    /** {@code GET /setup} (optional {@code step} query param). */
    public void handleSetupGet(Context ctx) {
        String step = ctx.queryParam("step");
        if ("music".equals(step)) {
            renderMusic(ctx);
        } else if ("catalogs".equals(step)) {
            JteRenderer.render(templates, ctx, "setup/catalogs.jte", Map.of());
        } else if ("library".equals(step)) {
            renderLibrary(ctx, "");
        } else if ("filesystem".equals(step)) {
            renderFilesystem(ctx, "");
        } else {
            renderSource(ctx, "");
        }
    }

    /** {@code POST /setup/source} — choose the music source, then continue to the next step. */
    public void handleSourcePost(Context ctx) {
        DiggoSettings settings = SettingsHolder.get();
        String provider = blankToNull(ctx.formParam("provider"));
        if (provider == null || !LibrarySettings.KNOWN_PROVIDER_IDS.contains(provider)) {
            ctx.status(400);
            renderSource(ctx, Messages.t("settings.library.error.choose_provider"));
            return;
        }
        settings.getLibrary().setProviders(List.of(provider));
        // Filesystem has no library-path step — go straight to the music folder
        // picker so the user never clicks past a Rekordbox-only screen.
        String next = "filesystem".equals(provider) ? "/setup?step=filesystem" : "/setup?step=library";
        // Saves before redirecting; a failed write renders the error and leaves the user on the
        // current step.
        saveAndRedirect(ctx, settings, next);
    }

    /** {@code POST /setup/library} — set the library path, then continue to the music step. */
    public void handleLibraryPost(Context ctx) {
        DiggoSettings settings = SettingsHolder.get();
        Optional<String> error = libraryPath.applyRekordboxPath(settings, blankToNull(ctx.formParam("rekordbox.path")));
        if (error.isPresent()) {
            ctx.status(400);
            renderLibrary(ctx, error.get());
            return;
        }
        saveAndRedirect(ctx, settings, "/setup?step=music");
    }

    /**
     * {@code POST /setup/filesystem} — choose the music folder(s). Like the music step it
     * <em>opens the library</em>, so a bad path blocks onward with the error shown rather
     * than silently saving.
     * The music root is written to {@code $.rename.rootDir} and the library extra roots
     * to {@code $.library.filesystem.extraRoots}.
     */
    public void handleFilesystemPost(Context ctx) {
        DiggoSettings settings = SettingsHolder.get();
        // Resolve/open against a snapshot and apply the root and extras to the live
        // settings and save only on success.
        settings.getLibrary().setProviders(List.of("filesystem"));
        // Only the providers list is written to the live settings before the open; if the open
        // then fails nothing is saved, but the in-memory settings keep the filesystem provider.
        DiggoSettings preview = SettingsWebHandler.snapshotForLibraryOpen(settings);
        String rootDir = blankToNull(ctx.formParam("rename.rootDir"));
        if (rootDir != null) {
            preview.getRename().setRootDir(rootDir);
        }
        // The extras go to the snapshot so the open sees the chosen extra roots.
        Optional<String> extraError = applyExtraRoots(ctx.formParam("extraRoots"), preview);
        if (extraError.isPresent()) {
            ctx.status(400);
            renderFilesystem(ctx, extraError.get());
            return;
        }
        // An extra equal to or nested inside the primary root would hand the scanner
        // the same files twice.
        stripPrimaryFromLibraryExtras(preview);
        Optional<String> openError = libraryOpen.apply("filesystem", preview);
        if (openError.isPresent()) {
            ctx.status(400);
            renderFilesystem(ctx, openError.get());
            return;
        }
        // Success — now the live settings take the music choice.
        if (rootDir != null) {
            settings.getRename().setRootDir(rootDir);
        }
        // The extras are copied from the snapshot, so they are the parsed, absolute and normalized
        // list already stripped against the posted root.
        settings.getLibrary().getFilesystem().setExtraRoots(
                preview.getLibrary().getFilesystem().getExtraRoots());
        // Strips again on the live settings because the live root may differ from the snapshot's
        // when no root was posted.
        stripPrimaryFromLibraryExtras(settings);
        saveAndRedirect(ctx, settings, "/setup?step=music");
    }

    /**
     * {@code POST /setup/music} — pick the music root, then continue to catalogs.
     * Filesystem <em>opens the library</em> here, so a failing path blocks onward
     * with the error shown on the step.
     */
    public void handleMusicPost(Context ctx) {
        DiggoSettings settings = SettingsHolder.get();
        String rootDir = blankToNull(ctx.formParam("rename.rootDir"));
        // A missing or multi-entry providers list counts as rekordbox here, so only a single
        // filesystem provider takes the open-first path.
        if ("filesystem".equals(configuredProvider(settings))) {
            // Same discipline as the filesystem step: open against a snapshot,
            // apply to the live settings only on success.
            DiggoSettings preview = SettingsWebHandler.snapshotForLibraryOpen(settings);
            if (rootDir != null) {
                preview.getRename().setRootDir(rootDir);
            }
            // The root may have changed, so drop extras now covered by it.
            stripPrimaryFromLibraryExtras(preview);
            Optional<String> openError = libraryOpen.apply("filesystem", preview);
            if (openError.isPresent()) {
                ctx.status(400);
                renderMusic(ctx, openError.get());
                return;
            }
            if (rootDir != null) {
                settings.getRename().setRootDir(rootDir);
            }
            stripPrimaryFromLibraryExtras(settings);
            saveAndRedirect(ctx, settings, "/setup?step=catalogs");
            return;
        }
        // Rekordbox sets the root without opening the library, so a bad path is saved as given.
        if (rootDir != null) {
            settings.getRename().setRootDir(rootDir);
        }
        saveAndRedirect(ctx, settings, "/setup?step=catalogs");
    }

    /** {@code POST /setup/catalogs} — mark the wizard complete, then go to the home page. */
    public void handleCatalogsPost(Context ctx) {
        DiggoSettings settings = SettingsHolder.get();
        // The flag is set on the live settings before the save, so a failed write still leaves it
        // set in memory for this process.
        settings.getSetup().setWizardCompleted(true);
        saveAndRedirect(ctx, settings, "/");
    }

    private void renderSource(Context ctx, String error) {
        JteRenderer.render(templates, ctx, "setup/source.jte",
                Map.of("error", error, "rekordboxVersion", WebLayoutInfo.rekordboxVersionTested()));
    }

    private void renderLibrary(Context ctx, String error) {
        DiggoSettings settings = SettingsHolder.get();
        LibraryResolution resolution = libraryResolution.get();
        String configuredPath = settings.getLibrary().getRekordbox().getPath();

        Map<String, Object> params = new HashMap<>();
        params.put("demoLibrary", resolution.demo());
        // The resolved path is shown next to the configured one, which may be empty when nothing
        // was configured.
        params.put("libraryPath", resolution.path().toString());
        params.put("configuredPath", configuredPath == null ? "" : configuredPath);
        params.put("error", error);
        params.put("report", schemaReport.get());

        JteRenderer.render(templates, ctx, "setup/library.jte", params);
    }

    private void renderFilesystem(Context ctx, String error) {
        DiggoSettings settings = SettingsHolder.get();
        // Always show a music folder: the effective root, configured or not.
        String rootDir = musicRootForDisplay(settings);
        List<String> extras = settings.getLibrary().getFilesystem().getExtraRoots();
        // One root per line, matching the parsing in applyExtraRoots so a re-post round-trips.
        String extraText = (extras == null || extras.isEmpty()) ? "" : String.join("\n", extras);
        JteRenderer.render(templates, ctx, "setup/filesystem.jte",
                Map.of("rootDir", rootDir, "extraRoots", extraText, "error", error));
    }

    private void renderMusic(Context ctx) {
        renderMusic(ctx, "");
    }

    private void renderMusic(Context ctx, String error) {
        JteRenderer.render(templates, ctx, "setup/music.jte",
                Map.of("rootDir", musicRootForDisplay(SettingsHolder.get()),
                       "backHref", musicBackHref(), "error", error));
    }

    /** The music root the setup steps display and re-post, resolved through
     * {@link EffectivePaths}. */
    static String musicRootForDisplay(DiggoSettings settings) {
        return EffectivePaths.of(settings).musicRoot().toString();
    }

    /** Back from the music picker retraces the shown path: filesystem's own picker is one
     * step away; every other provider came through the library step. */
    private static String musicBackHref() {
        return "filesystem".equals(configuredProvider(SettingsHolder.get()))
                ? "/setup?step=filesystem" : "/setup?step=library";
    }

    /** The single configured music source or the {@code rekordbox} default. */
    private static String configuredProvider(DiggoSettings settings) {
        List<String> providers = settings.getLibrary().getProviders();
        // Anything but exactly one provider falls back to rekordbox, including an empty or null
        // list.
        return providers != null && providers.size() == 1 ? providers.getFirst() : "rekordbox";
    }

    /**
     * Stores the textarea as the extra library roots (one directory per line).
     * Blank lines and nonexistent directories are rejected with a message. An empty
     * textarea clears the stored roots.
     */
    private static Optional<String> applyExtraRoots(String raw, DiggoSettings settings) {
        if (raw == null || raw.isBlank()) {
            settings.getLibrary().getFilesystem().setExtraRoots(List.of());
            return Optional.empty();
        }
        List<Path> parsed = new ArrayList<>();
        // \R splits on any line break, so CRLF from browsers splits the same as LF.
        for (String line : raw.split("\\R")) {
            if (line.isBlank()) {
                return Optional.of(Messages.t("setup.filesystem.extra_blank"));
            }
            Path dir = Path.of(line.trim());
            if (!Files.isDirectory(dir)) {
                return Optional.of(Messages.t("setup.filesystem.extra_not_dir", line.trim()));
            }
            // Absolute and normalized so stripPrimary can compare extras against the primary by
            // path prefix.
            parsed.add(dir.toAbsolutePath().normalize());
        }
        // Stored absolute and normalized.
        settings.getLibrary().getFilesystem().setExtraRoots(
                parsed.stream().map(Path::toString).toList());
        return Optional.empty();
    }

    /**
     * Drops extras that {@link LibraryRoots#stripPrimary} finds covered by the primary
     * root, so the same folder is not scanned twice.
     */
    private static void stripPrimaryFromLibraryExtras(DiggoSettings settings) {
        Path primary = settings.getRename().rootDirOrNull();
        List<String> raw = settings.getLibrary().getFilesystem().getExtraRoots();
        // Nothing to compare when no extras are stored, so the stored value is left as is, null
        // included.
        if (raw == null || raw.isEmpty()) {
            return;
        }
        List<Path> paths = new ArrayList<>();
        for (String line : raw) {
            // Null or blank entries are dropped here, so the stored list is rewritten without
            // them.
            if (line != null && !line.isBlank()) {
                paths.add(Path.of(line.trim()));
            }
        }
        List<Path> stripped = LibraryRoots.stripPrimary(primary, paths);
        settings.getLibrary().getFilesystem().setExtraRoots(
                stripped.stream().map(Path::toString).toList());
    }

    private static void saveAndRedirect(Context ctx, DiggoSettings settings, String location) {
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            WebWriteExceptions.generic(ctx, null, e);
            return;
        }
        // 303 See Other makes the browser follow with a GET, so reloading the next page does not
        // re-post the form.
        ctx.status(303).header("Location", location);
    }

    private static String blankToNull(String value) {
        // Stripped, so a value with surrounding spaces is stored without them; all-whitespace
        // counts as absent.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
