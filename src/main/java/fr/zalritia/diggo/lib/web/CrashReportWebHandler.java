package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.BuildInfo;
import fr.zalritia.diggo.core.crash.CrashReportMailto;
import fr.zalritia.diggo.core.crash.CrashReportService;
import fr.zalritia.diggo.lib.logging.DiggoLog;

import io.javalin.http.Context;
import io.javalin.http.HttpStatus;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Glue between the {@link CrashReportService crash report service} and the UI:
 * purges old report files, notices an unanswered crash from the previous run,
 * and turns the user's two answers into either a ready-to-send bundle + {@code mailto:} link
 * or a quiet archive.
 *
 * <p>The bundle is built only when the user chooses to send it; nothing is sent automatically.</p>
 */
public final class CrashReportWebHandler {

	private static final Logger log = LoggerFactory.getLogger(CrashReportWebHandler.class);

	private final Supplier<CrashReportService> serviceSupplier;

	public CrashReportWebHandler() {
		// A new service is taken from the supplier on each call, so each request sees the current
		// environment.
		this(CrashReportService::forCurrentEnvironment);
	}

	CrashReportWebHandler(Supplier<CrashReportService> serviceSupplier) {
		this.serviceSupplier = serviceSupplier;
	}

	/** Housekeeping: purges old report files and logs a pending-crash notice. */
	void purgeOldReports() {
		try {
			CrashReportService service = serviceSupplier.get();
			int removed = service.purge();
			if (removed > 0) {
				DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Purged {} old crash report file(s)", removed);
			}
			if (service.hasPendingCrash()) {
				DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Previous run left a crash report; the UI will ask whether to send it");
			}
		} catch (IOException | RuntimeException e) {
			log.warn("Crash report housekeeping failed: {}", e.toString());
		}
	}

	/** Whether the previous run crashed and its report was not answered yet. */
	boolean hasPendingCrash() {
		return serviceSupplier.get().hasPendingCrash();
	}

	/** Answers whether a crash report is pending. */
	public void handlePending(Context ctx) {
		ctx.json(Map.of("pending", serviceSupplier.get().hasPendingCrash()));
	}

	/** "Don't send": archive quietly. */
	public void handleDismiss(Context ctx) {
		CrashReportService service = serviceSupplier.get();
		// Dismissing with nothing pending still answers 204, so a repeated click is harmless.
		if (!service.hasPendingCrash()) {
			ctx.status(HttpStatus.NO_CONTENT);
			return;
		}
		try {
			Path archive = service.archive();
			DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Crash report not sent, archived as {}", archive.getFileName());
			ctx.status(HttpStatus.NO_CONTENT);
		} catch (IOException e) {
			log.warn("Could not archive the crash report: {}", e.toString());
			ctx.status(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/** "Send": build the bundle, archive, return the mailto. */
	public void handleSend(Context ctx) {
		CrashReportService service = serviceSupplier.get();
		if (!service.hasPendingCrash()) {
			// Unlike dismiss, sending with no pending crash is a 404, since there is no bundle to
			// return.
			ctx.status(HttpStatus.NOT_FOUND);
			return;
		}
		try {
			// The bundle is built before archiving, so an IOException while building leaves the
			// crash pending for another try.
			Path bundle = service.buildBundle();
			Path archive = service.archive();
			String subject = Messages.t("crash.mail.subject", BuildInfo.getInstance().getVersion());
			String body = Messages.t("crash.mail.body",
					bundle.getFileName().toString(), bundle.getParent().toString());
			DiggoLog.info(log, DiggoLog.Kind.LIFECYCLE, "Crash report bundle ready: {} (archived as {})",
					bundle.getFileName(), archive.getFileName());
			ctx.json(Map.of("mailto", CrashReportMailto.href(subject, body), "bundle", bundle.toString()));
		} catch (IOException e) {
			log.warn("Could not prepare the crash report: {}", e.toString());
			ctx.status(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
