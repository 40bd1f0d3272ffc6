package fr.zalritia.diggo.lib.metadata;

/**
 * Décision de réconciliation d'une métadonnée.
 *
 * @param field         le champ concerné
 * @param resolution    comment appliquer la valeur (source, clear ou custom)
 * @param customValue   valeur brute à persister si {@code resolution=CUSTOM}
 *                      (un id pour les associations, sinon la valeur du champ)
 * @param customDisplay valeur lisible de la décision
 */
public record MetadataDecision(
        MetadataField field,
        Resolution resolution,
        String customValue,
        String customDisplay) {

    /** Comment concrétiser une décision. */
    public enum Resolution { TAKE_FROM_REMOVED, DELETE, CUSTOM }

    /**
     * This constructor suits TAKE_FROM_REMOVED and DELETE, which need no custom value or display
     * text.
     */
    public MetadataDecision(MetadataField field, Resolution resolution) {
        this(field, resolution, null, null);
    }
}
