package fr.zalritia.diggo.lib.download.importplan;

import java.nio.file.Path;

/**
 * Where one download lands, with the reason it could not follow the naming template, if any.
 *
 * @param targetPath the planned file
 * @param warning    a note for the preview, or null
 */
public record ImportPathDecision(Path targetPath, String warning) {
}
