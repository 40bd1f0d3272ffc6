/*
 * Declares the schema-drift checks for a library: whether an import needs acknowledgement, a drift
 * report, and the recorded decision.
 */
package fr.zalritia.diggo.lib.library.schema;

import java.nio.file.Path;

public interface LibrarySchemaGuard {

    boolean needsAcknowledgement(Path importDir, boolean modifyingOperation);

    SchemaDriftReport describe(Path libraryDir);

    SchemaDriftDecision decision();

    void acknowledgeIgnore();

    void acknowledgeReadOnly();

    void resetAcknowledgement();

    String testedVersion();
}
