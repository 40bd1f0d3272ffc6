package fr.zalritia.diggo.core.crash;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds the {@code mailto:} link of a crash report. The recipient is left empty so the user
 * chooses where the report goes; subject and body are percent-encoded as RFC 6068 asks (a space
 * is {@code %20}, not {@code +}, and line breaks become {@code %0D%0A}).
 */
public final class CrashReportMailto {

	private CrashReportMailto() {
	}

	/** The {@code mailto:} href for the given subject and body. */
	public static String href(String subject, String body) {
		// The address part is empty, so only the subject and body are filled in.
		return "mailto:?subject=" + encode(subject) + "&body=" + encode(normalizeLineBreaks(body));
	}

	private static String normalizeLineBreaks(String text) {
		// Folding CRLF to LF first keeps existing CRLF from turning into CR CR LF. A lone CR is
		// left as is.
		return text == null ? "" : text.replace("\r\n", "\n").replace("\n", "\r\n");
	}

	private static String encode(String text) {
		// URLEncoder uses form encoding, where a literal plus is already %2B, so every remaining
		// plus is a space.
		return URLEncoder.encode(text == null ? "" : text, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
