/*
 * Saves a rate snapshot as pretty-printed JSON holding a fixed source string, the rate date, the
 * fetch instant and a rates object of decimal strings, and reads it back into ExchangeRates.
 * Writing goes to a sibling .tmp file that is then moved over the cache. Reading turns any failure
 * into an empty result.
 */
package fr.zalritia.diggo.lib.fx;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

/**
 * JSON file persistence of an {@link ExchangeRates} snapshot, written through a temporary
 * file that then replaces the cache.
 */
public final class ExchangeRatesStore {

    private static final ObjectMapper MAPPER = JsonMapper.builder().build();

    private final Path file;

    public ExchangeRatesStore(Path file) {
        this.file = file;
    }

    /** Empty when the cache is absent, unreadable or corrupt (treated as first run). */
    public Optional<ExchangeRates> read() {
        // A missing file, or a directory at this path, counts as a first run without throwing.
        if (!Files.isRegularFile(file)) {
            return Optional.empty();
        }
        try {
            JsonNode root = MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
            Map<String, BigDecimal> rates = new LinkedHashMap<>();
            // Rates are stored as strings and parsed with BigDecimal, so their digits survive the
            // round trip without passing through double. A missing rates key throws and ends up in
            // the catch below.
            root.get("rates")
                    .properties()
                    .forEach(entry -> rates.put(entry.getKey(), new BigDecimal(entry.getValue().asString())));
            // The ExchangeRates constructor upper-cases codes, drops non-positive rates and adds
            // EUR itself, so the file need not list EUR.
            return Optional.of(new ExchangeRates(
                    LocalDate.parse(root.get("rateDate").asString()),
                    Instant.parse(root.get("fetchedAt").asString()),
                    rates));
        } catch (Exception e) {
            // Any parse or format error, including a missing date or instant, yields empty instead
            // of propagating.
            return Optional.empty();
        }
    }

    public void write(ExchangeRates rates) throws IOException {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("source", "European Central Bank");
        root.put("rateDate", rates.rateDate().toString());
        root.put("fetchedAt", rates.fetchedAt().toString());
        ObjectNode map = root.putObject("rates");
        // toPlainString avoids exponent notation, so a rate such as 1E+2 is written as 100.
        rates.perEuro().forEach((code, rate) -> map.put(code, rate.toPlainString()));
        // toAbsolutePath gives a bare file name a non-null parent to create.
        Files.createDirectories(file.toAbsolutePath().getParent());
        // The cache file is only replaced after the complete JSON has been written, and
        // Files.writeString uses UTF-8, matching read.
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(tmp, MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(root));
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
    }
}
