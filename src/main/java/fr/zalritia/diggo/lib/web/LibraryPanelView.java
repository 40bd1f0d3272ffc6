package fr.zalritia.diggo.lib.web;

/**
 * One library panel in the provider picker.
 *
 * @param providerId provider id
 * @param label      display name
 * @param active     whether this panel is the active one
 * @param configured whether this panel is configured
 */
public record LibraryPanelView(String providerId, String label, boolean active, boolean configured) {
}
