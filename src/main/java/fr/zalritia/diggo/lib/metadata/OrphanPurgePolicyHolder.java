package fr.zalritia.diggo.lib.metadata;

/**
 * Point d'entrée global de la {@link OrphanPurgePolicy} : tient la politique
 * courante, initialisée à {@link OrphanPurgePolicy#ALL}.
 */
public final class OrphanPurgePolicyHolder {

    /**
     * volatile makes a policy set in one thread visible to readers in other threads without
     * locking.
     */
    private static volatile OrphanPurgePolicy policy = OrphanPurgePolicy.ALL;

    private OrphanPurgePolicyHolder() {
    }

    /** Fixe la politique courante ({@code null} → ALL). */
    public static void set(OrphanPurgePolicy next) {
        // Mapping null to ALL keeps the promise that get never returns null.
        policy = next != null ? next : OrphanPurgePolicy.ALL;
    }

    /** Politique courante ; jamais {@code null}. */
    public static OrphanPurgePolicy get() {
        return policy;
    }

    /** Restaure le défaut ({@link OrphanPurgePolicy#ALL}). */
    public static void reset() {
        policy = OrphanPurgePolicy.ALL;
    }
}
