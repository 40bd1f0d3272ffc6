package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@code key=value} override given with the {@code --add-setting} flag. {@code key} is a dotted path
 * into {@link DiggoSettings}; {@code value} is converted to the leaf property's native type
 * (string, number, boolean, or enum). List properties receive one {@code --add-setting} per
 * element: the first {@code --add-setting} for a list key replaces its current value and each later one
 * appends. Map keys after a map property ({@code logging.loggers.enrich=DEBUG}) become the key under which
 * the value is inserted. Keys that are not present in {@link DiggoSettings}, lists of non-string elements,
 * and non-map objects cannot be set from the command line.
 *
 * <p>{@code notifications.muted} takes a comma-separated list.</p>
 *
 * <p>{@code plugins.*} keys are handled outside the reflective path — the {@code PluginsSettings} tree is
 * keyed by free-form plugin IDs — and only fixed shapes are accepted: the verified flag, per-feature
 * toggles, LLM options, download and enrich parallelism, the effnet models directory, the itunes country
 * and the bandcamp options. Anything else is rejected.</p>
 *
 * @param key   dotted path below the root
 * @param value the raw string value as typed
 */
public record CliSetting(String key, String value) {

    /**
     * Parses one {@code key=value} token. The syntax, the key and the value conversion are all checked
     * here, against a throwaway default settings object, so an error fails before anything runs.
     */
    public static CliSetting parse(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(
                    "Invalid --add-setting value: (expected key=value, e.g. rename.rootDir=/path)");
        }
        int eq = raw.indexOf('=');
        // A leading "=" is rejected, because the key would be empty.
        if (eq <= 0) {
            throw new IllegalArgumentException("Invalid --add-setting value: " + raw
                    + " (expected key=value, e.g. rename.rootDir=/path)");
        }
        String key = raw.substring(0, eq).trim();
        // The value is kept as typed, with no trim, so spaces can be part of a string setting.
        String value = raw.substring(eq + 1);
        // The licence tier comes from a licence key alone, so no override path may act as a tier source.
        if ("license.processOnlyFriends".equals(key)
                || "license.processOnlyAdmin".equals(key)) {
            throw new IllegalArgumentException("Unknown setting: " + key
                    + " (the licence tier comes from a Polar licence key)");
        }
        // Rejects empty segments such as "a..b" or "a." before reflection sees them.
        if (key.isEmpty() || key.startsWith(".") || key.endsWith(".") || key.contains("..")) {
            throw new IllegalArgumentException("Invalid --add-setting value: " + raw
                    + " (expected key=value, e.g. rename.rootDir=/path)");
        }
        // plugins.* keys are checked against a throwaway settings object; the reflective path below does
        // not apply to the plugins tree.
        if (key.startsWith("plugins.")) {
            // Parsing runs against a throwaway object, so validation never changes the real
            // settings.
            applyPlugin(new DiggoSettings(), key, value);
            return new CliSetting(key, value);
        }
        // Conversion runs here only to fail early on bad input; the result is discarded.
        resolve(DiggoSettings.class, key).convert(value);
        return new CliSetting(key, value);
    }

    /**
     * Applies every override onto {@code settings} in place, resolving each key against
     * {@link DiggoSettings} and grouping repeated {@link TargetSpec.Kind#LIST}
     * keys so several {@code --add-setting} contribute to the same list in argument order.
     */
    public static void apply(DiggoSettings settings, List<CliSetting> overrides) {
        if (overrides == null || overrides.isEmpty()) {
            return;
        }
        // Shared across the whole batch, so only the first override for each list key resets that
        // list.
        Set<String> replacedLists = new HashSet<>();
        for (CliSetting setting : overrides) {
            if (setting.key().startsWith("plugins.")) {
                applyPlugin(settings, setting.key(), setting.value());
            } else if ("notifications.muted".equals(setting.key())) {
                // Comma-separated list; a blank value clears it.
                settings.getNotifications().setMuted(setting.value().isBlank()
                        ? List.of()
                        : Arrays.asList(setting.value().strip().split("\\s*,\\s*")));
            } else {
                resolve(settings.getClass(), setting.key()).apply(settings, setting.value(), replacedLists);
            }
        }
    }

    private static void applyPlugin(DiggoSettings settings, String key, String value) {
        // The -1 limit keeps trailing empty segments, so "plugins.x." does not match a shorter
        // shape.
        String[] p = key.split("\\.", -1);
        // plugins.<id>.verified: only for a plugin that declares at least one feature.
        if (p.length == 3 && "verified".equals(p[2])
                && PluginsSettings.features(p[1]).size() > 0) {
            settings.setPluginVerified(p[1], parseBoolean(key, value));
            return;
        }
        // plugins.<id>.<feature>.enabled: per-feature toggle. An unknown feature, or one the plugin
        // does not support, is rejected.
        if (p.length == 4 && "enabled".equals(p[3])) {
            ExternalCapability feature = PluginsSettings.featureOf(p[2]);
            if (feature != null && PluginsSettings.supports(p[1], feature)) {
                settings.setPluginEnabled(p[1], feature, parseBoolean(key, value));
                return;
            }
        }
        // plugins.<id>.options.<key>: an LLM provider option with a declared key.
        if (p.length == 4 && "options".equals(p[2]) && PluginsSettings.isLlm(p[1])
                && LlmSettingsKeys.OPTION_KEYS.contains(p[3])) {
            settings.getPlugins().setOption(p[1], p[3], value);
            return;
        }
        // plugins.<id>.download.parallelism: only for a plugin that supports downloads.
        if (p.length == 4 && "download".equals(p[2])
                && "parallelism".equals(p[3])
                && PluginsSettings.supports(p[1], ExternalCapability.DOWNLOAD)) {
            int parallelism;
            try {
                // The value is trimmed before parsing, unlike the reflective integer path, which
                // parses it as typed.
                parallelism = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number for " + key + ": " + value, e);
            }
            settings.setPluginDownloadParallelism(p[1], parallelism);
            return;
        }
        // plugins.<id>.enrich.parallelism: for a plugin that analyzes.
        if (p.length == 4 && "enrich".equals(p[2])
                && "parallelism".equals(p[3])
                && PluginsSettings.analyzes(p[1])) {
            int parallelism;
            try {
                parallelism = Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid number for " + key + ": " + value, e);
            }
            settings.setPluginAnalysisParallelism(p[1], parallelism);
            return;
        }
        // plugins.effnet.options.modelsDir
        if (p.length == 4 && "effnet".equals(p[1]) && "options".equals(p[2])
                && "modelsDir".equals(p[3])) {
            settings.setEffnetModelsDir(value);
            return;
        }
        // plugins.itunes.options.country
        if (p.length == 4 && "itunes".equals(p[1]) && "options".equals(p[2])
                && "country".equals(p[3])) {
            settings.getPlugins().setItunesCountry(value);
            return;
        }
        // plugins.bandcamp.options.<key>: an undeclared key is rejected.
        if (p.length == 4 && "bandcamp".equals(p[1]) && "options".equals(p[2])) {
            switch (p[3]) {
                case "splitArtistTitle" -> settings.getBandcamp().setSplitArtistTitle(parseBoolean(key, value));
                case "removeComment" -> settings.getBandcamp().setRemoveComment(parseBoolean(key, value));
                case "purchaseFormat" -> settings.getBandcamp().setPurchaseFormat(value);
                default -> throw unknown(key);
            }
            return;
        }
        // Any plugin key that matched no accepted shape ends here.
        throw unknown(key);
    }

    /** Shared boolean parse for the plugin toggles and options; anything but true or false is invalid. */
    private static boolean parseBoolean(String key, String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("Invalid value for " + key + ": " + value
                + " (expected true or false)");
    }

    /**
     * Walks the dotted path and resolves its final segment to a property, returning a {@link TargetSpec}
     * ready to apply. A non-final segment must name a bean property (recursed into); the
     * final segment is the typed leaf. Anything that does not land on a writable property is rejected.
     */
    private static TargetSpec resolve(Class<?> rootType, String key) {
        String[] parts = key.split("\\.", -1);
        // A single-segment key names a section, not a leaf, so it is rejected.
        if (parts.length < 2) {
            throw unknown(key);
        }
        Class<?> type = rootType;
        PropertyDescriptor last = null;
        int lastIndex = 0;
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (part.isEmpty()) {
                throw unknown(key);
            }
            PropertyDescriptor pd = descriptor(type, part);
            if (pd == null) {
                throw unknown(key);
            }
            Class<?> propertyType = pd.getPropertyType();
            // The map check comes before the leaf check, so a map can only be reached by naming an
            // entry below it.
            if (Map.class.isAssignableFrom(propertyType)) {
                if (i == parts.length - 1) {
                    throw new IllegalArgumentException("Unknown setting: " + key
                            + " (map keys need a name, e.g. logging.loggers.enrich=DEBUG)");
                }
                // The rest of the path is one map key and may itself contain dots
                // (such as a logger package name); only string-to-string maps are accepted.
                String mapKey = String.join(".", Arrays.copyOfRange(parts, i + 1, parts.length));
                requireStringMap(pd, key);
                return TargetSpec.map(parts, i, pd, mapKey);
            }
            last = pd;
            lastIndex = i;
            if (i == parts.length - 1) {
                break;
            }
            type = propertyType;
        }
        // Only reached if the loop exits early; a full walk always ends on the last segment.
        if (lastIndex != parts.length - 1) {
            throw unknown(key);
        }
        Class<?> leafType = last.getPropertyType();
        if (List.class.isAssignableFrom(leafType)) {
            requireStringList(last, key);
            return TargetSpec.list(parts, last);
        }
        // Nested beans and other complex types cannot be converted from a single string.
        if (!isSimple(leafType)) {
            throw new IllegalArgumentException("Unknown setting: " + key + " (cannot set via --add-setting)");
        }
        return TargetSpec.simple(parts, last);
    }

    /**
     * For a {@link TargetSpec.Kind#LIST} property, verifies the element type is {@link String}, so
     * {@link #copyList} can re-materialise the existing entries as text on append.
     * A list of objects cannot be set from the command line and is rejected.
     */
    private static void requireStringList(PropertyDescriptor pd, String key) {
        Type generic = pd.getReadMethod().getGenericReturnType();
        if (generic instanceof ParameterizedType pt
                && (pt.getActualTypeArguments().length == 1
                && String.class.equals(pt.getActualTypeArguments()[0]))) {
            return;
        }
        throw new IllegalArgumentException("Unknown setting: " + key
                + " (list of objects cannot be set via --add-setting; use settings.yaml)");
    }

    /**
     * For a {@link TargetSpec.Kind#MAP} property, verifies both the key and the value type are
     * {@link String} — {@link #copyMap} re-materialises every existing entry as a string pair. Any other
     * map is rejected, so an override can never put a string pair into one and corrupt it.
     */
    private static void requireStringMap(PropertyDescriptor pd, String key) {
        Type generic = pd.getReadMethod().getGenericReturnType();
        if (generic instanceof ParameterizedType pt
                && (pt.getActualTypeArguments().length == 2
                && String.class.equals(pt.getActualTypeArguments()[0])
                && String.class.equals(pt.getActualTypeArguments()[1]))) {
            return;
        }
        throw new IllegalArgumentException("Unknown setting: " + key + " (cannot set via --add-setting)");
    }

    private static boolean isSimple(Class<?> type) {
        return type == String.class
                || type == int.class || type == Integer.class
                || type == boolean.class || type == Boolean.class
                || type == double.class || type == Double.class
                || type == long.class || type == Long.class
                || type.isEnum();
    }

    /** The read+write property descriptor named {@code name} on {@code type}, or {@code null}. */
    private static PropertyDescriptor descriptor(Class<?> type, String name) {
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(type).getPropertyDescriptors()) {
                // Read-only and write-only properties are skipped, so they report as unknown keys.
                if (pd.getName().equals(name)
                        && pd.getReadMethod() != null && pd.getWriteMethod() != null) {
                    return pd;
                }
            }
            return null;
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException("Unknown setting: " + name, e);
        }
    }

    private static IllegalArgumentException unknown(String key) {
        return new IllegalArgumentException("Unknown setting: " + key);
    }

    /**
     * A resolved target: the nested property {@code path} (the bean path down to the leaf — for a map
     * entry this is the path up to and including the map property, with the rest folded into
     * {@link #mapKey}), the {@link #leaf} property, and how the value is applied ({@link #kind}). Built by
     * {@link #resolve}; applied onto any same-shaped settings object.
     */
    private record TargetSpec(String[] path, PropertyDescriptor leaf, String mapKey, Kind kind) {

        enum Kind {
            /** A scalar property: the value is converted to its native type and replaces the old one. */
            SIMPLE,
            /** A list of strings: the first occurrence replaces it, later ones append. */
            LIST,
            /** A string-to-string map: {@link #mapKey} is inserted, so other entries are kept. */
            MAP
        }

        static TargetSpec simple(String[] path, PropertyDescriptor leaf) {
            return new TargetSpec(path, leaf, null, Kind.SIMPLE);
        }

        static TargetSpec list(String[] path, PropertyDescriptor leaf) {
            return new TargetSpec(path, leaf, null, Kind.LIST);
        }

        /**
         * A map target: the path and {@link #leaf} are the bean path down to and including the map
         * property, {@link #mapKey} the key to insert (which may contain dots).
         */
        static TargetSpec map(String[] path, int mapPropertyIndex, PropertyDescriptor mapPd, String mapKey) {
            // Drops the map-key segments so walk stops at the bean that holds the map.
            String[] beanPath = Arrays.copyOf(path, mapPropertyIndex + 1);
            return new TargetSpec(beanPath, mapPd, mapKey, Kind.MAP);
        }

        /** The value {@code leaf} takes for a single raw string. */
        Object convert(String raw) {
            return switch (kind) {
                case SIMPLE -> convertSimple(leaf.getPropertyType(), raw, leaf.getName());
                // List and map values are raw strings because resolve accepts only String elements
                // and values.
                case LIST, MAP -> raw;
            };
        }

        /**
         * Writes {@code raw} onto {@code root}. {@code replacedLists} tracks which list keys have
         * already been reset within this run; a list key's first occurrence replaces the current value
         * and later occurrences append, while map entries are always merged into the existing map.
         */
        void apply(DiggoSettings root, String raw, Set<String> replacedLists) {
            Object bean = walk(root);
            try {
                switch (kind) {
                    case SIMPLE -> leaf.getWriteMethod().invoke(bean, convert(raw));
                    case LIST -> {
                        // Set.add returns true only for the first occurrence of a key, which
                        // starts a fresh list.
                        List<String> current = replacedLists.add(String.join(".", path))
                                ? new ArrayList<>()
                                : copyList(leaf.getReadMethod().invoke(bean));
                        current.add(raw);
                        // A new list is written back through the setter rather than edited in
                        // place, so setter normalization still runs.
                        leaf.getWriteMethod().invoke(bean, current);
                    }
                    case MAP -> {
                        // Keep the existing entries; the path below the map names one more.
                        Map<String, String> map = copyMap(leaf.getReadMethod().invoke(bean));
                        map.put(mapKey, raw);
                        leaf.getWriteMethod().invoke(bean, map);
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException e) {
                throw new IllegalArgumentException("Failed to apply setting "
                        + String.join(".", path) + ": " + e.getMessage(), e);
            }
        }

        /**
         * Resolves the bean the leaf hangs off: every path segment but the last names a bean
         * property. A null intermediate (e.g. an unset {@code logging} section) is instantiated through
         * its no-arg constructor and set back, so a key can be set on an absent section.
         */
        private Object walk(Object root) {
            Object current = root;
            for (int i = 0; i < path.length - 1; i++) {
                PropertyDescriptor pd = descriptor(current.getClass(), path[i]);
                if (pd == null) {
                    throw unknown(String.join(".", path));
                }
                try {
                    Object next = pd.getReadMethod().invoke(current);
                    if (next == null) {
                        // Needs a public no-arg constructor; without one the failure is reported
                        // as an unknown setting.
                        next = pd.getPropertyType().getDeclaredConstructor().newInstance();
                        pd.getWriteMethod().invoke(current, next);
                    }
                    current = next;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Unknown setting: " + String.join(".", path), e);
                }
            }
            return current;
        }
    }

    /** Converts {@code raw} to the native type of the leaf property. */
    private static Object convertSimple(Class<?> type, String raw, String name) {
        try {
            if (type == String.class) {
                return raw;
            }
            if (type == int.class || type == Integer.class) {
                // Integers are parsed untrimmed, so " 5" is rejected here.
                return Integer.parseInt(raw);
            }
            if (type == long.class || type == Long.class) {
                return Long.parseLong(raw);
            }
            if (type == double.class || type == Double.class) {
                return Double.parseDouble(raw);
            }
            if (type == boolean.class || type == Boolean.class) {
                if ("true".equalsIgnoreCase(raw)) {
                    return true;
                }
                if ("false".equalsIgnoreCase(raw)) {
                    return false;
                }
                throw new IllegalArgumentException("Invalid --add-setting value for " + name + ": " + raw
                        + " (expected true or false)");
            }
            if (type.isEnum()) {
                return parseEnum(type, raw, name);
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid --add-setting value for " + name + ": " + raw, e);
        }
        throw new IllegalArgumentException("Unknown setting: " + name);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object parseEnum(Class<?> type, String raw, String name) {
        try {
            // Enum names are case-sensitive; only the surrounding whitespace is removed.
            return Enum.valueOf((Class<Enum>) type, raw.strip());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid --add-setting value for " + name + ": " + raw
                    + " (expected one of " + Arrays.toString(type.getEnumConstants()) + ")", e);
        }
    }

    /** A mutable copy of the current list value (the getter may return a live list or {@code null}). */
    private static List<String> copyList(Object value) {
        List<String> copy = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object item : list) {
                if (item != null) {
                    // Null entries are dropped when the list is copied.
                    copy.add(item.toString());
                }
            }
        }
        return copy;
    }

    /**
     * A mutable copy of the current string-to-string map value (the getter may return a live map or
     * {@code null}); a {@link LinkedHashMap} keeps the existing order when written back.
     */
    private static Map<String, String> copyMap(Object value) {
        Map<String, String> copy = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                // Entries with a null key or value are dropped when the map is copied.
                if (k != null && v != null) {
                    copy.put(k.toString(), v.toString());
                }
            });
        }
        return copy;
    }
}
