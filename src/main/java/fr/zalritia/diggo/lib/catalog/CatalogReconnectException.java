package fr.zalritia.diggo.lib.catalog;

/**
 * Thrown when a source cannot be read until the operator reconnects it.
 */
public final class CatalogReconnectException extends CatalogException {

    /**
     * Being a CatalogException subtype, it passes through CachingCatalogSource unchanged and is
     * never cached.
     */
    public CatalogReconnectException(String message) {
        super(message);
    }

    public CatalogReconnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
