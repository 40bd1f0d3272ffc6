package fr.zalritia.diggo.lib.settings;

/**
 * Diggo settings: {@code similar}. The section is read so a {@code similar:} block in a settings
 * file binds without error; the similar-track criteria themselves are chosen per request and
 * nothing is stored here yet.
 */
public class SimilarSettings {
}
