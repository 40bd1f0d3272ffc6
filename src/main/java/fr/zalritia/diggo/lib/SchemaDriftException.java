package fr.zalritia.diggo.lib;

/** Thrown when the database schema does not match what the application expects. */
public class SchemaDriftException extends DiggoException {
    /**
     * The message should describe which part of the schema differs.
     */
    public SchemaDriftException(String message) {
        super(message);
    }
}
