/*
 * Adapts the Rekordbox schema check to the generic LibrarySchemaGuard contract as a single shared
 * instance. Each method forwards its arguments unchanged to the matching static method of the
 * internal SchemaGuard and returns its result. The class holds no fields besides INSTANCE, so any
 * drift decision or acknowledgement set through acknowledgeIgnore, acknowledgeReadOnly or
 * resetAcknowledgement is kept by SchemaGuard, not here.
 */
package fr.zalritia.diggo.library.rekordbox;

import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftReport;
import fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard;

import java.nio.file.Path;

/**
 * {@link LibrarySchemaGuard} adapter for the Rekordbox database schema.
 * Delegates to the internal {@code fr.zalritia.diggo.library.rekordbox.internal.schema.SchemaGuard}
 * component. Single instance: {@link #INSTANCE}.
 */
final class RekordboxSchemaGuard implements LibrarySchemaGuard {

    /** Sole instance. */
    static final RekordboxSchemaGuard INSTANCE = new RekordboxSchemaGuard();

    /**
     * The private constructor keeps INSTANCE as the only instance created through normal code.
     */
    private RekordboxSchemaGuard() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean needsAcknowledgement(Path location, boolean demoLibrary) {
        // The demoLibrary flag is passed through, so the decision for a demo library rests with
        // SchemaGuard.
        return SchemaGuard.needsAcknowledgement(location, demoLibrary);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaDriftReport describe(Path location) {
        return SchemaGuard.describe(location);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SchemaDriftDecision decision() {
        return SchemaGuard.decision();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void acknowledgeIgnore() {
        SchemaGuard.acknowledgeIgnore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void acknowledgeReadOnly() {
        SchemaGuard.acknowledgeReadOnly();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void resetAcknowledgement() {
        SchemaGuard.resetAcknowledgement();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String testedVersion() {
        return SchemaGuard.testedVersion();
    }
}
