package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.PlaylistFolderExportService;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportPreview;
import fr.zalritia.diggo.lib.playlist.PlaylistFolderExportResult;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.awt.Desktop;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP handler for the playlist folder-export dialog: a preview before anything
 * is written, then an explicit apply.
 */
public final class PlaylistExportWebHandler {

    private static final Logger log = LoggerFactory.getLogger(PlaylistExportWebHandler.class);

    private final TrackLibrary library;
    private final TemplateEngine templates;
    private final LicenseService licenseService;
    private final PlaylistFolderExportService exportService;

    public PlaylistExportWebHandler(
            TrackLibrary library,
            TemplateEngine templates,
            LicenseService licenseService,
            PlaylistFolderExportService exportService) {
        this.library = library;
        this.templates = templates;
        this.licenseService = licenseService;
        this.exportService = exportService;
    }

    /** The export dialog lives inside the tracks page: a deep link lands there. */
    public void handleExportPage(Context ctx) {
        ctx.redirect("/tracks?playlist=" + ctx.pathParam("playlistId"));
    }

    /**
     * Preview: the track count, estimated size, missing tracks and default
     * destination, shown for confirmation before anything is written.
     */
    public void handleExportPreview(Context ctx) {
        String playlistId = ctx.pathParam("playlistId");
        // A name sent by the client wins over the tree lookup. An unknown id, or one naming a
        // folder, returns 404.
        String playlistName = resolvePlaylistName(playlistId, ctx.queryParam("name"));
        if (playlistName == null) {
            ctx.status(404).result(Messages.t("error.playlist_not_found_plain"));
            return;
        }
        try {
            // Any failure in building the preview is logged with the playlist id and answered with
            // the generic error.
            PlaylistFolderExportPreview preview = exportService.preview(playlistId, library);
            JteRenderer.render(templates, ctx, "export/_dialog_preview.jte", ExportDialogView.preview(
                    Messages.t("export.heading", playlistName),
                    "/playlists/" + playlistId + "/export",
                    playlistName,
                    preview.trackCount(),
                    formatSize(preview.estimatedBytes()),
                    preview.missingTracks(),
                    Messages.t("export.missing_skip", preview.missingCount()),
                    PlaylistFolderExportService
                            .defaultExportDir(SettingsHolder.get(), playlistName)
                            .toString(), Messages.t("export.validate"), false));
        } catch (Exception e) {
            log.error("Playlist export preview failed for {}", playlistId, e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    /**
     * Explicit apply: exports the playlist's tracks to the chosen destination
     * folder and renders the result.
     */
    public void handleExportApply(Context ctx) {
        String playlistId = ctx.pathParam("playlistId");
        // Apply reads the name from the playlistName form field, while preview reads it from the
        // query.
        String playlistName = resolvePlaylistName(playlistId, ctx.formParam("playlistName"));
        if (playlistName == null) {
            ctx.status(404).result(Messages.t("error.playlist_not_found_plain"));
            return;
        }
        String destDirRaw = ctx.formParam("destDir");
        // A blank destination is refused with 400 before anything is written.
        if (destDirRaw == null || destDirRaw.isBlank()) {
            ctx.status(400).result(Messages.t("error.export_dir_required"));
            return;
        }
        // The destination is trimmed and a leading ~/ is expanded, the same way the open-folder
        // action does it.
        Path destDir = expandHome(destDirRaw.trim());
        try {
            PlaylistFolderExportResult result = exportService.export(playlistId, playlistName, destDir, library);
            // The link must open the folder that was actually exported to.
            JteRenderer.render(templates, ctx, "export/_dialog_result.jte", ExportDialogView.result(
                    Messages.t("export.exported", result.copiedCount()),
                    destDir.toString(),
                    destDir.toString(),
                    result.missingCount(),
                    missingTitles(result.missingTracks())));
        } catch (Exception e) {
            log.error("Playlist export failed for {}", playlistId, e);
            WebWriteExceptions.generic(ctx, log, e);
        }
    }

    /**
     * Opens a folder in the OS file explorer. Best-effort: creates the folder if
     * needed, does nothing when {@link java.awt.Desktop} can't open it, and only
     * logs an I/O failure.
     *
     * <p>The folder comes from the form; without one it falls back to the
     * configured Exchange directory.</p>
     */
    public void handleOpenDir(Context ctx) {
        // With no folder in the form, the Exchange directory from the current settings is opened.
        Path dir = resolveDestDir(ctx.formParam("destDir"),
                SettingsHolder.get().getExchange().dirOrDefault());
        try {
            // The folder is created first, since Desktop.open refuses a path that does not exist.
            Files.createDirectories(dir);
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                Desktop.getDesktop().open(dir.toFile());
            }
        } catch (IOException e) {
            log.warn("Cannot open folder: {}", e.getMessage());
        }
        // The response body is always empty, whether or not the folder actually opened.
        ctx.result("");
    }

    /** The playlist name sent by the client, or looked up in the playlist tree. */
    private String resolvePlaylistName(String playlistId, String provided) {
        if (provided != null && !provided.isBlank()) {
            return provided;
        }
        // Folders never resolve as playlists, so their ids yield null.
        return library.playlistTree().findById(playlistId).filter(n -> !n.isFolder())
                .map(PlaylistTreeNode::name).orElse(null);
    }

    /** "Artist — Title" labels for the missing tracks. */
    private static List<String> missingTitles(List<Track> missing) {
        return missing.stream()
                .map(t -> (t.artist() != null ? t.artist().name() + " — " : "") + t.title())
                .toList();
    }

    /**
     * The open-folder target: the destination the form carried, or the caller's
     * fallback when it is missing or blank.
     */
    static Path resolveDestDir(String path, Path fallback) {
        return path == null || path.isBlank() ? fallback : expandHome(path.trim());
    }

    /** Expands a leading {@code ~/} to the user's home; other paths are used as-is. */
    static Path expandHome(String path) {
        // Only a leading "~/" is expanded. A bare "~" or "~name/…" stays a literal path.
        if (path.startsWith("~/")) {
            return Path.of(System.getProperty("user.home"), path.substring(2));
        }
        return Path.of(path);
    }

    /** Human-readable size (B/KB/MB/GB) for the preview's disk estimate. */
    static String formatSize(long bytes) {
        // Example: 1023 gives "1023 B", 1536 gives "1.5 KB", and 5×1024³ gives "5.0 GB". Locale.US
        // keeps the decimal point a dot.
        if (bytes < 1024) {
            return bytes + " B";
        } else if (bytes < 1024 * 1024) {
            return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
        } else if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
        } else {
            return String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
}
