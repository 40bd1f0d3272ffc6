package fr.zalritia.diggo.core.license;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-tier wiring of this app to Polar: the benefit of each paid tier, its checkout URL, the customer
 * portal URL, the API base and the organization id every call carries.
 *
 * <p>The values are read, in this order, from:
 * <ol>
 *   <li>the file named by {@value #CONFIG_FILE_PROPERTY}, if set;</li>
 *   <li>otherwise the bundled classpath file {@code /license/polar.properties}.</li>
 * </ol>
 */
public final class PolarConfig {

    private static final Logger log = LoggerFactory.getLogger(PolarConfig.class);

    /** Classpath location of the bundled Polar wiring. */
    private static final String RESOURCE = "/license/polar.properties";

    /** The paid tiers this app can configure; {@code BEDROOM} has no benefit or checkout. */
    private static final List<LicenseTier> PAID_TIERS =
            List.of(LicenseTier.CLUB, LicenseTier.FESTIVAL, LicenseTier.FRIENDS);

    /** Default Polar API base (with a trailing slash). */
    public static final URI DEFAULT_API_BASE = URI.create("https://api.polar.sh/v1/customer-portal/license-keys/");

    /** Optional system property pointing at an external properties file. */
    public static final String CONFIG_FILE_PROPERTY = "diggo.license.config";

    private final String organizationId;
    private final Map<LicenseTier, String> benefits;
    private final Map<LicenseTier, String> checkout;
    private final String portal;
    private final URI apiBase;

    private PolarConfig(String organizationId, Map<LicenseTier, String> benefits,
                        Map<LicenseTier, String> checkout, String portal, URI apiBase) {
        this.organizationId = organizationId;
        this.benefits = benefits;
        this.checkout = checkout;
        this.portal = portal;
        this.apiBase = apiBase;
    }

    /** Loads the wiring per the documented precedence. A read failure is logged and yields what was loaded. */
    public static PolarConfig load() {
        Properties properties = new Properties();

        String override = System.getProperty(CONFIG_FILE_PROPERTY);
        // A set override replaces the bundled file entirely: if it cannot be read, the bundled
        // file is still not consulted and the config is built from empty properties, i.e.
        // unconfigured.
        if (override != null && !override.isBlank()) {
            try (InputStream in = Files.newInputStream(Path.of(override))) {
                properties.load(in);
            } catch (IOException e) {
                log.warn("Cannot read {}: {}", override, e.getMessage());
            }
            return of(properties);
        }

        try (InputStream in = PolarConfig.class.getResourceAsStream(RESOURCE)) {
            // A missing bundled resource leaves the properties empty rather than failing.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            log.warn("Cannot read {}: {}", RESOURCE, e.getMessage());
        }
        return of(properties);
    }

    /** Builds an instance from already-loaded properties. */
    public static PolarConfig of(Properties properties) {
        Map<LicenseTier, String> benefits = new EnumMap<>(LicenseTier.class);
        Map<LicenseTier, String> checkout = new EnumMap<>(LicenseTier.class);
        for (LicenseTier tier : PAID_TIERS) {
            // Property names use the lower-case tier name, e.g. benefit.club or checkout.festival.
            String name = tier.name().toLowerCase(Locale.ROOT);
            String benefit = value(properties, "benefit." + name);
            if (benefit != null) {
                benefits.put(tier, benefit);
            }
            String url = value(properties, "checkout." + name);
            if (url != null) {
                checkout.put(tier, url);
            }
        }
        // A trailing slash is added so URI.resolve keeps the last path segment of the base.
        String base = value(properties, "api.base");
        return new PolarConfig(
                value(properties, "organization.id"),
                benefits,
                checkout,
                value(properties, "portal.url"),
                base == null ? DEFAULT_API_BASE
                        : URI.create(base.endsWith("/") ? base : base + "/"));
    }

    /** True only when an organization id and at least one benefit are configured. */
    public boolean configured() {
        // Checkout and portal URLs are optional; without them the app can still validate keys.
        return organizationId != null && !benefits.isEmpty();
    }

    /** The tier a validated key grants, or empty if the key's organization or benefit isn't ours. */
    public Optional<LicenseTier> tierOf(RemoteLicense license) {
        // An unconfigured app maps no key to a tier, and the key's organization must match
        // exactly.
        if (!configured() || !organizationId.equals(license.organizationId())) {
            return Optional.empty();
        }
        // If two tiers share a benefit id, the first in declaration order wins, since EnumMap
        // iterates that way.
        return benefits.entrySet().stream()
                .filter(entry -> entry.getValue().equals(license.benefitId()))
                .map(Map.Entry::getKey)
                .findFirst();
    }

    /** The checkout URL for {@code tier}, or empty if not configured. */
    public Optional<String> checkoutUrl(LicenseTier tier) {
        return Optional.ofNullable(checkout.get(tier));
    }

    /** The Polar customer portal URL, or empty if not configured. */
    public Optional<String> portalUrl() {
        return Optional.ofNullable(portal);
    }

    /** The license-key API base to use (always non-null; the default unless overridden). */
    public URI apiBase() {
        return apiBase;
    }

    /** The organization id, or {@code null} when unconfigured. */
    public String organizationId() {
        return organizationId;
    }

    private static String value(Properties properties, String name) {
        String raw = properties.getProperty(name);
        // Blank values count as absent, and surrounding whitespace is stripped.
        return raw == null || raw.isBlank() ? null : raw.strip();
    }
}
