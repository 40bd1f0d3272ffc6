package fr.zalritia.diggo.library.rekordbox.internal.schema;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Canonical SHA-256 fingerprint of a live database schema.
 *
 * <p>The fingerprint covers the {@code CREATE TABLE} statements of every user table (SQLite's own
 * {@code sqlite_*} tables are left out), each normalized with {@link #normalizeSql}, in table-name
 * order. A database created from {@code /schema/rb-db<v>-schema-full.sql} therefore has the
 * fingerprint recorded in the matching manifest, whatever whitespace the statements carried.
 */
public final class SchemaFingerprint {

  private static final Pattern WHITESPACE = Pattern.compile("\\s+");
  private static final Pattern SPACE_AROUND_COMMA = Pattern.compile(" ?, ?");
  private static final Pattern SPACE_AROUND_OPEN = Pattern.compile(" ?\\( ?");
  private static final Pattern SPACE_BEFORE_CLOSE = Pattern.compile(" \\)");
  private static final Pattern TRAILING_SEMICOLON = Pattern.compile(";\\s*$");

  private SchemaFingerprint() {}

  /**
   * Whitespace-insensitive form of one statement: runs of whitespace become one space, a comma
   * is followed by exactly one space, spaces around '(' and before ')' are dropped, and a
   * trailing ';' is removed.
   */
  public static String normalizeSql(String sql) {
    // A null statement normalizes to "".
    if (sql == null) {
      return "";
    }
    // The order matters: the comma and parenthesis rules expect whitespace already collapsed to
    // single spaces, e.g. "CREATE TABLE t (\n  a INT ,b TEXT ) ;" becomes "CREATE TABLE t(a INT, b
    // TEXT)". Text inside quoted literals is rewritten the same way.
    String s = TRAILING_SEMICOLON.matcher(sql.strip()).replaceAll("");
    s = WHITESPACE.matcher(s).replaceAll(" ");
    s = SPACE_AROUND_COMMA.matcher(s).replaceAll(", ");
    s = SPACE_AROUND_OPEN.matcher(s).replaceAll("(");
    s = SPACE_BEFORE_CLOSE.matcher(s).replaceAll(")");
    return s.strip();
  }

  /** Table name → normalized {@code CREATE TABLE} statement, as stored in {@code sqlite_master}. */
  public static Map<String, String> ddlByTable(Connection conn) throws SQLException {
    // Sorted by name with case-sensitive string order, whatever order sqlite_master returns, so
    // the fingerprint does not depend on creation order.
    Map<String, String> ddl = new TreeMap<>();
    try (Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery(
            "SELECT name, sql FROM sqlite_master WHERE type = 'table' AND sql IS NOT NULL")) {
      while (rs.next()) {
        String name = rs.getString("name");
        // Skips SQLite's own tables such as sqlite_sequence, which appear only once AUTOINCREMENT
        // is used.
        if (name.startsWith("sqlite_")) {
          continue;
        }
        ddl.put(name, normalizeSql(rs.getString("sql")));
      }
    }
    return ddl;
  }

  /** Lower-case hex SHA-256 of the normalized table DDL, in table-name order. */
  public static String compute(Connection conn) throws SQLException {
    StringBuilder canonical = new StringBuilder();
    for (Map.Entry<String, String> table : ddlByTable(conn).entrySet()) {
      // Each name and statement ends with a newline, so one table's text cannot run into the next.
      canonical.append(table.getKey()).append('\n').append(table.getValue()).append('\n');
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      return HexFormat.of().formatHex(digest.digest(canonical.toString().getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("SHA-256 not available", e);
    }
  }
}
