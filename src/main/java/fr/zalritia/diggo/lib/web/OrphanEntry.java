/*
 * Immutable record carrying a relative path, an absolute path and a size, all as strings.
 */
package fr.zalritia.diggo.lib.web;

public record OrphanEntry(String relativePath, String absolutePath, String size) {}
