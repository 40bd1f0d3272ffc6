/*
 * Which sidebar context menu a node gets; NONE means none.
 */
package fr.zalritia.diggo.lib.web;

public enum ContextMenuKind {
	NONE,
	PLAYLIST,
	PLAYLIST_FOLDER,
	FS_FOLDER
}
