/*
 * Describes how one table differs between schemas: added whole, removed whole, or changed with
 * lists of added and removed column names. The factories set the kind; for ADDED and REMOVED both
 * column lists stay empty.
 */
package fr.zalritia.diggo.lib.library.schema;

import java.util.List;

public record SchemaTableChange(
        String table,
        Kind kind,
        List<String> addedColumns,
        List<String> removedColumns) {

    public enum Kind {
        ADDED,
        REMOVED,
        CHANGED
    }

    /**
     * Null column lists become empty and other lists are copied, so the record stays immutable.
     */
    public SchemaTableChange {
        addedColumns = addedColumns == null ? List.of() : List.copyOf(addedColumns);
        removedColumns = removedColumns == null ? List.of() : List.copyOf(removedColumns);
    }

    public static SchemaTableChange added(String table) {
        return new SchemaTableChange(table, Kind.ADDED, List.of(), List.of());
    }

    public static SchemaTableChange removed(String table) {
        return new SchemaTableChange(table, Kind.REMOVED, List.of(), List.of());
    }

    public static SchemaTableChange changed(String table, List<String> addedColumns, List<String> removedColumns) {
        return new SchemaTableChange(table, Kind.CHANGED, addedColumns, removedColumns);
    }
}
