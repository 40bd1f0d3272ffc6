/*
 * Describes one pending rename of a key, with how many tracks carry it.
 */
package fr.zalritia.diggo.lib.keys;

public record KeyChange(
        String oldKeyId,
        String oldKeyName,
        String newKeyName,
        int trackCount
) {}
