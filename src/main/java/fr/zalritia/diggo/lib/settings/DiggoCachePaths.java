package fr.zalritia.diggo.lib.settings;

import fr.zalritia.diggo.lib.path.DiggoPaths;

import java.nio.file.Path;

/**
 * Resolved paths for the single, shared Diggo cache directory.
 *
 * <p>All paths are resolved from a single root:
 * <ul>
 *   <li>{@code rootDir/enrich/} — enrich cache</li>
 *   <li>{@code rootDir/alternatives/} — alternatives cache</li>
 *   <li>{@code rootDir/exchange-rates.json} — exchange rate cache</li>
 * </ul>
 */
public final class DiggoCachePaths {

    private final Path root;

    private DiggoCachePaths(Path root) {
        this.root = root;
    }

    /**
     * The root is stored as given; no directory is created here.
     */
    public static DiggoCachePaths of(Path root) {
        return new DiggoCachePaths(root);
    }

    /**
     * Uses the cache directory reported by DiggoPaths.
     */
    public static DiggoCachePaths os() {
        return of(DiggoPaths.cacheDir());
    }

    public Path root() {
        return root;
    }

    /**
     * Subpaths are derived on each call, so they always follow the root.
     */
    public Path enrichDir() {
        return root.resolve("enrich");
    }

    public Path alternativesDir() {
        return root.resolve("alternatives");
    }

    /** Exchange rate cache file. */
    public Path exchangeRatesFile() {
        return root.resolve("exchange-rates.json");
    }
}
