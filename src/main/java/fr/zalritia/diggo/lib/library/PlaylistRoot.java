package fr.zalritia.diggo.lib.library;

import fr.zalritia.diggo.lib.model.PlaylistTree;

/**
 * One provider's playlist tree root.
 *
 * @param providerId provider id
 * @param label      display name
 * @param tree       playlist tree of the provider
 */
public record PlaylistRoot(String providerId, String label, PlaylistTree tree) {
}
