package fr.zalritia.diggo.lib.alternatives;

/**
 * An {@link AlternativesSource} backed by a shop.
 */
public interface ShopSource extends AlternativesSource {

}
