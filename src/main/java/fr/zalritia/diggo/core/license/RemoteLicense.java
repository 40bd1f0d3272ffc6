package fr.zalritia.diggo.core.license;

import java.time.Instant;

/**
 * The slice of Polar's license-key object this app reads.
 *
 * @param status          the key's status.
 * @param key             the plain-text license key.
 * @param activationLimit activations allowed for this key ({@code 0} when absent).
 * @param expiresAt       when the key expires, or {@code null} if none was given.
 * @param activationId    the activation id, or {@code null} if unknown.
 * @param organizationId  Polar organization id of the key.
 * @param benefitId       the benefit this key grants; mapped back to a {@link LicenseTier} via {@link PolarConfig}.
 * @param customerName    holder's name (nullable).
 * @param customerEmail   holder's e-mail (nullable).
 */
public record RemoteLicense(
        String status,
        String key,
        int activationLimit,
        Instant expiresAt,
        String activationId,
        String organizationId,
        String benefitId,
        String customerName,
        String customerEmail) {}
