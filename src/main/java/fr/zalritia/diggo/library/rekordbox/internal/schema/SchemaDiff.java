/*
 * Extracts table DDL from a SQL script and compares it, table by table, with DDL read from a live
 * database. diff reports tables only in the live map as added, tables only in the expected map as
 * removed, and tables whose normalized text differs as changed, with column deltas from
 * columnNames. tableName and addColumn share firstIdentifier to read names.
 */
package fr.zalritia.diggo.library.rekordbox.internal.schema;

import fr.zalritia.diggo.lib.library.schema.SchemaTableChange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Parses {@code CREATE TABLE} DDL from reference scripts or live SQLite metadata, and diffs
 * per-table schemas without changing the canonical fingerprint hash.
 */
public final class SchemaDiff {

  private SchemaDiff() {}

  /** Compare expected reference DDL against live table DDL (normalized for comparison). */
  public static List<SchemaTableChange> diff(
      Map<String, String> expected, Map<String, String> live) {
    // The TreeSet merges both key sets and sorts them, so changes come out in table-name order.
    TreeSet<String> names = new TreeSet<>();
    names.addAll(expected.keySet());
    names.addAll(live.keySet());

    List<SchemaTableChange> changes = new ArrayList<>();
    for (String table : names) {
      String expectedSql = expected.get(table);
      String liveSql = live.get(table);
      if (expectedSql == null) {
        changes.add(SchemaTableChange.added(table));
        continue;
      }
      if (liveSql == null) {
        changes.add(SchemaTableChange.removed(table));
        continue;
      }
      // A table that differs only in types or constraints is reported as changed with both lists
      // empty. Names match ignoring case, so expected [ID, Title] and live [id, Title, Rating]
      // give added [Rating] and removed [].
      if (!normalizeForCompare(expectedSql).equals(normalizeForCompare(liveSql))) {
        List<String> expectedCols = columnNames(expectedSql);
        List<String> liveCols = columnNames(liveSql);
        List<String> added =
            liveCols.stream().filter(c -> !containsIgnoreCase(expectedCols, c)).toList();
        List<String> removed =
            expectedCols.stream().filter(c -> !containsIgnoreCase(liveCols, c)).toList();
        changes.add(SchemaTableChange.changed(table, added, removed));
      }
    }
    return List.copyOf(changes);
  }

  /** Column names declared in a {@code CREATE TABLE} statement (excludes table constraints). */
  static List<String> columnNames(String createSql) {
    // Commas split only at depth 0, so "ID INTEGER, Price DECIMAL(10,2), PRIMARY KEY(ID)" gives
    // [ID, Price]. With no parentheses the result is empty.
    int start = createSql.indexOf('(');
    int end = createSql.lastIndexOf(')');
    if (start < 0 || end <= start) {
      return List.of();
    }
    String body = createSql.substring(start + 1, end);
    List<String> cols = new ArrayList<>();
    int depth = 0;
    StringBuilder token = new StringBuilder();
    for (int i = 0; i < body.length(); i++) {
      char c = body.charAt(i);
      if (c == '(') {
        depth++;
        token.append(c);
      } else if (c == ')') {
        depth--;
        token.append(c);
      } else if (c == ',' && depth == 0) {
        addColumn(cols, token.toString());
        token.setLength(0);
      } else {
        token.append(c);
      }
    }
    addColumn(cols, token.toString());
    return List.copyOf(cols);
  }

  /**
   * Parses every {@code CREATE TABLE ... ;} statement in the reference SQL script, keyed by table
   * name. Statements are normalized before diffing.
   */
  static Map<String, String> parseCreateTables(String sqlScript) {
    Map<String, String> ddl = new LinkedHashMap<>();
    StringBuilder statement = new StringBuilder();
    // Lines are joined with spaces until one ends in ';'. Whole-line -- comments and blank lines
    // are skipped, statements other than CREATE TABLE are dropped, and a repeated table keeps its
    // last definition.
    for (String rawLine : sqlScript.split("\n")) {
      String line = rawLine.strip();
      if (line.startsWith("--") || line.isEmpty()) {
        continue;
      }
      statement.append(line).append(' ');
      if (line.endsWith(";")) {
        String sql = statement.toString().strip();
        statement.setLength(0);
        String table = tableName(sql);
        if (table != null) {
          ddl.put(table, SchemaFingerprint.normalizeSql(sql.replaceAll(";\\s*$", "")));
        }
      }
    }
    return Map.copyOf(ddl);
  }

  /**
   * The match is case-insensitive and skips IF NOT EXISTS, so "create table if not exists djmdKey
   * (" gives djmdKey.
   */
  private static String tableName(String createSql) {
    String upper = createSql.toUpperCase(Locale.ROOT);
    int idx = upper.indexOf("CREATE TABLE");
    if (idx < 0) {
      return null;
    }
    String rest = createSql.substring(idx + "CREATE TABLE".length()).strip();
    if (rest.toUpperCase(Locale.ROOT).startsWith("IF NOT EXISTS")) {
      rest = rest.substring("IF NOT EXISTS".length()).strip();
    }
    return firstIdentifier(rest);
  }

  private static void addColumn(List<String> cols, String def) {
    String trimmed = def.strip();
    if (trimmed.isEmpty()) {
      return;
    }
    String upper = trimmed.toUpperCase(Locale.ROOT);
    // Table constraints are not columns. Empty tokens, such as one after a trailing comma, were
    // already dropped above.
    if (upper.startsWith("PRIMARY KEY")
        || upper.startsWith("UNIQUE")
        || upper.startsWith("CONSTRAINT")
        || upper.startsWith("FOREIGN KEY")
        || upper.startsWith("CHECK")) {
      return;
    }
    String name = firstIdentifier(trimmed);
    if (name != null) {
      cols.add(name);
    }
  }

  /**
   * Quoted names return their inner text, e.g. "[My Col] TEXT" gives My Col. An empty or unclosed
   * quote falls through to the bare scan, which stops at once and returns null. Bare names are the
   * leading run of letters, digits and underscores.
   */
  private static String firstIdentifier(String def) {
    String s = def.strip();
    if (s.isEmpty()) {
      return null;
    }
    char first = s.charAt(0);
    if (first == '`' || first == '"' || first == '[') {
      char end = (first == '[') ? ']' : first;
      int close = s.indexOf(end, 1);
      if (close > 1) {
        return s.substring(1, close);
      }
    }
    int i = 0;
    while (i < s.length()) {
      char c = s.charAt(i);
      if (!Character.isLetterOrDigit(c) && c != '_') {
        break;
      }
      i++;
    }
    return i == 0 ? null : s.substring(0, i);
  }

  private static String normalizeForCompare(String sql) {
    // Removing backticks and double quotes makes `Title`, "Title" and Title equal. Square brackets
    // are kept.
    return SchemaFingerprint.normalizeSql(sql).replace("`", "").replace("\"", "");
  }

  private static boolean containsIgnoreCase(List<String> names, String candidate) {
    for (String name : names) {
      if (name.equalsIgnoreCase(candidate)) {
        return true;
      }
    }
    return false;
  }
}
