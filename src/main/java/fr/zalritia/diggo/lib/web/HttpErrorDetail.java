package fr.zalritia.diggo.lib.web;

/**
 * The plain-text body of a 500 answer: the error and its causes, one per line, as
 * {@code SimpleName: message}. No stack trace is sent; the log keeps it.
 */
public final class HttpErrorDetail {

    /** Causes deeper than this are left out (and a cycle in the cause chain ends here too). */
    private static final int MAX_CAUSES = 5;

    private HttpErrorDetail() {
    }

    public static String format(Throwable error) {
        if (error == null) {
            return "Internal server error";
        }
        StringBuilder sb = new StringBuilder("Internal server error\n");
        Throwable t = error;
        for (int depth = 0; t != null && depth <= MAX_CAUSES; depth++) {
            if (depth > 0) {
                sb.append("Caused by: ");
            }
            sb.append(t.getClass().getSimpleName());
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                sb.append(": ").append(t.getMessage());
            }
            sb.append('\n');
            t = t.getCause() == t ? null : t.getCause();
        }
        return sb.toString();
    }
}
