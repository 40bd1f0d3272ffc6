/*
 * Record holding a genre's id and name, compared by value.
 */
package fr.zalritia.diggo.lib.model;

public record Genre(String id, String name) {}
