package fr.zalritia.diggo.lib.metadata;

/**
 * Décide, par {@linkplain EntityKind type d'entité}, si une entité devenue
 * orpheline doit être supprimée.
 */
@FunctionalInterface
public interface OrphanPurgePolicy {

    /** Purge toute entité orpheline (comportement par défaut). */
    OrphanPurgePolicy ALL = kind -> true;

    /** Ne purge aucune entité orpheline. */
    OrphanPurgePolicy NONE = kind -> false;

    /** {@code true} si les orphelins de ce type doivent être supprimés. */
    boolean allow(EntityKind kind);
}
