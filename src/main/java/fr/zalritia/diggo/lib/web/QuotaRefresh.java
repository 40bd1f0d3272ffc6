package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;

import io.javalin.http.Context;

/**
 * Emits {@link #EVENT} htmx header trigger fields for the free-tier sync quota progress bar.
 *
 * <p>The response header carries JSON fields whose names are exactly {@link #EVENT}; htmx listens for
 * that event on {@code body}.
 */
public final class QuotaRefresh {
    /** htmx trigger event name. */
    public static final String EVENT = "diggoQuotaRefresh";

    /**
     * Header carrying a plain usage snapshot, as opposed to the htmx HX-Trigger event.
     */
    public static final String HEADER = "X-Diggo-Quota";

    private QuotaRefresh() {}

    /**
     * Adds an htmx {@code HX-Trigger} header with fresh free-tier sync usage, unless the license
     * has unlimited sync.
     */
    public static void trigger(Context ctx, LicenseService licenseService) {
        // Unlike addHeader, this does not guard against a null ctx or licenseService.
        LicenseStatus status = licenseService.status();
        if (status.syncUnlimited()) {
            return;
        }
        HxTrigger.add(ctx, payload(status.freeSyncUsed(), status.freeSyncLimit()));
    }

    /**
     * Adds an {@link #HEADER} snapshot of free-tier sync usage, unless the license has unlimited sync.
     */
    public static void addHeader(Context ctx, LicenseService licenseService) {
        if (ctx == null || licenseService == null) {
            return;
        }
        LicenseStatus status = licenseService.status();
        if (status.syncUnlimited()) {
            return;
        }
        ctx.header(HEADER, headerValue(status.freeSyncUsed(), status.freeSyncLimit()));
    }

    /**
     * Builds JSON by concatenation, which works because every field is an int or a tone class
     * name. For example, used 3 and limit 10 give {"used":3,"limit":10,"tone":"..."}.
     */
    static String headerValue(int used, int limit) {
        return "{\"used\":" + used
                + ",\"limit\":" + limit
                + ",\"tone\":\"" + WebLicenseInfo.syncQuotaToneClass(used, limit) + "\""
                + "}";
    }

    /**
     * Same fields as headerValue, nested under the EVENT key so htmx fires that event with these
     * values as its detail.
     */
    static String payload(int used, int limit) {
        String tone = WebLicenseInfo.syncQuotaToneClass(used, limit);
        return "{\""
                + EVENT
                + "\":{\"used\":"
                + used
                + ",\"limit\":"
                + limit
                + ",\"tone\":\""
                + tone
                + "\"}}";
    }
}
