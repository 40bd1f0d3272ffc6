/*
 * Sets the HX-Trigger response header to a JSON object naming the rename event with the new label.
 * When a license service is given and sync is not unlimited, the object also gets a
 * diggoQuotaRefresh entry taken from the quota payload. Only the label is encoded by Jackson; the
 * rest of the object is joined as plain strings.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;

import io.javalin.http.Context;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * HTMX {@code HX-Trigger} payload after a library track is renamed.
 */
public final class TrackRenamedTrigger {

    public static final String EVENT = "diggoTrackRenamed";

    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private TrackRenamedTrigger() {}

    public static void trigger(Context ctx, String label, LicenseService licenseService) {
        ctx.header("HX-Trigger", payload(label, quotaPayloadOrNull(licenseService)));
    }

    static String payload(String label, String quotaRefreshJsonObjectOrNull) {
        try {
            // Encoding through Jackson quotes and escapes the label, so a null label becomes null
            // and a label holding quotes stays valid JSON.
            String labelJson = JSON.writeValueAsString(label);
            if (quotaRefreshJsonObjectOrNull == null || quotaRefreshJsonObjectOrNull.isBlank()) {
                return "{\"" + EVENT + "\":{\"label\":" + labelJson + "}}";
            }
            String inner = extractQuotaObject(quotaRefreshJsonObjectOrNull);
            return "{\"" + EVENT + "\":{\"label\":" + labelJson + "}"
                    + ",\"diggoQuotaRefresh\":" + inner + "}";
        } catch (JacksonException e) {
            // If encoding fails, the event is still sent, with a null label and no quota entry.
            return "{\"" + EVENT + "\":{\"label\":null}}";
        }
    }

    private static String quotaPayloadOrNull(LicenseService licenseService) {
        if (licenseService == null) {
            return null;
        }
        LicenseStatus status = licenseService.status();
        // Unlimited sync has no quota to show, so no refresh entry is added.
        if (status.syncUnlimited()) {
            return null;
        }
        return QuotaRefresh.payload(status.freeSyncUsed(), status.freeSyncLimit());
    }

    /**
     * Expects the whole quota trigger in the form {"diggoQuotaRefresh":X} and returns X by cutting
     * off the prefix and the final brace. For example, {"diggoQuotaRefresh":{"used":3}} gives
     * {"used":3}. Any other shape yields an empty object.
     */
    private static String extractQuotaObject(String fullTrigger) {
        String prefix = "{\"diggoQuotaRefresh\":";
        if (fullTrigger.startsWith(prefix) && fullTrigger.endsWith("}")) {
            return fullTrigger.substring(prefix.length(), fullTrigger.length() - 1);
        }
        return "{}";
    }
}
