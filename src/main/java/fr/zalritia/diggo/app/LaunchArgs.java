package fr.zalritia.diggo.app;

import fr.zalritia.diggo.lib.settings.CliSetting;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Parsed {@code diggo} launch flags.
 *
 * <p>diggo has no subcommands at the top level; flags only override
 * resolution or select one-shot side modes.
 *
 * @param port                   {@code --port <n>}, or {@link #DEFAULT_PORT}.
 * @param dbOverride             {@code --db <path>}: override for the library path. {@code null} = auto-resolve.
 * @param noOpen                 {@code --no-open}.
 * @param settingsFile           {@code --settings=path}: explicit settings file.
 * @param ignoreSchemaDrift      {@code --ignore-schema-drift}.
 * @param simulateDrift          {@code --simulate-drift}.
 * @param noSetup                {@code --no-setup}.
 * @param devMode                {@code --dev-mode}.
 * @param help                   {@code --help} / {@code -h}.
 * @param version                {@code --version} / {@code -V}.
 * @param repairPlaylistCycles   {@code --repair-playlist-cycles}.
 * @param compareMasterDb        {@code --compare-master-db <path>}.
 * @param softDeletePlaylists    {@code --soft-delete-playlists a,b,c}: comma-separated playlist IDs.
 * @param inspectPlaylist        {@code --inspect-playlist <id>}.
 * @param repairPlaylistUuids    {@code --repair-playlist-uuids}.
 * @param setPlaylistParent      {@code --set-playlist-parent <id>=<parentId>|null|root}.
 * @param setPlaylistAttribute   {@code --set-playlist-attribute <id>=<int>}.
 * @param repairDiggoPlaylistIds {@code --repair-diggo-playlist-ids}.
 * @param findTitle              {@code --find-title <substring>}.
 * @param addSettings            {@code --add-setting key=value} (repeatable).
 */
public record LaunchArgs(
		int port,
		Path dbOverride,
		boolean noOpen,
		Path settingsFile,
		boolean ignoreSchemaDrift,
		boolean simulateDrift,
		boolean noSetup,
		boolean devMode,
		boolean help,
		boolean version,
		boolean repairPlaylistCycles,
		Path compareMasterDb,
		List<String> softDeletePlaylists,
		String inspectPlaylist,
		boolean repairPlaylistUuids,
		String setPlaylistParent,
		String setPlaylistAttribute,
		boolean repairDiggoPlaylistIds,
		String findTitle,
		List<CliSetting> addSettings
) {
	public static final int DEFAULT_PORT = 7878;

	public LaunchArgs {
		// Null lists become empty and given lists are copied into immutable ones, so callers never
		// see null and later changes to the caller's list do not leak into the record.
		softDeletePlaylists = softDeletePlaylists == null ? List.of() : List.copyOf(softDeletePlaylists);
		addSettings = addSettings == null ? List.of() : List.copyOf(addSettings);
	}

	/**
	 * Parse raw CLI args into a {@link LaunchArgs}.
	 *
	 * @throws IllegalArgumentException when a flag is unknown or requires a missing value.
	 */
	public static LaunchArgs parse(String[] args) {
		Objects.requireNonNull(args, "args");

		// Each local starts at the value a launch without that flag should get; parsing only
		// overwrites what was passed.
		int port = DEFAULT_PORT;
		Path dbOverride = null;
		boolean noOpen = false;
		Path settingsFile = null;
		boolean ignoreSchemaDrift = false;
		boolean simulateDrift = false;
		boolean noSetup = false;
		boolean devMode = false;
		boolean help = false;
		boolean version = false;
		boolean repairPlaylistCycles = false;
		Path compareMasterDb = null;
		List<String> softDeletePlaylists = List.of();
		String inspectPlaylist = null;
		boolean repairPlaylistUuids = false;
		String setPlaylistParent = null;
		String setPlaylistAttribute = null;
		boolean repairDiggoPlaylistIds = false;
		String findTitle = null;
		List<CliSetting> addSettings = new ArrayList<>();

		// The index is advanced inside value-taking cases (args[++i]), so a flag's value is
		// consumed and never re-read as a flag. Repeating a single-value flag keeps the last
		// value.
		for (int i = 0; i < args.length; i++) {
			final String arg = args[i];
			switch (arg) {
				case "--help", "-h" -> help = true;
				case "--version", "-V" -> version = true;
				case "--no-open" -> noOpen = true;
				case "--ignore-schema-drift" -> ignoreSchemaDrift = true;
				case "--simulate-drift" -> simulateDrift = true;
				case "--no-setup" -> noSetup = true;
				case "--dev-mode" -> devMode = true;
				case "--repair-playlist-cycles" -> repairPlaylistCycles = true;
				case "--repair-playlist-uuids" -> repairPlaylistUuids = true;
				case "--repair-diggo-playlist-ids" -> repairDiggoPlaylistIds = true;
				case "--find-title" -> {
					// A value-taking flag as the last argument fails here rather than reading past
					// the array end.
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--find-title requires a substring");
					}
					findTitle = args[++i];
				}
				case "--port" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--port requires a value");
					}
					port = parsePort(args[++i]);
				}
				case "--db" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--db requires a path");
					}
					dbOverride = Path.of(args[++i]);
				}
				case "--compare-master-db" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--compare-master-db requires a path");
					}
					compareMasterDb = Path.of(args[++i]);
				}
				case "--soft-delete-playlists" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--soft-delete-playlists requires comma-separated IDs");
					}
					// A second --soft-delete-playlists replaces the earlier list instead of
					// appending to it.
					softDeletePlaylists = parseIdList(args[++i]);
				}
				case "--inspect-playlist" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--inspect-playlist requires an ID");
					}
					inspectPlaylist = args[++i];
				}
				case "--set-playlist-parent" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--set-playlist-parent requires ID=null|root|<parentId>");
					}
					setPlaylistParent = args[++i];
				}
				case "--set-playlist-attribute" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--set-playlist-attribute requires ID=<int>");
					}
					setPlaylistAttribute = args[++i];
				}
				case "--add-setting" -> {
					if (i + 1 >= args.length) {
						throw new IllegalArgumentException("--add-setting requires key=value");
					}
					// Unlike the other value flags, --add-setting accumulates, so each occurrence
					// adds one entry in command-line order.
					addSettings.add(CliSetting.parse(args[++i]));
				}
				default -> {
					// Settings and add-setting also accept the joined "--flag=value" form; only
					// these two are matched by prefix, and --settings has no space-separated form.
					if (arg.startsWith("--settings=")) {
						settingsFile = Path.of(arg.substring("--settings=".length()));
					} else if (arg.startsWith("--add-setting=")) {
						addSettings.add(CliSetting.parse(arg.substring("--add-setting=".length())));
					} else if (arg.startsWith("-")) {
						throw new IllegalArgumentException("Unknown option: " + arg);
					} else {
						throw new IllegalArgumentException(
								"Unexpected argument: " + arg + " (diggo has no subcommands; try --help)");
					}
				}
			}
		}

		return new LaunchArgs(port, dbOverride, noOpen, settingsFile,
				ignoreSchemaDrift, simulateDrift, noSetup, devMode, help, version,
				repairPlaylistCycles, compareMasterDb, softDeletePlaylists, inspectPlaylist,
				repairPlaylistUuids, setPlaylistParent, setPlaylistAttribute,
				repairDiggoPlaylistIds, findTitle, addSettings);
	}

	/**
	 * Splits on commas, trims each part and drops empty parts, so " a, ,b," yields [a, b]. An
	 * input made only of commas or blanks is rejected.
	 */
	private static List<String> parseIdList(String raw) {
		final List<String> ids = new ArrayList<>();
		for (final String part : raw.split(",")) {
			final String id = part.trim();
			if (!id.isEmpty()) {
				ids.add(id);
			}
		}
		if (ids.isEmpty()) {
			throw new IllegalArgumentException("--soft-delete-playlists requires at least one ID");
		}
		return List.copyOf(ids);
	}

	/**
	 * Accepts 0 through 65535 inclusive. Text that is not a number and out-of-range values both
	 * give the same error message.
	 */
	private static int parsePort(String raw) {
		final int value;
		try {
			value = Integer.parseInt(raw);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid --port value: " + raw);
		}
		if (value < 0 || value > 65535) {
			throw new IllegalArgumentException("Invalid --port value: " + raw);
		}
		return value;
	}
}
