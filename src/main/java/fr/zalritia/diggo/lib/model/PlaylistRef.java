/*
 * Record placing a track at trackNo within a named playlist.
 */
package fr.zalritia.diggo.lib.model;

public record PlaylistRef(String playlistId, String playlistName, int trackNo, int trackCount, String folderPath) {}
