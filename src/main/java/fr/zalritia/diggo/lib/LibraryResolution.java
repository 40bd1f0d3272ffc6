package fr.zalritia.diggo.lib;

import java.nio.file.Path;

/** Outcome of {@link LibraryResolver#resolve}: the library path and how it was obtained. */
public record LibraryResolution(Path path, LibraryResolution.Kind kind) {
    /**
     * The order matches the resolver's priority, from user choice down to fallback.
     */
    public enum Kind {
        /** Path configured by the user. */
        CONFIGURED,
        /** Path found at the OS default location. */
        AUTO_DETECTED,
        /** Fell back to the bundled demo library. */
        DEMO
    }

    /** Convenience for code that just wants to know whether the demo library is in use. */
    public boolean demo() {
        // DEMO is the only kind that counts as the demo library.
        return kind == Kind.DEMO;
    }
}
