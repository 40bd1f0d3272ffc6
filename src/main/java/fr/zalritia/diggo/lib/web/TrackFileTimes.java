package fr.zalritia.diggo.lib.web;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads Created/Modified for the single-track file facts. Creation-time support depends on the JVM
 * and filesystem; missing or unreadable files yield {@link #NONE}.
 */
public record TrackFileTimes(Instant created, Instant modified) {
    public static final TrackFileTimes NONE = new TrackFileTimes(null, null);

    private static final Logger LOG = LoggerFactory.getLogger(TrackFileTimes.class);

    public static TrackFileTimes read(Path path) {
        if (path == null) return NONE;
        try {
            // Directories and non-existent paths return NONE without reading attributes.
            if (!Files.isRegularFile(path)) return NONE;
            BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
            // Where the filesystem keeps no creation time, the value returned for it depends on
            // the platform.
            return new TrackFileTimes(attributes.creationTime().toInstant(), attributes.lastModifiedTime().toInstant());
        } catch (IOException | SecurityException e) {
            // Logged at debug only, since absent dates are an expected case and the view just
            // leaves them blank.
            LOG.debug("File dates unavailable for {}: {}", path, e.toString());
            return NONE;
        }
    }
}
