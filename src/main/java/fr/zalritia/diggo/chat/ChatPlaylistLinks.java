package fr.zalritia.diggo.chat;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds browser links for playlist rows.
 */
public final class ChatPlaylistLinks {
	private ChatPlaylistLinks() {
	}

	/** Tracks page URL with the playlist preselected; null for a blank id. */
	public static String tracksBrowseUrl(String playlistId) {
		if (playlistId == null || playlistId.isBlank()) {
			return null;
		}
		// The id is stripped and form-encoded as UTF-8, so spaces become "+" in the query value.
		return "/tracks?playlist=" + URLEncoder.encode(playlistId.strip(), StandardCharsets.UTF_8);
	}
}
