/*
 * Holds one duplicate set: the stripped, lowercased key values and every track sharing them.
 */
package fr.zalritia.diggo.lib.duplicates;

import fr.zalritia.diggo.lib.model.Track;

import java.util.List;

public record DuplicateGroup(List<String> matchKey, List<Track> tracks) {}
