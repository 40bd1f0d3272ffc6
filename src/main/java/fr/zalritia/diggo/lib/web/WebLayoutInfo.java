package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.readonly.ReadOnlyMonitor;
import fr.zalritia.diggo.lib.internal.ProjectVersion;
import fr.zalritia.diggo.lib.library.LibraryCapabilities;
import fr.zalritia.diggo.lib.library.LibraryCapability;
import fr.zalritia.diggo.lib.library.schema.LibrarySchemaGuard;
import fr.zalritia.diggo.lib.library.schema.SchemaDriftDecision;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;

/**
 * Application-wide values surfaced into the web layout (version, tested
 * Rekordbox schema, demo mode, library capabilities, read-only state).
 *
 * The values are bound through the static {@code bind*} methods and read
 * through static accessors.
 */
public final class WebLayoutInfo {

    /** Whether the demo library is in use. */
    private static volatile boolean DEMO_LIBRARY = false;

    /**
     * {@code true} when the boot fell back to the demo library because the
     * configured path was broken.
     */
    private static volatile boolean FILESYSTEM_BOOT_FALLBACK = false;

    /** Active backend capabilities. Defaults to rekordbox. */
    private static volatile LibraryCapabilities LIBRARY_CAPABILITIES =
            LibraryCapabilities.rekordbox();

    /** Library provider id. Defaults to "rekordbox". */
    private static volatile String LIBRARY_PROVIDER_ID = "rekordbox";

    /** Schema guard of the library; null when none is bound. */
    private static volatile LibrarySchemaGuard SCHEMA_GUARD;

    /** The shared read-only monitor; disabled until {@link #bindReadOnlyMonitor}. */
    private static volatile ReadOnlyMonitor READ_ONLY_MONITOR = ReadOnlyMonitor.disabled();

    /** Whether the chat may be used; returns false until bound. Read live on each call. */
    private static volatile BooleanSupplier CHAT_USABLE = () -> false;

    /**
     * Holds only static state; no instances.
     */
    private WebLayoutInfo() {}

    /** Returns the project version ({@link ProjectVersion}). */
    public static String projectVersion() {
        return ProjectVersion.get();
    }

    /**
     * Returns the Rekordbox version tested by the bound
     * {@link LibrarySchemaGuard}, or {@code "unknown"} when no guard is bound.
     */
    public static String rekordboxVersionTested() {
        // Read once into a local is not done, so the guard is read twice; a concurrent unbind
        // between the check and the call would be seen.
        return SCHEMA_GUARD != null ? SCHEMA_GUARD.testedVersion() : "unknown";
    }

    /** Records whether the demo library is in use. */
    public static void bind(boolean demoLibrary) {
        DEMO_LIBRARY = demoLibrary;
    }

    public static boolean demoLibrary() {
        return DEMO_LIBRARY;
    }

    /**
     * Records whether the boot fell back to the demo library because the
     * configured path was broken (see {@link #FILESYSTEM_BOOT_FALLBACK}).
     */
    public static void bindFilesystemBootFallback(boolean fallback) {
        FILESYSTEM_BOOT_FALLBACK = fallback;
    }

    public static boolean filesystemBootFallback() {
        return FILESYSTEM_BOOT_FALLBACK;
    }

    /** Binds the active backend capabilities. */
    public static void bindCapabilities(LibraryCapabilities capabilities) {
        LIBRARY_CAPABILITIES = capabilities;
    }

    public static LibraryCapabilities libraryCapabilities() {
        return LIBRARY_CAPABILITIES;
    }

    /**
     * Comma-separated names of the active capabilities, in
     * {@link LibraryCapability} declaration order.
     */
    public static String libraryCapabilitiesCsv() {
        // Walking the enum, not the capability set, gives a fixed order; no capabilities yields
        // "".
        List<String> names = new ArrayList<>();
        for (var cap : LibraryCapability.values()) {
            if (LIBRARY_CAPABILITIES.has(cap)) {
                names.add(cap.name());
            }
        }
        return String.join(",", names);
    }

    /** Binds the library provider id; null or blank falls back to "rekordbox". */
    public static void bindProviderId(String providerId) {
        // A blank id like "  " is also replaced, so the provider id is never null or blank.
        LIBRARY_PROVIDER_ID = providerId == null || providerId.isBlank() ? "rekordbox" : providerId;
    }

    public static String libraryProviderId() {
        return LIBRARY_PROVIDER_ID;
    }

    /** Binds the library schema guard; an empty optional clears it. */
    public static void bindSchemaGuard(Optional<LibrarySchemaGuard> schemaGuard) {
        // The optional itself must not be null; only its contents are allowed to be absent.
        SCHEMA_GUARD = schemaGuard.orElse(null);
    }

    /**
     * Schema drift decision of the bound guard. Returns
     * {@link SchemaDriftDecision#UNDECIDED} in demo mode or when no guard is bound.
     */
    public static SchemaDriftDecision schemaDriftDecision() {
        // Demo mode always reports UNDECIDED, even when a guard is bound.
        return DEMO_LIBRARY || SCHEMA_GUARD == null
                ? SchemaDriftDecision.UNDECIDED
                : SCHEMA_GUARD.decision();
    }

    /** Binds the chat usability gate; null binds a gate that always returns false. */
    public static void bindChatUsable(BooleanSupplier usable) {
        // Replacing null keeps chatUsable() from ever calling a null supplier.
        CHAT_USABLE = usable == null ? () -> false : usable;
    }

    public static boolean chatUsable() {
        // The supplier is evaluated on every call, so the answer follows changes after binding.
        return CHAT_USABLE.getAsBoolean();
    }

    /** Binds the shared read-only monitor; null binds a disabled one. */
    public static void bindReadOnlyMonitor(ReadOnlyMonitor monitor) {
        // Replacing null keeps rekordboxReadOnly() from ever dereferencing a null monitor.
        READ_ONLY_MONITOR = monitor == null ? ReadOnlyMonitor.disabled() : monitor;
    }

    /** Whether the library has the PROCESS_LOCK capability. */
    public static boolean readOnlyWatched() {
        return LIBRARY_CAPABILITIES.has(LibraryCapability.PROCESS_LOCK);
    }

    /** Whether the library is watched and the monitor reports it read-only. */
    public static boolean rekordboxReadOnly() {
        // Without the PROCESS_LOCK capability the monitor is never asked, so the library never
        // reports read-only.
        return readOnlyWatched() && READ_ONLY_MONITOR.readOnly();
    }
}
