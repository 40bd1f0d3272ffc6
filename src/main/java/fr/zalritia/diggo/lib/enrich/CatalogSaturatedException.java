package fr.zalritia.diggo.lib.enrich;

import fr.zalritia.diggo.lib.DiggoException;

/**
 * Signals that a catalog source just told us to slow down (HTTP 429 or a temporary
 * upstream 502/503). This is <em>not</em> a permanent failure: once the cooldown
 * elapses the catalog is expected to be available again.
 */
public class CatalogSaturatedException extends DiggoException {

    private final String sourceId;
    private final int status;

    public CatalogSaturatedException(String sourceId, int status) {
        super("Catalog " + sourceId + " saturated (HTTP " + status + ")");
        this.sourceId = sourceId;
        this.status = status;
    }

    public String sourceId() { return sourceId; }

    public int status() { return status; }

    /** Walks the cause chain and returns the first saturation signal, or {@code null} if none. */
    public static CatalogSaturatedException unwrap(Throwable error) {
        for (Throwable t = error; t != null; t = t.getCause()) {
            if (t instanceof CatalogSaturatedException saturated) {
                return saturated;
            }
        }
        return null;
    }
}
