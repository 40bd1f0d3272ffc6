package fr.zalritia.diggo.lib.web;

/** One playlist entry for the Tracks index strips. */
public record PlaylistStripEntry(String playlistId, String name, int trackCount) {
}
