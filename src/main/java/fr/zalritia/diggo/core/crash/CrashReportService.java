package fr.zalritia.diggo.core.crash;

import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.path.OsEnvironment;
import fr.zalritia.diggo.lib.path.OsFamily;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the local artifacts attached to a manually submitted crash report: a compressed
 * {@code .gz} copy of the pending {@code diggo-app-crash.log}, the {@code .zip} share bundle (crash
 * log + {@code diggo.log} + the latest macOS system report for {@code diggo-app-*}), the 7-day purge
 * and the pending-crash detection.
 *
 * <p>
 * The diagnostics directory is injected (null = no system-report association) and the clock is
 * injected so the purge behaves deterministically in tests.
 */
public final class CrashReportService {

	/** Name of the pending crash log in the logs directory. */
	public static final String CRASH_LOG_NAME = "diggo-app-crash.log";

	/**
	 * The purge matches names on these prefix/suffix pairs, so renaming one leaves older files
	 * that are never purged.
	 */
	private static final String ARCHIVE_PREFIX = "diggo-app-crash-";
	private static final String ARCHIVE_SUFFIX = ".log.gz";
	private static final String BUNDLE_PREFIX = "diggo-crash-report-";
	private static final String BUNDLE_SUFFIX = ".zip";
	/**
	 * Only files starting with this prefix and ending with .ips are considered for the bundle,
	 * whatever their content.
	 */
	private static final String SYSTEM_REPORT_PREFIX = "diggo-app-";
	private static final String SYSTEM_REPORT_SUFFIX = ".ips";

	/** Archive/bundle retention in the logs directory: 7 days. */
	static final Duration RETENTION = Duration.ofDays(7);

	private static final DateTimeFormatter TIME_SUFFIX = DateTimeFormatter.ofPattern("HHmmss");

	private final Path logsDir;
	private final Path diagnosticReportsDir;
	private final Clock clock;

	public CrashReportService(Path logsDir, Path diagnosticReportsDir, Clock clock) {
		this.logsDir = logsDir;
		this.diagnosticReportsDir = diagnosticReportsDir;
		this.clock = clock;
	}

	/** Factory wiring the platform logs directory and, on macOS, the system diagnostic reports one. */
	public static CrashReportService forCurrentEnvironment() {
		OsEnvironment env = OsEnvironment.system();
		Path diagnostics = env.osFamily() == OsFamily.MAC
				? env.userHome().resolve("Library/Logs/DiagnosticReports")
				: null;
		return new CrashReportService(DiggoPaths.logsDir(), diagnostics, Clock.systemDefaultZone());
	}

	private Path crashLog() {
		return logsDir.resolve(CRASH_LOG_NAME);
	}

	/** True when a non-empty crash log is pending. */
	public boolean hasPendingCrash() {
		Path file = crashLog();
		try {
			// An empty file counts as no pending crash, and an unreadable size is reported as
			// false, not as an error.
			return Files.isRegularFile(file) && Files.size(file) > 0;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compresses the pending crash log into {@code diggo-app-crash-<date>.log.gz}, then deletes
	 * {@code diggo-app-crash.log}.
	 */
	public Path archive() throws IOException {
		Path source = crashLog();
		// The target name is chosen before writing, so a second archive on the same day gets an
		// HHmmss suffix instead of overwriting.
		Path target = uniqueTarget(ARCHIVE_PREFIX, ARCHIVE_SUFFIX);
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(target))) {
			Files.copy(source, out);
		}
		// The source is deleted only after the gzip stream is closed; if copying or closing
		// throws, the pending log stays and hasPendingCrash remains true.
		Files.delete(source);
		return target;
	}

	/**
	 * Builds the share bundle {@code diggo-crash-report-<date>.zip}: {@code diggo-app-crash.log},
	 * {@code diggo.log} and — when present — the most recent macOS system report matching
	 * {@code diggo-app-*.ips}. Entries are only added when existing on disk.
	 */
	public Path buildBundle() throws IOException {
		Path target = uniqueTarget(BUNDLE_PREFIX, BUNDLE_SUFFIX);
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(target))) {
			// Missing files are skipped by addEntry, so the bundle may hold only some entries, or
			// none, and is still created.
			addEntry(zip, crashLog(), CRASH_LOG_NAME);
			addEntry(zip, logsDir.resolve("diggo.log"), "diggo.log");
			Optional<Path> systemReport = latestSystemReport();
			if (systemReport.isPresent()) {
				addEntry(zip, systemReport.get(), systemReport.get().getFileName().toString());
			}
		}
		return target;
	}

	/**
	 * Purges {@code diggo-app-crash-*.log.gz} and {@code diggo-crash-report-*.zip} older than 7 days
	 * (computed from the file modification time). Returns the deleted count. The live
	 * {@code diggo-app-crash.log} is never touched.
	 */
	public int purge() throws IOException {
		if (!Files.isDirectory(logsDir)) {
			return 0;
		}
		// Example: with the clock at day 10 noon, a file modified before day 3 noon is deleted;
		// one modified exactly at the cutoff is kept.
		Instant cutoff = clock.instant().minus(RETENTION);
		int removed = 0;
		try (DirectoryStream<Path> files = Files.newDirectoryStream(logsDir)) {
			for (Path file : files) {
				// The live crash log never matches these patterns, so purge cannot remove an
				// unarchived crash.
				if (isPurgeable(file.getFileName().toString())
						&& Files.getLastModifiedTime(file).toInstant().isBefore(cutoff)) {
					Files.delete(file);
					removed++;
				}
			}
		}
		return removed;
	}

	private static boolean isPurgeable(String name) {
		return (name.startsWith(ARCHIVE_PREFIX) && name.endsWith(ARCHIVE_SUFFIX))
				|| (name.startsWith(BUNDLE_PREFIX) && name.endsWith(BUNDLE_SUFFIX));
	}

	/**
	 * {@code <prefix><date><suffix>} when that name is free, otherwise
	 * {@code <prefix><date>-<HHmmss><suffix>}.
	 */
	private Path uniqueTarget(String prefix, String suffix) {
		ZonedDateTime now = ZonedDateTime.now(clock);
		LocalDate day = now.toLocalDate();
		// LocalDate prints as ISO yyyy-MM-dd, for example diggo-app-crash-2024-05-01.log.gz.
		Path plain = logsDir.resolve(prefix + day + suffix);
		if (!Files.exists(plain)) {
			return plain;
		}
		LocalTime time = now.toLocalTime();
		// The fallback name is not checked for existence, so two calls within the same second
		// return the same path.
		return logsDir.resolve(prefix + day + "-" + TIME_SUFFIX.format(time) + suffix);
	}

	private Optional<Path> latestSystemReport() throws IOException {
		if (diagnosticReportsDir == null || !Files.isDirectory(diagnosticReportsDir)) {
			return Optional.empty();
		}
		try (Stream<Path> files = Files.list(diagnosticReportsDir)) {
			return files
					.filter(p -> {
						String n = p.getFileName().toString();
						return n.startsWith(SYSTEM_REPORT_PREFIX) && n.endsWith(SYSTEM_REPORT_SUFFIX);
					})
					.max(Comparator.comparing(CrashReportService::lastModified));
		}
	}

	private static Instant lastModified(Path file) {
		try {
			return Files.getLastModifiedTime(file).toInstant();
		} catch (IOException e) {
			return Instant.EPOCH;
		}
	}

	private static void addEntry(ZipOutputStream zip, Path file, String name) throws IOException {
		if (!Files.isRegularFile(file)) {
			return;
		}
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file, zip);
		zip.closeEntry();
	}
}
