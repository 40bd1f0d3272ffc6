package fr.zalritia.diggo.core.rekordbox;

import fr.zalritia.diggo.lib.logging.DiggoLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts Rekordbox according to the operating system.
 *
 * <ul>
 *   <li><b>macOS</b> — {@code open -a "rekordbox 7"}, then
 *       {@code open -a "rekordbox"}.</li>
 *   <li><b>Windows</b> — scans {@code C:\Program Files\rekordbox} for every
 *       {@code rekordbox *} directory carrying a {@code rekordbox.exe} and starts
 *       the executable of the <strong>newest installed version</strong>, as read
 *       from the directory names.</li>
 *   <li><b>Any other OS</b> — {@link Result#UNSUPPORTED}.</li>
 * </ul>
 *
 * <p>The launch is fire-and-forget: {@link Result#LAUNCHED} only means "I asked" —
 * never "it started".</p>
 *
 * <p>Everything goes through {@link ProcessRunner} and is parameterised by the OS
 * name and the list of executables, so the tests run anywhere with no Rekordbox
 * installation in sight.</p>
 */
public final class OsRekordboxLauncher implements RekordboxLauncher {

    private static final Logger log = LoggerFactory.getLogger(OsRekordboxLauncher.class);

    /** The Windows installation root. */
    static final Path WINDOWS_INSTALL_DIR = Path.of("C:\\Program Files\\rekordbox");

    /** How long {@code open} may run before it is given up on. */
    private static final Duration OPEN_TIMEOUT = Duration.ofSeconds(15);

    private static final Pattern NUMBERS = Pattern.compile("\\d+");

    private final String osName;
    private final ProcessRunner runner;
    private final Supplier<List<Path>> windowsExecutables;

    /**
     * @param osName {@code os.name} of the machine Diggo runs on
     * @param runner executes and starts processes
     * @param windowsExecutables every {@code rekordbox.exe} found on Windows, or
     *        {@code null} when there is none to look up
     */
    public OsRekordboxLauncher(String osName, ProcessRunner runner,
                               Supplier<List<Path>> windowsExecutables) {
        // Lower-cased once with Locale.ROOT so the contains() checks below do not depend on the
        // default locale; a null name matches no OS and yields UNSUPPORTED.
        this.osName = osName == null ? "" : osName.toLowerCase(Locale.ROOT);
        this.runner = runner;
        this.windowsExecutables = windowsExecutables;
    }

    /** A launcher that reads the real operating system and really starts processes. */
    public static OsRekordboxLauncher forCurrentOs() {
        return new OsRekordboxLauncher(System.getProperty("os.name"), new SystemProcessRunner(),
                () -> windowsInstalls(WINDOWS_INSTALL_DIR));
    }

    @Override
    public boolean supported() {
        if (isMac()) {
            return true;
        }
        // On Windows, support depends on an executable actually being found, so this can change
        // between calls as installs appear or go away.
        return isWindows() && newestWindowsExecutable() != null;
    }

    @Override
    public Result launch() {
        long start = System.nanoTime();
        Result result;
        if (isMac()) {
            result = launchMac();
        } else if (isWindows()) {
            result = launchWindows();
        } else {
            result = Result.UNSUPPORTED;
        }
        // Logged for every outcome, FAILED and UNSUPPORTED included.
        DiggoLog.info(log, DiggoLog.Kind.LIBRARY, "Rekordbox launch: {} in {} ms",
                result, (System.nanoTime() - start) / 1_000_000);
        return result;
    }

    private Result launchMac() {
        // Order matters: the versioned app name is tried first, and the plain name is tried only
        // when that first attempt exits non-zero, times out (-1) or throws IOException.
        for (String app : List.of("rekordbox 7", "rekordbox")) {
            try {
                int exit = runner.run(List.of("open", "-a", app), OPEN_TIMEOUT);
                log.debug("open -a '{}' exited with {}", app, exit);
                if (exit == 0) {
                    return Result.LAUNCHED;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops at once rather than trying the next app
                // name.
                Thread.currentThread().interrupt();
                return Result.FAILED;
            } catch (IOException e) {
                log.debug("open -a '{}' failed: {}", app, e.getMessage());
            }
        }
        return Result.FAILED;
    }

    private Result launchWindows() {
        Path exe = newestWindowsExecutable();
        if (exe == null) {
            return Result.UNSUPPORTED;
        }
        try {
            // Started without waiting: any process that starts counts as LAUNCHED, whatever it
            // does next.
            runner.start(List.of(exe.toString()));
            return Result.LAUNCHED;
        } catch (IOException e) {
            log.debug("Cannot start {}: {}", exe, e.getMessage());
            return Result.FAILED;
        }
    }

    /**
     * The {@code rekordbox.exe} belonging to the newest installed version, or
     * {@code null} when nothing is installed. Versions are read off the directory
     * names and compared number by number.
     */
    private Path newestWindowsExecutable() {
        // A null supplier and a supplier returning null or an empty list are all treated as
        // nothing installed.
        List<Path> candidates = windowsExecutables == null ? null : windowsExecutables.get();
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        return candidates.stream()
                .max(Comparator.comparing(p -> p.getParent() == null ? "" : folderName(p),
                        OsRekordboxLauncher::compareVersions))
                .orElse(null);
    }

    /** The name of the directory an executable sits in — the name carries the version. */
    private static String folderName(Path exe) {
        Path parent = exe.getParent();
        Path name = parent == null ? null : parent.getFileName();
        return name == null ? "" : name.toString();
    }

    private boolean isMac() {
        return osName.contains("mac") || osName.contains("darwin");
    }

    private boolean isWindows() {
        // Checked after isMac(), because "darwin" also contains "win".
        return osName.contains("win");
    }

    /**
     * Orders two strings by the numbers they hide: {@code 7.0.10} beats {@code 7.0.9},
     * which a plain string comparison gets wrong. Missing numbers count as zero.
     */
    static int compareVersions(String a, String b) {
        List<Integer> left = numbers(a);
        List<Integer> right = numbers(b);
        // Shorter lists are padded with zeros, so "7.1" and "7.1.0" compare equal.
        for (int i = 0; i < Math.max(left.size(), right.size()); i++) {
            int l = i < left.size() ? left.get(i) : 0;
            int r = i < right.size() ? right.get(i) : 0;
            if (l != r) {
                return Integer.compare(l, r);
            }
        }
        return 0;
    }

    private static List<Integer> numbers(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        Matcher m = NUMBERS.matcher(s);
        while (m.find()) {
            try {
                // Only digit runs are read, so "rekordbox 7.0.9 (x64)" yields 7, 0, 9, 64.
                out.add(Integer.parseInt(m.group()));
            } catch (NumberFormatException tooBig) {
                // A number too large for an int still outranks the smaller ones.
                out.add(Integer.MAX_VALUE);
            }
        }
        return out;
    }

    /**
     * Every {@code rekordbox.exe} directly under a {@code rekordbox *} directory —
     * several versions can sit side by side.
     */
    static List<Path> windowsInstalls(Path dir) {
        List<Path> out = new ArrayList<>();
        if (dir == null || !Files.isDirectory(dir)) {
            return out;
        }
        // The glob keeps only entries whose name starts with "rekordbox " followed by a space; an
        // entry without rekordbox.exe directly inside is skipped.
        try (var stream = Files.newDirectoryStream(dir, "rekordbox *")) {
            for (Path child : stream) {
                Path exe = child.resolve("rekordbox.exe");
                if (Files.isRegularFile(exe)) {
                    out.add(exe);
                }
            }
        } catch (IOException e) {
            // A listing failure returns whatever was collected so far, possibly nothing, instead
            // of throwing.
            log.debug("Cannot list {}: {}", dir, e.getMessage());
        }
        return out;
    }

    /** Runs processes for the launcher, so tests never spawn anything real. */
    public interface ProcessRunner {

        /**
         * Runs a short-lived command and returns its exit code. A process that has not
         * finished by {@code timeout} is stopped and {@code -1} is returned.
         */
        int run(List<String> command, Duration timeout) throws IOException, InterruptedException;

        /** Starts a process without waiting for it (a GUI application). */
        void start(List<String> command) throws IOException;
    }

    /** The real {@link ProcessRunner}: plain {@link ProcessBuilder} under the hood. */
    static final class SystemProcessRunner implements ProcessRunner {

        @Override
        public int run(List<String> command, Duration timeout) throws IOException, InterruptedException {
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // After a timeout, destroy() only asks the process to stop and does not wait for it to
            // exit.
            if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
                process.destroy();
                return -1;
            }
            return process.exitValue();
        }

        @Override
        public void start(List<String> command) throws IOException {
            new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
        }
    }
}
