package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reveals files in the operating system's file manager — best effort, by shelling out to
 * {@code open} / {@code osascript} / {@code explorer} / {@code xdg-open}.
 *
 * <p><strong>Same-folder rule.</strong> Multi-file selections reveal only when every path
 * shares the same parent directory. A mixed selection fails with
 * {@link Outcome#MULTIPLE_FOLDERS} so the UI can offer another action instead of guessing.
 */
public final class FileRevealer {

    private static final Logger log = LoggerFactory.getLogger(FileRevealer.class);

    /** Operating system family used to pick the reveal command. */
    public enum Os {
        /**
         * OTHER covers every non-Mac, non-Windows system and uses xdg-open.
         */
        MAC, WINDOWS, OTHER;

        static Os current() {
            String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
            // "darwin" is also matched so Darwin-named JVMs are recognised as Mac.
            if (name.contains("mac") || name.contains("darwin")) {
                return MAC;
            }
            // Checked after Mac because "darwin" also contains "win".
            if (name.contains("win")) {
                return WINDOWS;
            }
            return OTHER;
        }
    }

    /** Test seam: spawns the reveal process. */
    @FunctionalInterface
    public interface Runner {
        /** Runs {@code argv}, returning the process exit code. */
        int run(List<String> argv) throws Exception;
    }

    /** What happened, surfaced to the UI so it can choose the right feedback. */
    public enum Outcome {
        /** The file manager was asked to reveal the file(s). */
        OK,
        /** No absolute path was supplied. */
        NO_FILES,
        /** The paths span several folders. */
        MULTIPLE_FOLDERS,
        /** The file manager command failed, exited with an error or was interrupted. */
        FAILED
    }

    /**
     * Result of {@link #reveal}.
     *
     * @param outcome the coarse status
     * @param files the number of files to reveal (after de-duplication)
     */
    public record Result(Outcome outcome, int files) {
    }

    /** AppleScript that reveals every argv path in one Finder window. */
    private static final List<String> MAC_SCRIPT = List.of("-e", "on run argv",
            "-e", "set fs to {}",
            "-e", "repeat with p in argv",
            "-e", "set end of fs to ((POSIX file (contents of p)) as alias)",
            "-e", "end repeat",
            "-e", "tell application \"Finder\"",
            "-e", "activate",
            "-e", "reveal fs",
            "-e", "end tell",
            "-e", "end run");

    /**
     * Volatile so test overrides are seen by request threads.
     */
    private static volatile Os osOverride;
    private static volatile Runner runner = FileRevealer::runProcess;

    private FileRevealer() {
    }

    /**
     * Asks the host file manager to reveal {@code files}.
     *
     * @param files absolute file paths (files or directories); every path must share one
     *        parent directory to be revealed, otherwise {@link Outcome#MULTIPLE_FOLDERS} is
     *        returned
     * @return {@link Outcome#OK} when the file manager was asked to reveal the paths,
     *         otherwise one of the failure outcomes
     */
    public static Result reveal(List<Path> files) {
        // The OS is re-detected on each call unless a test pins it.
        Os os = osOverride != null ? osOverride : Os.current();
        return reveal(files, os, runner);
    }

    static Result reveal(List<Path> files, Os os, Runner run) {
        long t0 = System.nanoTime();
        // De-duplicates paths, so the reported count is the number of unique files, e.g. [a, a]
        // gives 1.
        List<Path> clean = normalise(files);
        if (clean.isEmpty()) {
            return new Result(Outcome.NO_FILES, 0);
        }
        // Several paths can only be revealed together when they share one folder.
        Set<Path> parents = new LinkedHashSet<>();
        for (Path f : clean) {
            // Unlike command(), this check returns an outcome instead of throwing, so command()
            // never sees a mixed list.
            parents.add(f.getParent());
        }
        if (parents.size() > 1) {
            return new Result(Outcome.MULTIPLE_FOLDERS, clean.size());
        }

        List<String> argv = command(os, clean);
        log.debug("Revealing {} file(s) with {}", clean.size(), argv.get(0));
        try {
            int code = run.run(argv);
            // `explorer.exe`'s exit code is not checked; any exit counts as best effort there.
            if (code != 0 && os != Os.WINDOWS) {
                log.warn("File manager command {} exited with {}", argv.get(0), code);
                return new Result(Outcome.FAILED, clean.size());
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still observe it.
            Thread.currentThread().interrupt();
            log.warn("File manager command {} interrupted", argv.get(0));
            return new Result(Outcome.FAILED, clean.size());
        } catch (Exception e) {
            log.warn("File manager command {} failed: {}", argv.get(0), e.getMessage());
            return new Result(Outcome.FAILED, clean.size());
        }
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Revealed {} file(s) in the file manager in {}",
                clean.size(), DurationFormat.formatElapsed(
                        (System.nanoTime() - t0) / 1_000_000L));
        return new Result(Outcome.OK, clean.size());
    }

    /**
     * Builds the OS file-manager argv that reveals {@code files} (all sharing one parent
     * directory). One file is selected in its folder; for several files macOS selects them all,
     * while the other systems open the common folder.
     */
    static List<String> command(Os os, List<Path> files) {
        if (files == null || files.isEmpty()) {
            throw new IllegalArgumentException("No file");
        }
        Set<Path> parents = new LinkedHashSet<>();
        for (Path f : files) {
            // Defensive check: command() is also reachable directly, without normalise().
            if (f == null || !f.isAbsolute() || f.getParent() == null) {
                throw new IllegalArgumentException("Absolute file path required");
            }
            parents.add(f.getParent());
        }
        if (parents.size() > 1) {
            throw new IllegalArgumentException("Files span several folders");
        }
        Path folder = parents.iterator().next();
        List<String> argv = new ArrayList<>();
        switch (os) {
            case MAC -> {
                if (files.size() == 1) {
                    argv.addAll(List.of("open", "-R", files.get(0).toString()));
                } else {
                    // `open -R` is given one path only; Finder via AppleScript selects them all.
                    argv.add("osascript");
                    argv.addAll(MAC_SCRIPT);
                    files.forEach(file -> argv.add(file.toString()));
                }
            }
            case WINDOWS -> {
                argv.add("explorer.exe");
                // `/select` takes one path; for several files open the common folder instead.
                argv.add(files.size() == 1 ? "/select," + files.get(0) : folder.toString());
            }
            // xdg-open cannot select a file, so even a single file opens only its folder.
            default -> argv.addAll(List.of("xdg-open", folder.toString()));
        }
        return argv;
    }

    private static List<Path> normalise(List<Path> files) {
        Set<Path> out = new LinkedHashSet<>();
        if (files != null) {
            for (Path f : files) {
                // Relative paths are skipped, never resolved against the working directory.
                if (f == null || !f.isAbsolute()) {
                    continue;
                }
                // Normalising lets "/a/./b" and "/a/b" collapse into one entry.
                Path n = f.toAbsolutePath().normalize();
                // Root paths have no parent and are dropped.
                if (n.getParent() != null) {
                    out.add(n);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** Test seam: pin the reported OS and replace the process spawn. */
    public static void overrideForTests(Os os, Runner fake) {
        osOverride = Objects.requireNonNull(os);
        runner = Objects.requireNonNull(fake);
    }

    /** Test seam: restore the real OS detection and process spawn. */
    public static void resetForTests() {
        osOverride = null;
        runner = FileRevealer::runProcess;
    }

    private static int runProcess(List<String> argv) throws Exception {
        // Output is discarded so the child can never block on a full pipe.
        Process p = new ProcessBuilder(argv)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        try {
            // Waits up to 5 seconds, then kills the process and reports a timeout, which reveal
            // maps to FAILED.
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                throw new IOException("timeout");
            }
        } catch (InterruptedException e) {
            // Kill the straggler, restore the interrupt flag and let the caller map it to FAILED.
            p.destroyForcibly();
            Thread.currentThread().interrupt();
            throw e;
        }
        return p.exitValue();
    }
}
