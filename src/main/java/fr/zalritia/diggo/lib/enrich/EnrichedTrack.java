/*
 * One enriched track with the names of the fields it updated.
 */
package fr.zalritia.diggo.lib.enrich;

import java.util.List;

public record EnrichedTrack(String trackId, String title, List<String> updatedFields) {}
