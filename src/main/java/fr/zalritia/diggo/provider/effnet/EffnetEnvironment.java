package fr.zalritia.diggo.provider.effnet;

import ai.onnxruntime.OrtEnvironment;

import fr.zalritia.diggo.lib.audio.FfmpegDetector;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks whether EffNet can run here: platform, ffmpeg, model files and ONNX Runtime. The
 * collaborators can be injected so each check can be driven on its own.
 */
public final class EffnetEnvironment {
    private static final Logger log = LoggerFactory.getLogger(EffnetEnvironment.class);

    private static final int MAX_REASON_LENGTH = 300;
    private static final int HASH_BUFFER_BYTES = 64 * 1024;
    private static final int MIN_MACOS_MAJOR = 14;

    /**
     * SHA-256 verdicts are shared by all instances for the life of the process and are never
     * evicted.
     */
    private static final ConcurrentMap<String, Boolean> SHA_CACHE = new ConcurrentHashMap<>();
    /** The ONNX Runtime temp directories are swept once per process, not once per environment. */
    private static final AtomicBoolean ORT_TEMP_SWEPT = new AtomicBoolean();

    private final Path modelsDir;
    private final List<EffnetModelManifest.Entry> manifest;
    private final Supplier<Optional<Path>> ffmpegLocator;
    private final UnaryOperator<String> systemProperties;
    private final Runnable ortLoader;
    private final Object ortLock = new Object();
    /**
     * Guarded by ortLock; set once the loader has run, whether it failed or not.
     */
    private boolean ortChecked;
    private Optional<String> ortFailure = Optional.empty();

    public EffnetEnvironment(Path modelsDir) {
        this(modelsDir,
                EffnetModelManifest.load(),
                FfmpegDetector::probe,
                System::getProperty,
                EffnetEnvironment::loadOrt);
    }

    /** @param modelsDir the directory holding the model files */
    EffnetEnvironment(Path modelsDir,
                      List<EffnetModelManifest.Entry> manifest,
                      Supplier<Optional<Path>> ffmpegLocator,
                      UnaryOperator<String> systemProperties,
                      Runnable ortLoader) {
        this.modelsDir = Objects.requireNonNull(modelsDir, "modelsDir");
        this.manifest = List.copyOf(manifest);
        this.ffmpegLocator = Objects.requireNonNull(ffmpegLocator, "ffmpegLocator");
        this.systemProperties = Objects.requireNonNull(systemProperties, "systemProperties");
        this.ortLoader = Objects.requireNonNull(ortLoader, "ortLoader");
    }

    /** @return the models directory given at construction */
    public Path modelsDir() {
        return modelsDir;
    }

    /**
     * The path under {@link #modelsDir()} of the installed file of the given
     * role, read straight from the manifest.
     *
     * @throws IllegalStateException when the manifest has no entry of that role
     */
    public Path modelFile(EffnetModelManifest.Role role) {
        for (EffnetModelManifest.Entry entry : manifest) {
            if (entry.role() == role) {
                return modelsDir.resolve(entry.name());
            }
        }
        throw new IllegalStateException("No model of role " + role + " in the manifest");
    }

    /** Probes ffmpeg afresh on each call. */
    public Optional<Path> ffmpeg() {
        return ffmpegLocator.get();
    }

    /**
     * Whether every model file of the manifest is present on disk with its
     * expected size; no SHA-256 check is done here. A null directory or a
     * null or empty manifest answers {@code false}.
     */
    static boolean modelsPresentOnDisk(Path modelsDir, List<EffnetModelManifest.Entry> manifest) {
        // An empty manifest answers false instead of vacuously true.
        if (modelsDir == null || manifest == null || manifest.isEmpty()) {
            return false;
        }
        for (EffnetModelManifest.Entry entry : manifest) {
            Path file = modelsDir.resolve(entry.name());
            try {
                if (!Files.isRegularFile(file) || Files.size(file) != entry.size()) {
                    return false;
                }
            } catch (IOException e) {
                // Cannot stat it -> treat the install as absent.
                return false;
            }
        }
        return true;
    }

    /** {@link #modelsPresentOnDisk(Path, List)} on the bundled manifest. */
    public static boolean modelsPresentOnDisk(Path modelsDir) {
        return modelsPresentOnDisk(modelsDir, ManifestHolder.ENTRIES);
    }

    /** The bundled manifest, loaded lazily and only when a check needs it. */
    private static final class ManifestHolder {
        /**
         * The holder idiom loads the manifest on first access, thread-safely, and only once.
         */
        static final List<EffnetModelManifest.Entry> ENTRIES = loadOrEmpty();

        private static List<EffnetModelManifest.Entry> loadOrEmpty() {
            try {
                return EffnetModelManifest.load();
            } catch (IllegalStateException e) {
                // A manifest that cannot be loaded counts as empty.
                return List.of();
            }
        }
    }

    /**
     * Probes everything in cheap-to-expensive order: platform, ffmpeg, model
     * presence and size, SHA-256 integrity, and finally ONNX Runtime, which
     * is touched only once the disk state is known good.
     */
    public Status status() {
        Optional<String> platform = unsupportedReason();
        if (platform.isPresent()) {
            return new Status.UnsupportedPlatform(platform.get());
        }
        // The ffmpeg probe runs again on every status call, so a later install is picked up.
        if (ffmpegLocator.get().isEmpty()) {
            return new Status.NoFfmpeg();
        }
        List<String> missing = new ArrayList<>();
        List<String> corrupt = new ArrayList<>();
        for (EffnetModelManifest.Entry entry : manifest) {
            Path file = modelsDir.resolve(entry.name());
            if (!Files.isRegularFile(file)) {
                missing.add(entry.name());
                continue;
            }
            // An unreadable size comes back as -1, which never equals the expected size, so the
            // file is reported corrupt.
            if (sizeOf(file) != entry.size()) {
                corrupt.add(entry.name());
            }
        }
        // Missing files win over corrupt ones, even when both occur.
        if (!missing.isEmpty()) {
            return new Status.ModelsMissing(missing);
        }
        if (!corrupt.isEmpty()) {
            // A size mismatch settles it without reading a file; only
            // size-compatible files earn the expensive SHA-256 below.
            return new Status.ModelsCorrupt(corrupt);
        }
        List<String> badHash = new ArrayList<>();
        for (EffnetModelManifest.Entry entry : manifest) {
            if (!hashMatches(modelsDir.resolve(entry.name()), entry)) {
                badHash.add(entry.name());
            }
        }
        if (!badHash.isEmpty()) {
            return new Status.ModelsCorrupt(badHash);
        }
        Optional<String> ort = ortFailure();
        if (ort.isPresent()) {
            return new Status.OrtUnavailable(ort.get());
        }
        return new Status.Ready();
    }

    /**
     * Empty when the platform is supported, or the reason it is not: macOS
     * older than 14, Intel macOS, Linux ARM64, or any platform other than
     * Windows x64, Linux x64 and macOS ARM64.
     */
    private Optional<String> unsupportedReason() {
        String rawOs = systemProperties.apply("os.name");
        String rawArch = systemProperties.apply("os.arch");
        // String.valueOf turns a null property into "null", so a missing property falls through to
        // the unsupported-platform message.
        String os = String.valueOf(rawOs).toLowerCase(Locale.ROOT);
        String arch = String.valueOf(rawArch).toLowerCase(Locale.ROOT);
        boolean intel = arch.equals("amd64") || arch.equals("x86_64");
        boolean armv8 = arch.equals("aarch64") || arch.equals("arm64");
        // macOS ARM64 with an unreadable version is accepted.
        if (os.contains("mac")) {
            if (armv8) {
                Integer major = macMajorVersion(systemProperties.apply("os.version"));
                if (major != null && major < MIN_MACOS_MAJOR) {
                    return Optional.of("macOS " + MIN_MACOS_MAJOR + " or later is required");
                }
                return Optional.empty();
            }
            if (intel) {
                return Optional.of("Intel Macs are not supported (ONNX Runtime ships no macOS x64 build)");
            }
        } else if (os.contains("windows")) {
            if (intel) {
                return Optional.empty();
            }
        } else if (os.contains("linux")) {
            if (intel) {
                return Optional.empty();
            }
            if (armv8) {
                return Optional.of("Linux ARM64 is not supported");
            }
        }
        return Optional.of("Unsupported platform: " + rawOs + " " + rawArch);
    }

    /** @return the macOS major version, or {@code null} when it cannot be read */
    private static Integer macMajorVersion(String version) {
        if (version == null || version.isBlank()) {
            return null;
        }
        // For example "14.2.1" gives 14; a non-numeric head such as "x" gives null.
        String head = version.trim().split("\\.")[0];
        try {
            return Integer.parseInt(head);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long sizeOf(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            return -1;
        }
    }

    private static boolean hashMatches(Path file, EffnetModelManifest.Entry entry) {
        // Verdicts are cached per path, size and modification time, so a
        // replaced or touched file is hashed again.
        String key;
        try {
            // A file that cannot be stat'ed counts as a mismatch and is not cached.
            key = file.toAbsolutePath() + "|" + Files.size(file) + "|" + Files.getLastModifiedTime(file).toMillis();
        } catch (IOException e) {
            return false;
        }
        Boolean cached = SHA_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        boolean matched;
        try {
            matched = computeHashMatches(file, entry.sha256());
        } catch (IOException e) {
            log.debug("Cannot read {} to check its SHA-256", file, e);
            return false;
        }
        SHA_CACHE.put(key, matched);
        return matched;
    }

    /** Reads the whole file once through SHA-256 and compares in hex. */
    private static boolean computeHashMatches(Path file, String expectedSha256) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[HASH_BUFFER_BYTES];
                int r;
                while ((r = in.read(buf)) >= 0) {
                    digest.update(buf, 0, r);
                }
            }
            String actual = HexFormat.of().formatHex(digest.digest());
            // The comparison is case-sensitive: HexFormat emits lowercase hex, so the manifest
            // hash must be lowercase too.
            return actual.equals(expectedSha256);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a mandatory JDK algorithm; this cannot happen on a conformant JVM.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * Runs the ONNX Runtime load attempt once, on first use, and returns its
     * outcome on every later call.
     */
    private Optional<String> ortFailure() {
        synchronized (ortLock) {
            if (!ortChecked) {
                // Set before running, so a failing loader is never retried and its failure is kept
                // for every later call.
                ortChecked = true;
                try {
                    ortLoader.run();
                } catch (UnsatisfiedLinkError | ExceptionInInitializerError | NoClassDefFoundError
                         | RuntimeException e) {
                    ortFailure = Optional.of(reasonOf(e));
                    log.debug("ONNX Runtime cannot be loaded", e);
                }
            }
            return ortFailure;
        }
    }

    private static String reasonOf(Throwable e) {
        String name = e.getClass().getSimpleName();
        String message = e.getMessage();
        String reason = message == null ? name : name + ": " + message;
        // Long native error messages are cut to 300 characters.
        return reason.length() > MAX_REASON_LENGTH ? reason.substring(0, MAX_REASON_LENGTH) : reason;
    }

    /** Loads the ORT native library without creating any session. */
    private static void loadOrt() {
        // compareAndSet ensures only one caller sweeps, even across instances and threads.
        if (ORT_TEMP_SWEPT.compareAndSet(false, true)) {
            // Sweep leftover ONNX Runtime temp directories once per process.
            try {
                OrtTempDirSweeper.sweep();
            } catch (RuntimeException e) {
                log.debug("Cannot sweep the ONNX Runtime temp directories", e);
            }
        }
        // Getting the environment is what loads the native library; no session is created here.
        OrtEnvironment.getEnvironment();
    }

    /**
     * The state of an EffNet installation: the first problem found wins and
     * later checks never run. {@link Ready} is the only success.
     */
    public sealed interface Status {

        default boolean isReady() {
            return this instanceof Ready;
        }

        /** Engine operational. */
        record Ready() implements Status {
        }

        /** ffmpeg not found. */
        record NoFfmpeg() implements Status {
        }

        /** The listed files are absent from the models directory. */
        record ModelsMissing(List<String> names) implements Status {
            /**
             * Copies the list defensively, which also rejects null names.
             */
            public ModelsMissing {
                names = List.copyOf(names);
            }
        }

        /** The listed files exist but their size or SHA-256 does not match the manifest. */
        record ModelsCorrupt(List<String> names) implements Status {
            public ModelsCorrupt {
                names = List.copyOf(names);
            }
        }

        /** Models intact, but the ONNX Runtime native library cannot be loaded. */
        record OrtUnavailable(String reason) implements Status {
        }

        /** The platform is not supported. */
        record UnsupportedPlatform(String reason) implements Status {
        }
    }
}
