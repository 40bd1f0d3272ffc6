package fr.zalritia.diggo.lib.externalsource;

import java.util.Set;

/** An external catalog, identified by its {@link ExternalSourceId} and the
 *  capabilities it declares. */
public interface CatalogSource {
    /**
     * The identifier is a closed enum, so a catalog source can only be one of the known external
     * sources.
     */
    ExternalSourceId id();
    Set<ExternalCapability> capabilities();
}
