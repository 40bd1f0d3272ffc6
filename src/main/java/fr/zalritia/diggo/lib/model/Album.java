/*
 * Record holding an album's id and name, compared by value.
 */
package fr.zalritia.diggo.lib.model;

public record Album(String id, String name) {}
