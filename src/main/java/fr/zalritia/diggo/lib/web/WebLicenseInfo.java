package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.license.Feature;
import fr.zalritia.diggo.core.license.LicenseNotice;
import fr.zalritia.diggo.core.license.LicenseService;
import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.license.LicenseTier;
import fr.zalritia.diggo.core.license.PolarConfig;

import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

/**
 * Resolves how the Web UI surfaces the local licensing status. Until a
 * {@link LicenseService} is bound, every caller sees the bedroom floor so the UI
 * degrades to the free tier.
 *
 * <p>No license key is ever rendered here: only the public tier badge plus, while
 * a non-bedroom key is active, the email the activation used.
 * Checkout and portal links are resolved from {@link PolarConfig}.</p>
 *
 * @see fr.zalritia.diggo.core.license.LicenseService
 * @see fr.zalritia.diggo.core.license.PolarConfig
 */
public final class WebLicenseInfo {

    /**
     * Null until bind runs; every gate and status read checks it, so unbound callers see the free
     * tier rather than failing.
     */
    private static volatile LicenseService SERVICE;

    /**
     * Loaded eagerly at class init so checkout and portal lookups never see null; bindConfig keeps
     * that rule by reloading on null.
     */
    private static volatile PolarConfig CONFIG = PolarConfig.load();

    private WebLicenseInfo() {
    }

    /** Wires the license service once the runtime is bootstrapped. */
    public static void bind(LicenseService service) {
        SERVICE = service;
    }

    /** Binds the Polar checkout/portal config; {@code null} reloads the defaults. */
    public static void bindConfig(PolarConfig config) {
        CONFIG = config == null ? PolarConfig.load() : config;
    }

    /**
     * The current license status, or {@link LicenseStatus#bedroomAnonymous()} when no
     * service is bound yet (the UI then degrades to the free tier).
     *
     * @return the resolved license status
     */
    public static LicenseStatus status() {
        // Reads the field once per branch; a concurrent bind between the null check and the call
        // could switch services mid-expression, which only changes which status is returned.
        return SERVICE != null ? SERVICE.status() : LicenseStatus.bedroomAnonymous();
    }

    /**
     * Whether the current tier may use exchange.
     *
     * @return true when the {@link Feature#EXCHANGE} gate is open
     */
    public static boolean canExchange() {
        // Unbound means closed: exchange stays off until a service is wired, matching the bedroom
        // fallback in status().
        return SERVICE != null && SERVICE.can(Feature.EXCHANGE);
    }

    /**
     * Whether the Deezer download path is exposed.
     *
     * @return true when the {@link Feature#DEEZER_DOWNLOAD} gate is open
     */
    public static boolean canDeezerDownload() {
        return SERVICE != null && SERVICE.can(Feature.DEEZER_DOWNLOAD);
    }

    /**
     * Resolves the checkout link for a tier, or empty when none is configured.
     *
     * @param tier the plan the link unlocks
     * @return the checkout link when configured
     */
    public static Optional<String> checkoutUrl(LicenseTier tier) {
        return CONFIG.checkoutUrl(tier);
    }

    /**
     * Resolves the customer-portal link, or empty when none is configured.
     *
     * @return the portal link when configured
     */
    public static Optional<String> portalUrl() {
        return CONFIG.portalUrl();
    }

    /**
     * CSS modifier class for a tier badge.
     *
     * @param tier the active tier
     * @return the badge class
     */
    public static String badgeClass(LicenseTier tier) {
        // Exhaustive switch over the enum with no default, so adding a tier fails compilation here
        // until a badge class is chosen.
        return switch (tier) {
            case BEDROOM -> "license-badge-bedroom";
            case CLUB -> "license-badge-club";
            case FESTIVAL -> "license-badge-festival";
            case FRIENDS -> "license-badge-friends";
        };
    }

    /**
     * Localised label of a tier's badge.
     *
     * @param tier the active tier
     * @return the badge label
     */
    public static String tierLabel(LicenseTier tier) {
        // Same exhaustive switch as badgeClass; a new tier needs a label key as well as a badge
        // class.
        return switch (tier) {
            case BEDROOM -> Messages.t("license.tier.bedroom");
            case CLUB -> Messages.t("license.tier.club");
            case FESTIVAL -> Messages.t("license.tier.festival");
            case FRIENDS -> Messages.t("license.tier.friends");
        };
    }

    /**
     * Modifier class for the free-slot readout colour: exhausted (zero left),
     * low (≤10% of the allowance left), ok otherwise. An unlimited allowance
     * (limit &le; 0) is always ok.
     *
     * @param used  consumed slots
     * @param limit fixed allowance, or {@code <= 0} when unlimited
     * @return the quota tone class
     */
    public static String syncQuotaToneClass(int used, int limit) {
        if (limit <= 0) {
            return "license-quota-ok";
        }
        // Clamped so over-use (used above limit) still reads as exhausted rather than a negative
        // remainder.
        int remaining = Math.max(0, limit - used);
        if (remaining == 0) {
            return "license-quota-exhausted";
        }
        // Integer form of remaining/limit ≤ 10% that avoids division; limit 50 turns low at 5
        // left, limit 7 only at 0 (already exhausted), since 1*10 > 7.
        if (remaining * 10 <= limit) {
            return "license-quota-low";
        }
        return "license-quota-ok";
    }

    // ── License page helpers (keep Mustache markup logic-free) ───

    /**
     * Whether the free-allowance paragraph applies, i.e. sync is not unlimited.
     */
    public static boolean showsFreeAllowance() {
        return !status().syncUnlimited();
    }

    /** The fixed free allowance for plain-language copy on the License page. */
    public static int freeSyncLimit() {
        return status().freeSyncLimit();
    }

    /**
     * Integer width for the free-allowance progress bar: {@code used/limit}, clamped
     * to 0–100. A non-positive or unlimited ({@code Integer.MAX_VALUE}) {@code limit}
     * yields {@code 0}.
     */
    public static int quotaUsedPercent(int used, int limit) {
        // Integer.MAX_VALUE is treated as the unlimited sentinel, so a huge limit reads as no bar
        // rather than 0% by rounding.
        if (limit <= 0 || limit == Integer.MAX_VALUE) {
            return 0;
        }
        // Computed in double so used*100 cannot overflow int; 3 of 7 gives 42.86, rounded to 43.
        int pct = (int) Math.round(used * 100.0 / limit);
        // Clamps both ends: over-use caps at 100, a negative used count floors at 0.
        return Math.min(100, Math.max(0, pct));
    }

    /** The email the active key was activated with, or empty on the free tier or when absent. */
    public static String keyEmail(LicenseStatus status) {
        // Bedroom never shows an email even if the status carries one; otherwise the stored value
        // is stripped of surrounding whitespace.
        return status.tier() == LicenseTier.BEDROOM || status.email() == null || status.email().isBlank() ? ""
                : status.email().strip();
    }

    /**
     * Home dashboard headline: free-allowance counter or unlimited-tier promise.
     */
    public static String licenseHeroHeadline(LicenseStatus status) {
        return status.syncUnlimited()
                ? Messages.t("license.hero.unlimited")
                : Messages.t("license.hero.free_left", status.freeSyncRemaining(), status.freeSyncLimit());
    }

    /**
     * Home dashboard subtitle: validity window, free-allowance hint, or empty when
     * none applies. Unlimited tiers without an expiry show empty.
     */
    public static String licenseHeroSub(LicenseStatus status) {
        if (status.syncUnlimited()) {
            if (status.expiresAt() == null) {
                return "";
            }
            // The system UTC clock keeps "today" in the same zone formatValidity uses for the
            // expiry date.
            return formatValidity(status.expiresAt(), Clock.systemUTC());
        }
        return Messages.t("license.hero.free_sub", status.freeSyncUsed(), status.freeSyncLimit());
    }

    /**
     * Home dashboard subtitle link target: Tracks filtered to free syncs when part of
     * the free allowance has already been used on a non-unlimited build.
     */
    public static String licenseHeroSubHref(LicenseStatus status) {
        // No link until at least one free slot is used, and never on unlimited builds, so the
        // filter is only offered when it has rows.
        if (status.syncUnlimited() || status.freeSyncUsed() <= 0) {
            return "";
        }
        return "/tracks?synced=free";
    }

    /** Notice banner text, localised. Empty when there is nothing to surface. */
    public static String licenseNoticeText(LicenseStatus status) {
        return switch (status.notice()) {
            case NONE -> "";
            // Offline copy differs by tier: on bedroom the offline notice uses its over-allowance
            // wording.
            case OFFLINE -> status.tier() == LicenseTier.BEDROOM
                    ? Messages.t("license.notice.offline_over")
                    : Messages.t("license.notice.offline");
            case LAPSED -> Messages.t("license.notice.lapsed");
            case FREED -> Messages.t("license.notice.freed");
        };
    }

    /** Notice banner modifier: lapsed style for lapsed or freed keys, offline style otherwise. */
    public static String licenseNoticeClass(LicenseNotice notice) {
        // NONE also maps to the offline class; callers are expected to hide the banner when the
        // text is empty.
        return notice == LicenseNotice.LAPSED || notice == LicenseNotice.FREED ? "license-notice-lapsed" : "license-notice-offline";
    }

    /** "Valid until …" line for the License page, localised. */
    public static String formatValidity(Instant expiresAt, Clock clock) {
        // Both the expiry and today are taken as UTC calendar dates, so daysLeft counts whole date
        // changes, not 24-hour spans.
        LocalDate until = expiresAt.atZone(ZoneOffset.UTC).toLocalDate();
        LocalDate today = LocalDate.now(clock);
        long daysLeft = ChronoUnit.DAYS.between(today, until);
        String date = formatDate(until);
        // Expiring today gives daysLeft 0 and still reads as valid; only a past date reads as
        // expired.
        if (daysLeft < 0) {
            return Messages.t("license.validity.expired", date);
        }
        // Singular only for exactly one day; zero uses the plural word.
        String dayWord = daysLeft == 1 ? Messages.t("license.validity.day") : Messages.t("license.validity.days");
        return Messages.t("license.validity.until", date, daysLeft, dayWord);
    }

    private static String formatDate(LocalDate date) {
        return DisplayFormats.current().date(date);
    }
}
