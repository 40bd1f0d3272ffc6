package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.util.DurationFormat;

import gg.jte.TemplateEngine;
import gg.jte.output.StringOutput;

import io.javalin.http.Context;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared JTE rendering into a String.
 *
 * <p>It takes the {@link TemplateEngine} as a parameter and only touches the Javalin
 * {@link Context} in the {@link #render(TemplateEngine, Context, String, Map)} convenience
 * (which sets the HTML content type). Callers without a context use
 * {@link #renderToString(TemplateEngine, String, Map)}.</p>
 */
public final class JteRenderer {

    private static final Logger log = LoggerFactory.getLogger(JteRenderer.class);

    private JteRenderer() {
    }

    /**
     * Renders {@code template} with {@code params} and writes the result as the
     * {@code text/html} response body on {@code ctx}.
     *
     * @param templates the JTE engine to render with
     * @param ctx the Javalin context to write the HTML response onto
     * @param template template identifier
     * @param params template parameters
     */
    public static void render(final TemplateEngine templates,
                              final Context ctx,
                              final String template,
                              final Map<String, Object> params) {
        ctx.contentType("text/html; charset=utf-8")
                .result(renderToString(templates, template, params));
    }

    /**
     * Renders {@code template} with {@code params} into a String, without a Javalin
     * context.
     *
     * @param templates the JTE engine to render with
     * @param template template identifier
     * @param params template parameters
     * @return the rendered HTML
     */
    static String renderToString(final TemplateEngine templates,
                                 final String template,
                                 final Map<String, Object> params) {
        long t0 = System.nanoTime();
        StringOutput out = new StringOutput();
        templates.render(template, params, out);
        String html = out.toString();
        // Elapsed time is truncated to whole milliseconds, so a 49.9 ms render counts as 49 and is
        // not logged.
        long renderMs = (System.nanoTime() - t0) / 1_000_000L;
        // Only renders of 50 ms or more are logged, at trace level.
        if (renderMs >= 50 && log.isTraceEnabled()) {
            log.trace("JTE render {} -> {} chars in {}",
                    template, html.length(), DurationFormat.formatElapsed(renderMs));
        }
        return html;
    }
}
