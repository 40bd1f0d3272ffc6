package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderWebContribution;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.lib.settings.UiLocaleResolver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Server-side message catalogue ({@code i18n/messages.properties} / {@code _fr}), with
 * provider overlay bundles from
 * {@link ProviderWebContribution#i18nClasspathPrefix()} merged at startup.
 * The resolved UI language follows settings ({@code display.language}); {@code auto} uses the
 * JVM/OS locale ({@link UiLocaleResolver#osLanguage()}). JS strings are exposed as JSON via
 * {@link #jsJson()}.
 */
public final class Messages {

  /**
   * Copied into mutable maps because provider bundles are merged into them after load; the loaded
   * maps themselves are immutable copies.
   */
  private static final Map<String, String> EN = new LinkedHashMap<>(load("i18n/messages.properties"));
  private static final Map<String, String> FR = new LinkedHashMap<>(load("i18n/messages_fr.properties"));
  private static final ObjectMapper JSON = JsonMapper.builder().build();

  static {
    // Runs after EN and FR are initialised, since static initialisers execute in textual order;
    // moving this block above them would merge into null maps.
    mergeProviderBundles();
  }

  private Messages() {}

  /** Translate a key using the resolved UI language; falls back to English, then to the key itself. */
  public static String t(String key, Object... args) {
    String pattern = lookup(key);
    // With no arguments the pattern is returned raw, so apostrophes and braces are not treated as
    // MessageFormat syntax; with arguments a single quote must be doubled to appear.
    if (args == null || args.length == 0) {
      return pattern;
    }
    // Locale.ROOT keeps number and date formatting independent of the UI language, e.g. 1234
    // formats as "1,234" in both catalogues.
    return new MessageFormat(pattern, Locale.ROOT).format(args);
  }

  /** All keys under {@code prefix}, with the prefix stripped. */
  public static Map<String, String> withPrefix(String prefix) {
    Map<String, String> out = new LinkedHashMap<>();
    // Only English keys are enumerated, so a key present only in the French bundle is never listed
    // here.
    for (String key : EN.keySet()) {
      if (key.startsWith(prefix)) {
        out.put(key.substring(prefix.length()), t(key));
      }
    }
    // The result is immutable; callers cannot add entries.
    return Map.copyOf(out);
  }

  /** {@code <html lang>} value from the resolved UI language (honours {@code auto}). */
  public static String htmlLang() {
    return resolvedLanguage();
  }

  /** Resolved UI language: explicit setting, else {@code auto} -> JVM/OS locale. */
  public static String resolvedLanguage() {
    return UiLocaleResolver.resolve(setting(), UiLocaleResolver.osLanguage());
  }

  /** The configured {@code display.language} setting, or {@code auto} when unset or unreadable. */
  public static String setting() {
    try {
      // Any runtime failure reading settings, including settings not yet loaded, degrades to
      // "auto" rather than breaking rendering.
      String lang = SettingsHolder.get().getDisplay().getLanguage();
      return (lang == null || lang.isBlank()) ? "auto" : lang;
    } catch (RuntimeException e) {
      return "auto";
    }
  }

  /** JSON object of every {@code js.*} key (resolved language), for the frontend i18n bridge. */
  public static String jsJson() {
    Map<String, String> js = new LinkedHashMap<>();
    // Iterates English keys for the same reason as withPrefix: English is the full key set and
    // French is resolved per key.
    for (String key : EN.keySet()) {
      if (key.startsWith("js.")) {
        js.put(key, t(key));
      }
    }
    try {
      return JSON.writeValueAsString(js);
    } catch (JacksonException e) {
      // Wrapped as an unchecked exception so callers in templates need no checked handling.
      throw new UncheckedIOException(new IOException(e));
    }
  }

  /** JSON string literal (with quotes) of a single value, for injecting text into JS. */
  public static String jsString(String value) {
    try {
      // Writing a String value yields a quoted, escaped JSON literal, e.g. a"b becomes "a\"b".
      return JSON.writeValueAsString(value);
    } catch (JacksonException e) {
      throw new UncheckedIOException(new IOException(e));
    }
  }

  /**
   * Test hook: merge overlay bundles for one provider (same files
   * {@link #mergeProviderBundles} loads at startup).
   */
  static void mergeProviderBundleForTests(ClassLoader cl, String prefix) {
    // Mutates the shared static maps, so a merge here stays visible to every later lookup in the
    // same JVM.
    mergeInto(EN, loadOptional(cl, prefix + "_en.properties"));
    mergeInto(FR, loadOptional(cl, prefix + "_fr.properties"));
  }

  /**
   * Merges each provider's {@code prefix_en.properties} / {@code prefix_fr.properties} into the
   * base English / French maps. French falls back to English when a French file omits a key.
   * On duplicate keys the later bundle wins.
   *
   * <p>Bundles are looked up on the providing class's own classloader
   * ({@code provider.getClass().getClassLoader()}).
   * A missing French bundle is normal for a provider that ships only English.
   */
  private static void mergeProviderBundles() {
    for (ExternalProvider provider : ExternalProviders.load()) {
      provider.web().flatMap(ProviderWebContribution::i18nClasspathPrefix).ifPresent(prefix -> {
        // The provider's own classloader is used because its bundle may sit in a jar the loader of
        // Messages cannot see.
        ClassLoader cl = provider.getClass().getClassLoader();
        mergeInto(EN, loadOptional(cl, prefix + "_en.properties"));
        mergeInto(FR, loadOptional(cl, prefix + "_fr.properties"));
      });
    }
  }

  /**
   * Merge {@code extra} into {@code target}. An empty or null {@code extra} (an absent, optional
   * bundle) is a no-op.
   */
  private static void mergeInto(Map<String, String> target, Map<String, String> extra) {
    // Skipping empty input leaves the target untouched when a locale file is absent.
    if (extra == null || extra.isEmpty()) {
      return;
    }
    target.putAll(extra);
  }

  private static String lookup(String key) {
    // Only "fr" selects the French map; any other resolved language reads English.
    if ("fr".equals(resolvedLanguage())) {
      String fr = FR.get(key);
      if (fr != null) {
        return fr;
      }
    }
    String en = EN.get(key);
    // An unknown key comes back as itself, so a missing translation shows the key instead of
    // failing.
    return en != null ? en : key;
  }

  private static Map<String, String> load(String path) {
    try (InputStream in =
        Messages.class.getClassLoader().getResourceAsStream(path)) {
      if (in == null) {
        // The base bundles are mandatory; their absence fails class initialisation.
        throw new IllegalStateException("Missing classpath resource " + path);
      }
      return readProperties(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Like {@link #load}, but returns an empty map when {@code path} is absent from {@code cl}
   * instead of throwing. Used for provider overlay bundles, which are optional per locale: a
   * provider may ship only {@code _en} and let missing French keys fall back
   * to English at lookup time.
   */
  private static Map<String, String> loadOptional(ClassLoader cl, String path) {
    try (InputStream in = cl.getResourceAsStream(path)) {
      if (in == null) {
        return Map.of();
      }
      return readProperties(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static Map<String, String> readProperties(InputStream in) throws IOException {
    Properties p = new Properties();
    p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    Map<String, String> map = new LinkedHashMap<>();
    for (String name : p.stringPropertyNames()) {
      map.put(name, p.getProperty(name));
    }
    return Map.copyOf(map);
  }
}
