/*
 * Builds sidebar ids for the local filesystem provider. Scan roots and browsed directories get ids
 * of the form filesystem:scan:<hash> or filesystem:dir:<hash>, where the hash is AbsolutePathIds'
 * 64-character SHA-256 hex. Two fixed section ids are recognized by exact match.
 */
package fr.zalritia.diggo.lib.library;

import java.nio.file.Path;

/** Stable sidebar ids for the local filesystem provider. */
public final class FilesystemSidebarIds {

    public static final String PROVIDER_ID = "filesystem";

    public static final String PLAYLISTS_SECTION = PROVIDER_ID + ":playlists";
    public static final String FS_SECTION = PROVIDER_ID + ":fs-root";

    private FilesystemSidebarIds() {
    }

    public static boolean isSectionRoot(String id) {
        return PLAYLISTS_SECTION.equals(id) || FS_SECTION.equals(id);
    }

    public static boolean isFolderBrowseId(String id) {
        // Matches only by prefix and returns false for null.
        return id != null
                && (id.startsWith(PROVIDER_ID + ":scan:") || id.startsWith(PROVIDER_ID + ":dir:"));
    }

    public static String scanId(Path root) {
        // "scan:..." never starts with "filesystem:", so qualify always adds the provider prefix.
        // The same path gives different scan and dir ids.
        return LibraryIds.qualify(PROVIDER_ID, "scan:" + AbsolutePathIds.id(root));
    }

    public static String dirId(Path dir) {
        return LibraryIds.qualify(PROVIDER_ID, "dir:" + AbsolutePathIds.id(dir));
    }
}
