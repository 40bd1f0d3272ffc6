/*
 * Turns hrefs found in chat text into app-relative paths and short display labels. isDiggoHref
 * decides whether a link points into the app (a root-relative path, a loopback host, a host
 * containing "tauri", or the tauri scheme). toRelativeHref strips scheme and authority from such
 * links, and pathOnly then drops the query, the fragment and one trailing slash. labelForHref
 * looks the resulting path up in a fixed table of message keys, and falls back to a capitalised
 * last path segment when no key applies or the translation is unusable.
 */
package fr.zalritia.diggo.lib.web;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Resolves deep-link URLs to short labels for chat responses.
 */
public final class ChatDeepLinkLabels {
	/**
	 * Built once when the class loads and immutable after that. Keys are exact paths as pathOnly
	 * returns them, so "/cleanup/" and "/cleanup?x=1" both resolve to the "/cleanup" entry.
	 */
	private static final Map<String, String> PATH_MESSAGE_KEYS = pathMessageKeys();

	private ChatDeepLinkLabels() {
	}

	public static String labelForHref(String href) {
		return labelForHref(href, key -> Messages.t(key));
	}

	public static String labelForHref(String href, Function<String, String> messages) {
		String path = pathOnly(href);
		if (path == null || path.isBlank()) {
			return "";
		}
		String key = PATH_MESSAGE_KEYS.get(path);
		if (key != null) {
			String label = messages.apply(key);
			// A label equal to the key is treated like a missing translation, so it falls through
			// to the humanised segment.
			if (label != null && !label.isBlank() && !label.equals(key)) {
				return label;
			}
		}
		// Example: "/cleanup/some-thing" has no key, so the label becomes "Some Thing"; the root
		// path "/" yields an empty label.
		return humanizeSegment(lastSegment(path));
	}

	public static boolean isDiggoHref(String href) {
		if (href == null || href.isBlank()) {
			return false;
		}
		String trimmed = href.trim();
		// A single leading slash is root-relative and counts as in-app. "//host" goes on to URI
		// parsing, where its missing scheme makes it rejected.
		if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
			return true;
		}
		try {
			URI uri = URI.create(trimmed);
			String scheme = uri.getScheme();
			if (scheme == null) {
				return false;
			}
			String host = uri.getHost();
			// getHost is null when the authority does not parse as a server-based host, so the
			// host is cut from the raw authority before any colon.
			if (host == null) {
				String auth = uri.getAuthority();
				if (auth != null) {
					host = auth.contains(":") ? auth.substring(0, auth.indexOf(':')) : auth;
				}
			}
			if (host == null) {
				return false;
			}
			String h = host.toLowerCase(Locale.ROOT);
			// IPv6 loopback is accepted both bracketed and bare.
			if ("localhost".equals(h) || "127.0.0.1".equals(h) || "[::1]".equals(h) || "::1".equals(h)) {
				return true;
			}
			if (h.contains("tauri")) {
				return true;
			}
			// Reached only for non-loopback hosts without "tauri" in them; a tauri-scheme URL
			// still passes here whatever its host.
			return "tauri".equalsIgnoreCase(scheme);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	public static String toRelativeHref(String href) {
		if (href == null || href.isBlank()) {
			return href;
		}
		String trimmed = href.trim();
		if (trimmed.startsWith("/") && !trimmed.startsWith("//")) {
			return trimmed;
		}
		// External links come back trimmed but otherwise unchanged.
		if (!isDiggoHref(trimmed)) {
			return trimmed;
		}
		try {
			URI uri = URI.create(trimmed);
			String path = uri.getRawPath();
			if (path == null || path.isBlank()) {
				path = "/";
			}
			String query = uri.getRawQuery();
			String frag = uri.getRawFragment();
			StringBuilder sb = new StringBuilder(path);
			if (query != null && !query.isBlank()) {
				sb.append('?').append(query);
			}
			if (frag != null && !frag.isBlank()) {
				sb.append('#').append(frag);
			}
			return sb.toString();
		} catch (IllegalArgumentException e) {
			return trimmed;
		}
	}

	public static String pathOnly(String href) {
		if (href == null || href.isBlank()) {
			return "";
		}
		// In-app absolute URLs are made relative first so table keys can match; an external URL
		// keeps its scheme, and its "path" is everything before any ? or #.
		String relative = toRelativeHref(href.trim());
		int q = relative.indexOf('?');
		int hash = relative.indexOf('#');
		int end = relative.length();
		if (q >= 0) {
			end = Math.min(end, q);
		}
		if (hash >= 0) {
			end = Math.min(end, hash);
		}
		String path = relative.substring(0, end);
		// Only an href starting with ? or # leaves nothing here, and it maps to the root.
		if (path.isEmpty()) {
			return "/";
		}
		// The length check keeps "/" from being trimmed to an empty string.
		if (path.length() > 1 && path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		return path;
	}

	/**
	 * Splits on runs of - or _ and skips empty parts. Only each part's first letter is
	 * upper-cased, so "low_bitrate" gives "Low Bitrate" and "orphanFiles" gives "OrphanFiles".
	 */
	static String humanizeSegment(String segment) {
		if (segment == null || segment.isBlank()) {
			return "";
		}
		if (!segment.contains("-") && !segment.contains("_")) {
			return Character.toUpperCase(segment.charAt(0)) + segment.substring(1);
		}
		String[] parts = segment.split("[-_]+");
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (part.isBlank()) {
				continue;
			}
			if (!sb.isEmpty()) {
				sb.append(' ');
			}
			sb.append(Character.toUpperCase(part.charAt(0)));
			if (part.length() > 1) {
				sb.append(part.substring(1));
			}
		}
		return sb.toString();
	}

	private static String lastSegment(String path) {
		if (path == null || path.isBlank() || "/".equals(path)) {
			return "";
		}
		int slash = path.lastIndexOf('/');
		// A path that still ends in a slash, such as "/a//", yields an empty segment and so an
		// empty label.
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	private static Map<String, String> pathMessageKeys() {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("/cleanup", "nav.cleanup");
		m.put("/cleanup/missing-files", "page.missing_files");
		m.put("/cleanup/empty-playlists", "page.empty_playlists");
		m.put("/cleanup/empty-folders", "page.empty_folders");
		m.put("/cleanup/orphan-files", "page.orphan_files");
		m.put("/cleanup/orphan-artists", "page.orphan_artists");
		m.put("/cleanup/deleted-tracks", "page.deleted_tracks");
		m.put("/cleanup/needs-rename", "page.needs_rename");
		m.put("/cleanup/outside-root", "page.outside_root");
		m.put("/cleanup/low-bitrate", "page.low_bitrate");
		m.put("/cleanup/rename-blocked", "page.rename_blocked");
		m.put("/cleanup/artists", "page.artists");
		m.put("/cleanup/genres", "page.genres");
		m.put("/cleanup/genre-normalize", "page.genre_normalize");
		m.put("/cleanup/rename", "page.rename");
		m.put("/tracks", "nav.tracks");
		return Map.copyOf(m);
	}
}
