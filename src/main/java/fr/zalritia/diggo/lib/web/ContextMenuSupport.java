/*
 * Decides which context menu a sidebar node gets via forSidebarNode, then dataCm turns that kind
 * into the data-cm attribute string, null when no menu applies.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.library.CollectionSidebarIds;
import fr.zalritia.diggo.lib.library.FilesystemSidebarIds;

/** Which context menu applies to a sidebar id — pure logic, unit-testable. */
public final class ContextMenuSupport {

	private ContextMenuSupport() {
	}

	/**
	 * Checks run in order, so roots and external playlists get no menu before the folder-browse
	 * test; any other id counts as a playlist node.
	 */
	public static ContextMenuKind forSidebarNode(String id, boolean folder) {
		if (id == null || id.isBlank()) {
			return ContextMenuKind.NONE;
		}
		if (CollectionSidebarIds.isLocalCollectionRoot(id)) {
			return ContextMenuKind.NONE;
		}
		if (CollectionSidebarIds.isCatalogCollectionRoot(id)
				|| CollectionSidebarIds.isDeezerPlaylistId(id)
				|| CollectionSidebarIds.isSpotifyPlaylistId(id)) {
			return ContextMenuKind.NONE;
		}
		if (FilesystemSidebarIds.isSectionRoot(id)) {
			return ContextMenuKind.NONE;
		}
		if (FilesystemSidebarIds.isFolderBrowseId(id)) {
			return ContextMenuKind.FS_FOLDER;
		}
		// The folder flag only matters for ids past every earlier check, e.g. a playlist folder
		// gives PLAYLIST_FOLDER.
		return folder ? ContextMenuKind.PLAYLIST_FOLDER : ContextMenuKind.PLAYLIST;
	}

	/** {@code data-cm} value for a sidebar &lt;li&gt; ({@code null} when no menu). */
	public static String dataCm(ContextMenuKind kind) {
		return switch (kind) {
			case NONE -> null;
			case PLAYLIST -> "playlist";
			case PLAYLIST_FOLDER -> "playlist-folder";
			case FS_FOLDER -> "fs-folder";
		};
	}
}
