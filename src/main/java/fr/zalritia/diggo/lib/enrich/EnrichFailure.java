/*
 * Records one track that failed enrichment, with its phase and message.
 */
package fr.zalritia.diggo.lib.enrich;

public record EnrichFailure(String trackId, String title, String phase, String message) {}
