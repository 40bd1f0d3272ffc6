package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.enrich.local.FilenamePattern;
import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Saves the user's settings where {@link DiggoSettingsLoader} reads them back at the next start:
 * everything but the credentials goes to {@link DiggoPaths#settingsYaml()}, the plugin
 * credentials to {@link DiggoPaths#credentialsFile()} (owner-only where the file system allows).
 *
 * <p>Every section is written under the key the loader reads it from. Plain sections are written
 * from their bean properties; the plugins block is written key by key in the shapes
 * {@code DiggoSettingsLoader.applyPlugins} reads, and only for the values the user set
 * explicitly, so plugin defaults keep following the code. Both files are replaced atomically, so
 * a failed save leaves the previous files intact.</p>
 */
public final class DiggoSettingsWriter {

	private static final Logger log = LoggerFactory.getLogger(DiggoSettingsWriter.class);

	/** The settings file these start values belong to; see {@link #processOnly}. */
	private static volatile Path processOnlyFile;
	/**
	 * This holds the settings tree loaded without the start options, and atStart holds the tree
	 * with them; both stay null until processOnly runs.
	 */
	private static volatile Map<String, Object> fromFiles;
	private static volatile Map<String, Object> atStart;

	private DiggoSettingsWriter() {
	}

	/**
	 * Records the values this process's start options set on top of the files
	 * ({@code --add-setting}, {@code --no-setup}, {@code --dev-mode}): a later save writes the
	 * files' value wherever the setting still holds the one the options gave it.
	 *
	 * @param filesOnly the settings as loaded without the start options
	 * @param started   the same settings with the start options applied
	 */
	public static void processOnly(DiggoSettings filesOnly, DiggoSettings started) {
		fromFiles = settingsTree(filesOnly);
		atStart = settingsTree(started);
		// This is written last, so a save that sees this path also sees both trees above.
		processOnlyFile = DiggoPaths.settingsYaml();
	}

	/**
	 * Writes {@code settings} to the user's settings file and credentials file.
	 *
	 * @throws IOException when either file cannot be written
	 */
	public static void save(DiggoSettings settings) throws IOException {
		Path settingsYaml = DiggoPaths.settingsYaml();
		Path credentialsFile = DiggoPaths.credentialsFile();
		Map<String, Object> tree = settingsTree(settings);
		// This is never true before processOnly has run, because processOnlyFile is still null; so
		// both trees are set here. Once DiggoPaths points elsewhere, nothing is filtered.
		if (settingsYaml.equals(processOnlyFile)) {
			keepFileValues(tree, atStart, fromFiles);
		}
		// The settings file is written before the credentials. If the credentials write then
		// fails, the new settings are already saved and the IOException still reaches the caller.
		writeAtomically(settingsYaml, yaml().dump(tree), false);
		// This is null both when there is no credentials object and when every credential is
		// blank.
		String credentials = credentialsText(settings.getCredentials());
		if (credentials == null) {
			// No credential left: the file goes, so a cleared credential is not read back.
			Files.deleteIfExists(credentialsFile);
		} else {
			writeAtomically(credentialsFile, credentials, true);
		}
		log.debug("Settings saved to {}", settingsYaml);
	}

	/**
	 * Puts back the files' value (or leaves the key out) wherever {@code tree} still holds the
	 * value a start option set; maps are compared key by key, anything else as a whole.
	 */
	@SuppressWarnings("unchecked")
	private static void keepFileValues(Map<String, Object> tree, Map<String, Object> started,
	                                   Map<String, Object> files) {
		// The keys of both trees are merged, so a key that only a start option added is visited as
		// well.
		Set<String> keys = new HashSet<>(started.keySet());
		keys.addAll(files.keySet());
		for (String key : keys) {
			Object start = started.get(key);
			Object file = files.get(key);
			Object now = tree.get(key);
			// The start options left this key alone, so the current value is saved as it is.
			if (Objects.equals(start, file)) {
				continue;
			}
			// Recurse only when both sides are sections. A section missing from the files compares
			// as empty, so any start-set entry in it that is still unchanged is dropped.
			if (now instanceof Map && start instanceof Map && (file == null || file instanceof Map)) {
				Map<String, Object> section = (Map<String, Object>) now;
				keepFileValues(section, (Map<String, Object>) start,
					file == null ? Map.of() : (Map<String, Object>) file);
				// A section left empty is removed rather than written as an empty map.
				if (section.isEmpty()) {
					tree.remove(key);
				}
			} else if (Objects.equals(now, start)) {
				if (file == null) {
					tree.remove(key);
				} else {
					tree.put(key, file);
				}
			}
		}
	}

	/**
	 * Block style with a 2-space indent, and non-ASCII characters are written as they are instead
	 * of being escaped.
	 */
	private static Yaml yaml() {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		options.setIndent(2);
		options.setAllowUnicode(true);
		return new Yaml(options);
	}

	/** The settings file content as a tree of maps, lists and scalars. */
	private static Map<String, Object> settingsTree(DiggoSettings s) {
		// The LinkedHashMap makes the file follow the section order below.
		Map<String, Object> root = new LinkedHashMap<>();
		putSection(root, "database", s.getDatabase(), Set.of());
		putSection(root, "library", s.getLibrary(), Set.of());
		putSection(root, "rename", s.getRename(), Set.of());
		putSection(root, "duplicates", s.getDuplicates(), Set.of());
		// The local patterns are read from plugins.local.enrich.patterns, written below.
		putSection(root, "enrich", s.getEnrich(), Set.of("localPatterns"));
		putSection(root, "display", s.getDisplay(), Set.of());
		putSection(root, "similar", s.getSimilar(), Set.of());
		putSection(root, "alternatives", s.getAlternatives(), Set.of());
		putLogging(root, s.getLogging());
		putSection(root, "analytics", s.getAnalytics(), Set.of());
		putSection(root, "backup", s.getBackup(), Set.of());
		putSection(root, "scoring", s.getScoring(), Set.of());
		putSection(root, "purge", s.getPurge(), Set.of());
		putSection(root, "notifications", s.getNotifications(), Set.of());
		putSection(root, "diggoscore", s.getDiggoscore(), Set.of());
		putSection(root, "exchange", s.getExchange(), Set.of());
		putSection(root, "export", s.getExport(), Set.of());
		putSection(root, "download", s.getDownload(), Set.of());
		putSection(root, "license", s.getLicense(), Set.of());
		putSection(root, "setup", s.getSetup(), Set.of());
		putSection(root, "firstSteps", s.getFirstSteps(), Set.of());
		putSection(root, "onboarding", s.getOnboarding(), Set.of());
		putSection(root, "confirmations", s.getConfirmations(), Set.of());
		putSection(root, "features", s.getFeatures(), Set.of());
		putSection(root, "chat", s.getChat(), Set.of());
		Map<String, Object> plugins = pluginsTree(s);
		if (!plugins.isEmpty()) {
			root.put("plugins", plugins);
		}
		return root;
	}

	/**
	 * The {@code logging} section. The settings binder reads a dot in a YAML key as nesting, so a
	 * full logger name ({@code org.eclipse.jetty}) would not bind back and would cost the whole
	 * section at the next start: such entries are left out (with a warning); the short aliases
	 * ({@code enrich}, {@code web} …) and {@code ROOT} are kept.
	 */
	private static void putLogging(Map<String, Object> root, LoggingSettings logging) {
		if (logging == null) {
			return;
		}
		// The loggers map is skipped here and rebuilt below, filtered.
		Map<String, Object> section = beanTree(logging, Set.of("loggers"));
		Map<String, Object> loggers = new LinkedHashMap<>();
		logging.getLoggers().forEach((name, level) -> {
			// Entries with a null name or level are dropped without a warning.
			if (name == null || level == null) {
				return;
			}
			if (name.contains(".")) {
				log.warn("Logger level {}={} is not saved: settings.yaml only keeps logger aliases"
					+ " (use --add-setting logging.loggers.{}={} for this run)", name, level, name, level);
			} else {
				loggers.put(name, level);
			}
		});
		if (!loggers.isEmpty()) {
			section.put("loggers", loggers);
		}
		// The section is written only if something is left in it.
		if (!section.isEmpty()) {
			root.put("logging", section);
		}
	}

	private static void putSection(Map<String, Object> root, String key, Object bean, Set<String> skip) {
		if (bean == null) {
			return;
		}
		Map<String, Object> section = beanTree(bean, skip);
		// Sections with nothing to store (such as similar) are left out of the file.
		if (!section.isEmpty()) {
			root.put(key, section);
		}
	}

	/** The readable and writable properties of a bean, converted; null values are left out. */
	private static Map<String, Object> beanTree(Object bean, Set<String> skip) {
		Map<String, Object> out = new LinkedHashMap<>();
		PropertyDescriptor[] properties;
		try {
			// Stopping at Object keeps getClass from being listed as a property.
			properties = Introspector.getBeanInfo(bean.getClass(), Object.class).getPropertyDescriptors();
		} catch (IntrospectionException e) {
			throw new IllegalStateException("Cannot read settings bean " + bean.getClass().getName(), e);
		}
		for (PropertyDescriptor pd : properties) {
			// Only properties the loader can bind back (a getter and a setter) are written.
			if (pd.getReadMethod() == null || pd.getWriteMethod() == null || skip.contains(pd.getName())) {
				continue;
			}
			Object value;
			try {
				value = pd.getReadMethod().invoke(bean);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("Cannot read setting " + pd.getName(), e);
			}
			Object converted = convert(value);
			// Null values, and nested beans with nothing to store, are left out, so the key is
			// missing from the file rather than written as null.
			if (converted != null) {
				out.put(pd.getName(), converted);
			}
		}
		return out;
	}

	private static Object convert(Object value) {
		// Scalars go through unchanged; enums are written by constant name and paths as text.
		if (value == null || value instanceof String || value instanceof Boolean || value instanceof Number) {
			return value;
		}
		if (value instanceof Enum<?> e) {
			return e.name();
		}
		if (value instanceof Path p) {
			return p.toString();
		}
		// Null items are dropped, so the list can come out shorter than the collection.
		if (value instanceof Collection<?> items) {
			List<Object> list = new ArrayList<>();
			for (Object item : items) {
				Object converted = convert(item);
				if (converted != null) {
					list.add(converted);
				}
			}
			return list;
		}
		// Keys are written through toString, and entries with a null key or a null converted value
		// are dropped.
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> out = new LinkedHashMap<>();
			map.forEach((k, v) -> {
				Object converted = convert(v);
				if (k != null && converted != null) {
					out.put(k.toString(), converted);
				}
			});
			return out;
		}
		// Any other type is walked as a nested bean; one with nothing to store gives null, so its
		// key is left out.
		Map<String, Object> nested = beanTree(value, Set.of());
		return nested.isEmpty() ? null : nested;
	}

	/** The {@code plugins} block in the shapes read by {@code DiggoSettingsLoader.applyPlugins}. */
	private static Map<String, Object> pluginsTree(DiggoSettings s) {
		PluginsSettings plugins = s.getPlugins();
		Map<String, Object> root = new LinkedHashMap<>();
		for (String id : PluginsSettings.ids()) {
			// An id with no features gets no entries at all: no features, parallelism, verified
			// flag or wizard flag.
			if (PluginsSettings.features(id).isEmpty()) {
				continue;
			}
			for (ExternalCapability feature : PluginsSettings.features(id)) {
				// Only explicit choices are stored; an unset feature keeps following its default.
				Boolean enabled = plugins.explicit(id, feature);
				if (enabled != null) {
					// child creates each level on first use, giving
					// plugins.<id>.<featureKey>.enabled.
					child(child(root, id), PluginsSettings.featureKey(feature)).put("enabled", enabled);
				}
			}
			Integer download = plugins.downloadParallelism(id);
			if (download != null) {
				child(child(root, id), "download").put("parallelism", download);
			}
			Integer analysis = plugins.analysisParallelism(id);
			if (analysis != null) {
				child(child(root, id), "enrich").put("parallelism", analysis);
			}
			Boolean verified = plugins.verified(id);
			if (verified != null) {
				child(root, id).put("verified", verified);
			}
			// featuresConfirmed is written only when true; false leaves the key out.
			if (plugins.featuresConfirmed(id)) {
				child(child(root, id), "wizard").put("featuresConfirmed", true);
			}
		}
		BandcampSettings bandcamp = s.getBandcamp();
		// The Bandcamp options are always written, both booleans included even at their defaults;
		// purchaseFormat is written only when set.
		Map<String, Object> bandcampOptions = child(child(root, "bandcamp"), "options");
		bandcampOptions.put("splitArtistTitle", bandcamp.isSplitArtistTitle());
		bandcampOptions.put("removeComment", bandcamp.isRemoveComment());
		if (bandcamp.getPurchaseFormat() != null) {
			bandcampOptions.put("purchaseFormat", bandcamp.getPurchaseFormat());
		}
		if (plugins.effnetModelsDir() != null) {
			child(child(root, "effnet"), "options").put("modelsDir", plugins.effnetModelsDir());
		}
		if (plugins.itunesCountry() != null) {
			child(child(root, "itunes"), "options").put("country", plugins.itunesCountry());
		}
		// The local patterns go under plugins.local.enrich.patterns; a null or empty list writes
		// nothing.
		List<FilenamePattern> patterns = s.getEnrich() == null ? null : s.getEnrich().getLocalPatterns();
		if (patterns != null && !patterns.isEmpty()) {
			child(child(root, "local"), "enrich").put("patterns", convert(patterns));
		}
		// LLM plugin options are copied whole, and an empty map adds nothing.
		for (String id : PluginsSettings.llmIds()) {
			Map<String, String> options = plugins.options(id);
			if (!options.isEmpty()) {
				child(child(root, id), "options").putAll(options);
			}
		}
		return root;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> child(Map<String, Object> parent, String key) {
		// Any value already stored under key must be a map, or the cast fails.
		return (Map<String, Object>) parent.computeIfAbsent(key, k -> new LinkedHashMap<String, Object>());
	}

	/**
	 * The credentials file content ({@code plugins.<id>.credentials.<key>=value}, sorted), or
	 * {@code null} when no credential is set.
	 */
	private static String credentialsText(CredentialsSettings credentials) {
		if (credentials == null) {
			return null;
		}
		// The TreeMap sorts the lines by property key, whatever the order of PLUGIN_FIELDS.
		Map<String, String> values = new TreeMap<>();
		for (CredentialsSettings.PluginField field : CredentialsSettings.PLUGIN_FIELDS) {
			String value = field.getter().apply(credentials);
			// Blank values count as unset and are not written.
			if (value != null && !value.isBlank()) {
				values.put(field.propertyKey(), value);
			}
		}
		if (values.isEmpty()) {
			return null;
		}
		// The leading '#' makes this a comment line in the .properties format.
		StringBuilder sb = new StringBuilder("# Diggo plugin credentials. Keep this file private.\n");
		values.forEach((key, value) -> sb.append(key).append('=').append(escape(value)).append('\n'));
		return sb.toString();
	}

	/**
	 * Escapes a value for a {@code .properties} file, which is read as ISO-8859-1: backslashes and
	 * control characters are escaped, a leading space is kept, anything outside printable ASCII
	 * becomes a {@code \\uXXXX} escape.
	 */
	private static String escape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\' -> sb.append("\\\\");
				case '\n' -> sb.append("\\n");
				case '\r' -> sb.append("\\r");
				case '\t' -> sb.append("\\t");
				case '\f' -> sb.append("\\f");
				// Only a leading space is escaped, because reading a .properties file skips
				// whitespace at the start of a value.
				case ' ' -> sb.append(i == 0 ? "\\ " : " ");
				default -> {
					if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
		}
		return sb.toString();
	}

	/** Writes to a sibling temp file, then moves it over the target. */
	private static void writeAtomically(Path target, String content, boolean ownerOnly) throws IOException {
		// toAbsolutePath makes sure that even a bare file name has a parent directory.
		Path parent = target.toAbsolutePath().getParent();
		Files.createDirectories(parent);
		// The temp file sits next to the target so the move stays on one file system. A .tmp file
		// left by an earlier failed save is overwritten.
		Path temp = parent.resolve(target.getFileName() + ".tmp");
		Files.writeString(temp, content, StandardCharsets.UTF_8);
		if (ownerOnly) {
			try {
				// The permissions are set on the temp file before the move, so the target already
				// has them when it appears.
				Files.setPosixFilePermissions(temp, PosixFilePermissions.fromString("rw-------"));
			} catch (UnsupportedOperationException notPosix) {
				// Windows and other non-POSIX file systems keep their default ACLs.
			}
		}
		try {
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			// When the file system cannot move atomically, a plain replacing move is used instead.
			Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
