package fr.zalritia.diggo.core.license;

import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The licence service the app runs with: a key is activated and validated with the licence server
 * ({@link LicenseApi}), the granted tier is kept in the {@link LicenseCache}, and the Bedroom tier's free
 * allowance is counted in the {@link SyncLedger}.
 *
 * <p>Only a successful answer of the server grants a paid tier. A key the server refuses, an unknown key,
 * or a key whose benefit this app does not know ({@link PolarConfig#tierOf}) leaves the user on Bedroom.
 */
public final class DefaultLicenseService implements LicenseService {

    private static final Logger log = LoggerFactory.getLogger(DefaultLicenseService.class);

    /** Titles a Bedroom machine may publish for free. */
    private static final int FREE_SYNC_ALLOWANCE = 50;
    /** How often a cached validation is checked again online. */
    static final Duration VALIDATION_INTERVAL = Duration.ofHours(24);
    /** How long a paid tier survives a licence server that can't be reached. */
    static final Duration OFFLINE_GRACE = Duration.ofDays(14);

    private final Supplier<DiggoSettings> settings;
    private final Consumer<DiggoSettings> saver;
    private final LicenseApi api;
    private final PolarConfig config;
    private final LicenseCache cache;
    private final SyncLedger ledger;
    private final Clock clock;
    private final String instanceName;

    public DefaultLicenseService(Supplier<DiggoSettings> settings, Consumer<DiggoSettings> saver,
                                 LicenseApi api, PolarConfig config, LicenseCache cache, SyncLedger ledger,
                                 Clock clock, String instanceName) {
        this.settings = settings;
        this.saver = saver;
        this.api = api;
        this.config = config;
        this.cache = cache;
        this.ledger = ledger;
        this.clock = clock;
        this.instanceName = instanceName;
    }

    /** This machine's free allowance on the Bedroom tier. */
    public static int configuredAllowance() {
        return FREE_SYNC_ALLOWANCE;
    }

    @Override
    public LicenseStatus status() {
        Optional<LicenseCache.Entry> entry = cache.load();
        boolean welcome = settings.get().getLicense().isWelcomeCompleted();
        // Without a cached entry the user is on Bedroom.
        LicenseTier tier = entry.map(this::effectiveTier).orElse(LicenseTier.BEDROOM);
        // Only Bedroom counts usage; paid tiers report 0 used.
        int used = tier == LicenseTier.BEDROOM ? ledger.ids().size() : 0;
        return new LicenseStatus(
                tier,
                entry.map(LicenseCache.Entry::email).orElse(null),
                entry.map(LicenseCache.Entry::name).orElse(null),
                entry.map(LicenseCache.Entry::expiresAt).orElse(null),
                entry.map(LicenseCache.Entry::notice).orElse(LicenseNotice.NONE),
                used,
                FREE_SYNC_ALLOWANCE,
                welcome,
                entry.isPresent());
    }

    /**
     * The cached tier while its validation holds: an expired key, a grace period run out or a
     * validation dated later than now is Bedroom.
     */
    private LicenseTier effectiveTier(LicenseCache.Entry entry) {
        Instant now = clock.instant();
        // A null expiry never expires.
        if (entry.expiresAt() != null && entry.expiresAt().isBefore(now)) {
            return LicenseTier.BEDROOM;
        }
        // A validation dated in the future is rejected, so setting the clock back cannot stretch
        // the grace period. Fourteen days and one second after the last validation, the tier is
        // Bedroom.
        if (entry.validatedAt() == null || entry.validatedAt().isAfter(now)
                || entry.validatedAt().plus(OFFLINE_GRACE).isBefore(now)) {
            return LicenseTier.BEDROOM;
        }
        return entry.tier();
    }

    @Override
    public boolean can(Feature feature) {
        return feature.unlockedBy(status().tier());
    }

    @Override
    public SyncPlan syncPlan(Collection<String> trackIds) {
        // status() is rebuilt on each call, so the tier reflects the cache as it is now.
        if (status().syncUnlimited()) {
            return new SyncPlan(List.copyOf(trackIds), List.of());
        }
        Set<String> charged = ledger.ids();
        // max keeps room at 0 if the ledger holds more than the allowance. With 48 charged and 5
        // new titles, 2 are allowed and 3 denied.
        int room = Math.max(0, FREE_SYNC_ALLOWANCE - charged.size());
        List<String> allowed = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String id : trackIds) {
            // Titles already charged stay writable; a new title takes one unit of what is left.
            if (charged.contains(id) || allowed.contains(id)) {
                allowed.add(id);
            } else if (room > 0) {
                allowed.add(id);
                room--;
            } else {
                denied.add(id);
            }
        }
        return new SyncPlan(allowed, denied);
    }

    @Override
    public void recordSynced(Collection<String> trackIds) {
        // Unlimited tiers never write to the ledger, so paid syncs leave the free allowance
        // untouched.
        if (!status().syncUnlimited() && !trackIds.isEmpty()) {
            // The allowance is handed to the ledger as its cap.
            ledger.addUpTo(trackIds, FREE_SYNC_ALLOWANCE);
        }
    }

    @Override
    public Set<String> freeSyncedTrackIds() {
        return ledger.ids();
    }

    @Override
    public void continueBedroom() {
        completeWelcome();
    }

    @Override
    public void activate(String licenseKey) {
        if (licenseKey == null || licenseKey.isBlank()) {
            // A blank key is refused before any server call.
            throw new LicenseException(LicenseActivationService.KEY_REQUIRED);
        }
        // The stripped key is the one cached and later used to deactivate.
        LicenseApiResult result = api.activate(licenseKey.strip(), instanceName);
        if (!result.ok() || result.license() == null) {
            throw new LicenseException(reason(result));
        }
        RemoteLicense license = result.license();
        Optional<LicenseTier> tier = config.tierOf(license);
        if (tier.isEmpty()) {
            // Not a key of this app: the activation just made is released again.
            if (license.activationId() != null) {
                // The deactivation result is not checked; the refusal below is thrown either way.
                api.deactivate(licenseKey.strip(), license.activationId());
            }
            throw new LicenseException("This key does not unlock a Diggo plan.");
        }
        Instant now = clock.instant();
        // The entry starts validated and checked at the same instant, so the grace period and the
        // check interval both count from activation.
        cache.save(new LicenseCache.Entry(licenseKey.strip(), license.activationId(), tier.get(),
                license.customerEmail(), license.customerName(), license.expiresAt(), now, now,
                LicenseNotice.NONE));
        // The welcome flag is set only after the licence is cached.
        completeWelcome();
    }

    @Override
    public void deactivate() {
        Optional<LicenseCache.Entry> entry = cache.load();
        if (entry.isEmpty()) {
            return;
        }
        if (entry.get().activationId() != null) {
            // Any other refusal throws before the cache is cleared, so the key stays on hand for a
            // retry.
            LicenseApiResult result = api.deactivate(entry.get().key(), entry.get().activationId());
            // An activation the server no longer knows is already released.
            if (!result.ok() && !result.notFound()) {
                throw new LicenseException(reason(result));
            }
        }
        // Without an activation id, only the local cache is cleared.
        cache.clear();
    }

    @Override
    public void refresh() {
        cache.load().ifPresent(this::validate);
    }

    @Override
    public void refreshIfDue() {
        cache.load()
                .filter(entry -> entry.checkedAt() == null || entry.checkedAt().isAfter(clock.instant())
                        || entry.checkedAt().plus(VALIDATION_INTERVAL).isBefore(clock.instant()))
                .ifPresent(this::validate);
    }

    private void validate(LicenseCache.Entry entry) {
        Instant now = clock.instant();
        LicenseApiResult result = api.validate(entry.key(), entry.activationId());
        if (result.unreachable()) {
            log.info("Licence server unreachable: {}", result.reason());
            // Only the check time and notice move. The tier and the old validation time stay, so
            // the grace period counts from the last real validation.
            cache.save(entry.withCheck(entry.tier(), entry.validatedAt(), now, LicenseNotice.OFFLINE));
            return;
        }
        if (result.notFound()) {
            // A null validation time makes effectiveTier return Bedroom. The key itself stays
            // cached.
            cache.save(entry.withCheck(LicenseTier.BEDROOM, null, now, LicenseNotice.FREED));
            return;
        }
        RemoteLicense license = result.license();
        Optional<LicenseTier> tier = license == null ? Optional.empty() : config.tierOf(license);
        // A grant needs an ok answer, a known tier, a status of exactly "granted" and an expiry
        // that is null or later than now.
        boolean granted = result.ok() && tier.isPresent() && "granted".equals(license.status())
                && (license.expiresAt() == null || license.expiresAt().isAfter(now));
        if (!granted) {
            cache.save(entry.withCheck(LicenseTier.BEDROOM, null, now, LicenseNotice.LAPSED));
            return;
        }
        // The entry is rebuilt so a changed tier, customer or expiry from the server replaces the
        // cached one.
        cache.save(new LicenseCache.Entry(entry.key(), entry.activationId(), tier.get(),
                license.customerEmail(), license.customerName(), license.expiresAt(), now, now,
                LicenseNotice.NONE));
    }

    private void completeWelcome() {
        DiggoSettings current = settings.get();
        // Settings are saved only when the flag actually changes.
        if (!current.getLicense().isWelcomeCompleted()) {
            current.getLicense().setWelcomeCompleted(true);
            saver.accept(current);
        }
    }

    private static String reason(LicenseApiResult result) {
        // A missing or blank server reason falls back to a fixed message.
        return result.reason() == null || result.reason().isBlank()
                ? "The licence server refused the key." : result.reason();
    }
}
