package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/** Resolves the active Diggo log file path. */
public final class LogFileLocator {

    /**
     * Not instantiable; the only entry point is the static resolve().
     */
    private LogFileLocator() {}

    public static Path resolve() {
        return DiggoPaths.logFile();
    }
}
