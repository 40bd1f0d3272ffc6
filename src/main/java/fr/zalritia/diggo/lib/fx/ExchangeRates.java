package fr.zalritia.diggo.lib.fx;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/**
 * A snapshot of EUR-based exchange rates: each listed currency is worth that many units
 * per 1 EUR, as published by the European Central Bank. EUR → X is the quoted rate,
 * X → EUR the inverse, and any listed X → Y exchange is cross-derived through EUR.
 */
public record ExchangeRates(LocalDate rateDate, Instant fetchedAt, Map<String, BigDecimal> perEuro) {

    /**
     * Twelve significant digits with banker's rounding, applied to both the division and the
     * multiplication.
     */
    private static final MathContext MC = new MathContext(12, RoundingMode.HALF_EVEN);

    public ExchangeRates {
        Map<String, BigDecimal> copy = new HashMap<>();
        if (perEuro != null) {
            perEuro.forEach((code, rate) -> {
                // Null codes, null rates and zero or negative rates are dropped, so convert never
                // divides by zero.
                if (code != null && rate != null && rate.signum() > 0) {
                    // Keys are trimmed and upper-cased, matching the normalisation in supports and
                    // convert.
                    copy.put(code.trim().toUpperCase(Locale.ROOT), rate);
                }
            });
        }
        // Added after the copy, so EUR is always 1 even if the input gave it another rate.
        copy.put("EUR", BigDecimal.ONE);
        perEuro = Map.copyOf(copy);
    }

    /** Whether the ISO 4217 code can be converted (EUR always can). */
    public boolean supports(String currency) {
        return currency != null && perEuro.containsKey(currency.trim().toUpperCase(Locale.ROOT));
    }

    /** Convert an amount between two listed currencies, empty when either side is unknown. */
    public Optional<BigDecimal> convert(BigDecimal amount, String from, String to) {
        if (amount == null || !supports(from) || !supports(to)) {
            return Optional.empty();
        }
        BigDecimal fromRate = perEuro.get(from.trim().toUpperCase(Locale.ROOT));
        BigDecimal toRate = perEuro.get(to.trim().toUpperCase(Locale.ROOT));
        // The amount is converted to EUR and then to the target. E.g. 10 USD at 1.1/EUR to GBP at
        // 0.85: 10/1.1 × 0.85 ≈ 7.727.
        return Optional.of(amount.divide(fromRate, MC).multiply(toRate, MC));
    }
}
