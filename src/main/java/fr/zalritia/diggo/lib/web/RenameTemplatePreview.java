package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.write.NamingTemplate;

import java.util.Comparator;
import java.util.List;

/**
 * Live preview data for the rename-template dialog: the latest-imported track, its rendered path,
 * and the date it joined the library, or a human-readable reason when no track can be previewed.
 */
public record RenameTemplatePreview(
		String trackId,
		String title,
		String artist,
		String dateAdded,
		String examplePath,
		String skipDetail) {

	/**
	 * max picks the latest-imported track. A null date ranks lowest, then the larger numeric id
	 * wins, then the larger id string, with a null id counted as largest. Ids "9" and "10" on the
	 * same date give "10", where plain string order would give "9".
	 */
	private static final Comparator<Track> LATEST_IMPORTED = Comparator
			.comparing(Track::dateAdded, Comparator.nullsFirst(Comparator.naturalOrder()))
			.thenComparingLong(RenameTemplatePreview::numericId)
			.thenComparing(Track::id, Comparator.nullsLast(Comparator.naturalOrder()));

	/**
	 * A human label for the previewed track: "Artist - Title", or the bare part available, never a
	 * file path. Blank when neither is known.
	 */
	public String linkLabel() {
		// A blank value counts as missing.
		boolean hasArtist = artist != null && !artist.isBlank();
		boolean hasTitle = title != null && !title.isBlank();
		if (hasArtist && hasTitle) {
			return artist + " - " + title;
		}
		if (hasTitle) {
			return title;
		}
		return hasArtist ? artist : "";
	}

	/**
	 * Previews {@code template} (with {@code rootDir} as the top folder) against the latest-imported
	 * track carrying all its fields, or {@code null} when the library is empty.
	 */
	public static RenameTemplatePreview from(List<Track> tracks, String template, String rootDir) {
		// The blank check comes before the library check, so the prompt shows even with an empty
		// library.
		if (template == null || template.isBlank()) {
			return new RenameTemplatePreview(null, null, null, null, null, "Enter a template to see an example.");
		}
		NamingTemplate parsed;
		try {
			parsed = NamingTemplate.of(template);
		} catch (IllegalArgumentException e) {
			// The parser's message becomes the text shown in the dialog.
			return new RenameTemplatePreview(null, null, null, null, null, e.getMessage());
		}
		// An empty library gives null, which handleExample shows as its no-track message.
		if (tracks == null || tracks.isEmpty()) {
			return null;
		}
		Track track = tracks.stream()
				.filter(t -> parsed.render(t).isOk())
				.max(LATEST_IMPORTED)
				.orElse(null);
		if (track == null) {
			return new RenameTemplatePreview(null, null, null, null, null,
					"No library track has all the fields this template needs.");
		}
		// render is repeated on the chosen track. Backslashes become slashes so the example reads
		// the same on every platform.
		String path = joinRoot(rootDir, parsed.render(track).path().toString().replace('\\', '/'));
		return new RenameTemplatePreview(track.id(), track.title(), artistName(track), dateAdded(track), path, null);
	}

	private static long numericId(Track track) {
		if (track.id() == null) {
			// A null or non-numeric id ranks below every numeric id.
			return Long.MIN_VALUE;
		}
		try {
			return Long.parseLong(track.id());
		} catch (NumberFormatException ignored) {
			return Long.MIN_VALUE;
		}
	}

	private static String artistName(Track track) {
		return track.artist() != null ? track.artist().name() : null;
	}

	private static String dateAdded(Track track) {
		return track.dateAdded() != null ? track.dateAdded().toString() : null;
	}

	private static String joinRoot(String rootDir, String relative) {
		if (rootDir == null || rootDir.isBlank()) {
			return relative;
		}
		// Trailing slashes are dropped: "/music/" with "A/b.mp3" gives "/music/A/b.mp3", and "/"
		// with "A/b.mp3" gives "/A/b.mp3".
		String root = rootDir.replace('\\', '/').replaceAll("/+$", "");
		return root + "/" + relative;
	}
}
