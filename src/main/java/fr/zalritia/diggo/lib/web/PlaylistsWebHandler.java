/*
 * Serves the playlist-management web routes by redirecting to the Tracks page and by turning form
 * posts into PlaylistMutation writes. Create, rename and move handlers all pass through
 * executeWrite, which runs the mutation under WebWriteSupport, triggers the after-write refresh
 * and returns the node id to redirect to. A null id from executeWrite means the handler must not
 * redirect. Redirect targets use the Tracks page with a playlist or folder query parameter, chosen
 * by FilesystemSidebarIds.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.TracksBrowserService;
import fr.zalritia.diggo.core.cleaning.WriteEffects;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.library.PlaylistMutationResult;
import fr.zalritia.diggo.lib.library.TrackLibrary;

import io.javalin.http.Context;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PlaylistsWebHandler {

    private static final Logger log = LoggerFactory.getLogger(PlaylistsWebHandler.class);

    /**
     * Both suppliers are resolved with get() on each request, so every call uses whatever instance
     * they return at that moment.
     */
    private final Supplier<TracksBrowserService> browser;
    private final Supplier<TrackLibrary> library;
    private final WebWriteSupport webWrites;
    private final LibraryWriteRefresh afterWriteRefresh;

    public PlaylistsWebHandler(Supplier<TracksBrowserService> browser, Supplier<TrackLibrary> library,
            WriteCoordinator writeCoordinator, LibraryWriteRefresh afterWriteRefresh) {
        this.browser = browser;
        this.library = library;
        this.webWrites = new WebWriteSupport(writeCoordinator);
        this.afterWriteRefresh = afterWriteRefresh;
    }

    public void handleManageIndex(Context ctx) {
        ctx.redirect("/tracks");
    }

    public void handleManageSelected(Context ctx) {
        String id = ctx.pathParam("id");
        // The lookup uses the tree that includes empty playlists, so an empty playlist still
        // redirects instead of answering 404.
        if (browser.get().playlistTreeIncludingEmpty().findById(id).isEmpty()) {
            ctx.status(404).result(Messages.t("playlists.not_found"));
            return;
        }
        ctx.redirect(tracksPlaylistLocation(id, ctx.queryString()));
    }

    /**
     * The id is form-encoded and the incoming query string is appended unchanged; for example, id
     * "a b" with query "x=1" gives "/tracks?playlist=a+b&x=1".
     */
    static String tracksPlaylistLocation(String id, String queryString) {
        String location = "/tracks?playlist=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
        if (queryString != null && !queryString.isBlank()) {
            location = location + "&" + queryString;
        }
        return location;
    }

    static String tracksFolderLocation(String id) {
        return "/tracks?folder=" + URLEncoder.encode(id, StandardCharsets.UTF_8);
    }

    /** Builds the Tracks URL for a selection that may be a playlist or a folder. */
    static String tracksNodeLocation(String id) {
        if (FilesystemSidebarIds.isFolderBrowseId(id)) {
            return tracksFolderLocation(id);
        }
        return tracksPlaylistLocation(id, null);
    }

    public void handleCreatePlaylist(Context ctx) {
        createNode(ctx, false);
    }

    public void handleCreateFolder(Context ctx) {
        createNode(ctx, true);
    }

    public void handleRename(Context ctx) {
        String id = ctx.pathParam("id");
        String redirectedId = executeWrite(ctx, new PlaylistMutation.Rename(
            id, ctx.formParam("name")));
        // A null id means executeWrite returned without a usable id, so no redirect is added.
        if (redirectedId != null) {
            ctx.redirect(tracksNodeLocation(redirectedId));
        }
    }

    public void handleMove(Context ctx) {
        String id = ctx.pathParam("id");
        String redirectedId = executeWrite(ctx, new PlaylistMutation.Move(
            id, optionalId(ctx.formParam("parentId")), optionalId(ctx.formParam("beforeId"))));
        if (redirectedId != null) {
            ctx.redirect(tracksNodeLocation(redirectedId));
        }
    }

    private void createNode(Context ctx, boolean folder) {
        String name = ctx.formParam("name");
        String parentId = optionalId(ctx.formParam("parentId"));
        // An absent parent becomes the empty string for both create mutations, while Move keeps
        // null for absent ids.
        PlaylistMutation mutation = folder
            ? new PlaylistMutation.CreateFolder(name, parentId == null ? "" : parentId)
            : new PlaylistMutation.CreatePlaylist(name, parentId == null ? "" : parentId);
        String id = executeWrite(ctx, mutation);
        if (id != null) {
            ctx.redirect(tracksNodeLocation(id));
        }
    }

    private String executeWrite(Context ctx, PlaylistMutation mutation) {
        // A one-element array lets the lambda pass its result out, because captured locals must be
        // effectively final.
        String[] result = new String[1];
        try {
            // When run returns false, the method returns null, so neither the refresh nor the
            // caller's redirect happens.
            if (!webWrites.run(ctx, WriteResponse.PLAIN, log, () -> {
                    PlaylistMutationResult applied = library.get().writer().applyPlaylistMutation(mutation);
                    // Created nodes use the id returned by the writer; rename and move fall back
                    // to their own playlist id.
                    result[0] = applied.createdId() != null ? applied.createdId() : mutationId(mutation);
                })) {
                return null;
            }
            afterWriteRefresh.afterWrite(WriteEffects.NONE);
            return result[0];
        } catch (IllegalArgumentException e) {
            ctx.status(400).contentType("text/plain").result(e.getMessage());
            return null;
        }
    }

    private static String mutationId(PlaylistMutation mutation) {
        return switch (mutation) {
            case PlaylistMutation.Rename(String playlistId, String ignored) -> playlistId;
            case PlaylistMutation.Move(String playlistId, String ignored, String ignored2) -> playlistId;
            // Other mutation types yield null here, so a create whose result has no createdId
            // produces no redirect.
            default -> null;
        };
    }

    private static String optionalId(String value) {
        // Absent or blank form values count as no id; any other value is stripped of surrounding
        // whitespace.
        return value == null || value.isBlank() ? null : value.strip();
    }
}
