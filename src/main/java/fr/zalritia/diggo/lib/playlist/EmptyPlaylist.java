package fr.zalritia.diggo.lib.playlist;

/**
 * A playlist leaf that holds no track: its library-qualified {@code id}, its display
 * {@code name} and the id of the folder it sits in ({@code parentId}, the root marker or
 * {@code null} at the top level).
 */
public record EmptyPlaylist(String id, String name, String parentId) {}
