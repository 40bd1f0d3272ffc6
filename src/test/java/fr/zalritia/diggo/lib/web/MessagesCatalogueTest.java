/*
 * Reads the English and French message catalogues from the source tree and checks them against the
 * code. Every literal key passed to Messages.t under src/main/java must be in both catalogues.
 * Each key present in both must use the same set of numbered placeholders.
 */
package fr.zalritia.diggo.lib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;

/** Checks the message catalogues against the keys the code names (run from the project root). */
class MessagesCatalogueTest {

  /**
   * A relative path, resolved against the working directory.
   */
  private static final Path I18N = Path.of("src/main/resources/i18n");
  /** A literal first argument, also when it sits on the next line: {@code Messages.t(\n "key")}. */
  private static final Pattern LITERAL_KEY = Pattern.compile("Messages\\.t\\(\\s*\"([^\"\\\\]+)\"\\s*[,)]");
  /**
   * Captures the digits inside braces such as {0} or {12}; a form like {0,number} is not matched
   * because a closing brace must follow the digits.
   */
  private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)}");

  @Test
  void everyLiteralKeyInTheCodeIsInBothCatalogues() throws IOException {
    Properties en = load("messages.properties");
    Properties fr = load("messages_fr.properties");
    // A TreeSet drops duplicate keys and sorts them, so a failing assertion lists the missing keys
    // in order.
    Set<String> keys = new TreeSet<>();
    try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
      for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
        // Only calls whose first argument is a string literal are found; keys built from variables
        // or by concatenation are not checked.
        Matcher m = LITERAL_KEY.matcher(Files.readString(file, StandardCharsets.UTF_8));
        while (m.find()) {
          keys.add(m.group(1));
        }
      }
    }
    // The expected value is an empty list, so a failure prints exactly which keys are missing.
    assertEquals(List.of(), keys.stream().filter(k -> !en.containsKey(k)).toList(), "missing in English");
    assertEquals(List.of(), keys.stream().filter(k -> !fr.containsKey(k)).toList(), "missing in French");
  }

  @Test
  void bothCataloguesUseTheSamePlaceholdersPerKey() {
    Properties en = load("messages.properties");
    Properties fr = load("messages_fr.properties");
    // Keys found in only one catalogue are skipped here. For example, "{0} of {1}" against "{1}
    // sur {0}" gives the same set {0,1} and passes, while "{0} tracks" against "pistes" fails.
    List<String> mismatched = en.stringPropertyNames().stream()
        .filter(fr::containsKey)
        .filter(k -> !placeholders(en.getProperty(k)).equals(placeholders(fr.getProperty(k))))
        .sorted()
        .toList();
    assertEquals(List.of(), mismatched);
  }

  /**
   * Returns the distinct placeholder numbers as strings, so order and repetition do not count.
   */
  private static Set<String> placeholders(String text) {
    return PLACEHOLDER.matcher(text).results().map(r -> r.group(1)).collect(Collectors.toSet());
  }

  private static Properties load(String name) {
    Properties p = new Properties();
    // Reading through a UTF-8 Reader means accented text is decoded as UTF-8, not as the
    // ISO-8859-1 that Properties.load assumes for an InputStream.
    try (Reader r = Files.newBufferedReader(I18N.resolve(name), StandardCharsets.UTF_8)) {
      p.load(r);
    } catch (IOException e) {
      // A missing or unreadable catalogue becomes an unchecked exception that fails the test.
      throw new UncheckedIOException(e);
    }
    return p;
  }
}
