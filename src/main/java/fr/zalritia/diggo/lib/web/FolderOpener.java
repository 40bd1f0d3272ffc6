package fr.zalritia.diggo.lib.web;

import io.javalin.http.Context;

import java.awt.Desktop;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens the system file manager on the folder that holds a given path. The path is only honored
 * when {@link LocalFilePaths} accepts it; without a desktop nothing is opened.
 */
public final class FolderOpener {

    private static final Logger log = LoggerFactory.getLogger(FolderOpener.class);

    /** The effect of opening a folder — replaceable in tests so no test ever launches a real file manager. */
    @FunctionalInterface
    public interface Opener {
        void open(Path dir) throws Exception;
    }

    /** What became of an open request — the handler maps each case to a response. */
    public enum Result {
        /** Not a local file path according to {@link LocalFilePaths}. */
        INVALID,
        /** Well-formed, but the folder is gone. */
        NOT_FOUND,
        /** The folder was handed to the opener (a failing opener is not an error). */
        OK
    }

    /**
     * Volatile, so a test override is seen by request threads.
     */
    private static volatile Opener opener = FolderOpener::openWithDesktop;

    private FolderOpener() {}

    /**
     * The folder to open for {@code target}: the path itself when it is a directory, else its
     * parent. Null when {@code target} is null or has no parent.
     */
    public static Path directoryOf(Path target) {
        if (target == null) {
            return null;
        }
        // Normalizing first makes ".." segments resolve before the directory test and before the
        // parent is taken.
        Path normalized = target.toAbsolutePath().normalize();
        if (Files.isDirectory(normalized)) {
            return normalized;
        }
        // Also used for a path that does not exist: its parent is returned, and open checks that
        // the parent exists.
        return normalized.getParent();
    }

    /** Validates {@code rawPath}, resolves its folder and opens it with the installed opener. */
    public static Result open(String rawPath) {
        return open(rawPath, opener);
    }

    /** Same as {@link #open(String)} with an explicit opener — the unit-test entry point. */
    public static Result open(String rawPath, Opener opener) {
        Path target = LocalFilePaths.parse(rawPath);
        if (target == null) {
            return Result.INVALID;
        }
        Path dir = directoryOf(target);
        // Checked again because the parent of a missing file may be missing too.
        if (dir == null || !Files.isDirectory(dir)) {
            return Result.NOT_FOUND;
        }
        try {
            opener.open(dir);
        } catch (Exception e) {
            // The reveal is best-effort, never an error page.
            log.warn("Cannot open folder {}: {}", dir, e.getMessage());
        }
        // OK means the folder was handed to the opener, even when the opener failed or no desktop
        // is available.
        return Result.OK;
    }

    /** The Javalin handler: form parameter {@code path}, answers an empty body or a short readable 400. */
    public static void handle(Context ctx) {
        switch (open(ctx.formParam("path"))) {
            case OK -> ctx.result("");
            case INVALID -> ctx.status(400).result(Messages.t("error.invalid_target_path"));
            case NOT_FOUND -> ctx.status(400).result(Messages.t("cleanup.missing_files.folder_not_found"));
        }
    }

    /** Test hook: swap the opener for a recorder so no test launches a file manager. */
    public static void overrideOpenerForTests(Opener override) {
        opener = Objects.requireNonNull(override);
    }

    public static void resetForTests() {
        opener = FolderOpener::openWithDesktop;
    }

    private static void openWithDesktop(Path dir) throws Exception {
        // On a headless machine nothing happens and no exception is thrown.
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            Desktop.getDesktop().open(dir.toFile());
        }
    }
}
