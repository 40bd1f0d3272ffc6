package fr.zalritia.diggo.lib.exchange;

/** Résultat du classement d'un titre du bundle par le match. */
public enum BundleTrackStatus {
    /** Match sûr. */
    EXACT,
    /** Match flou — à confirmer. */
    FUZZY,
    /** Titre connu localement, à réparer. */
    REPAIR,
    /** Aucun candidat. */
    NEW,
    /** Titre retiré par l'expéditeur. */
    REMOVAL
}
