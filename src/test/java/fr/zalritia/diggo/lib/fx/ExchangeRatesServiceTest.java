package fr.zalritia.diggo.lib.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExchangeRatesServiceTest {

    /**
     * A minimal euro reference document holding two rates for one day.
     */
    private static final String ECB = """
            <?xml version="1.0" encoding="UTF-8"?>
            <gesmes:Envelope xmlns:gesmes="http://www.gesmes.org/xml/2002-08-01" xmlns="http://www.ecb.int/vocabulary/2002-08-01/eurofxref">
              <gesmes:subject>Reference rates</gesmes:subject>
              <Cube>
                <Cube time="2025-03-14">
                  <Cube currency="USD" rate="1.0880"/>
                  <Cube currency="GBP" rate="0.8400"/>
                </Cube>
              </Cube>
            </gesmes:Envelope>
            """;

    @Test
    void theDailyEcbDocumentGivesConvertibleRates(@TempDir Path dir) {
        // The clock sits on the same day as the document's rates, so one refresh makes them fresh.
        Clock clock = Clock.fixed(Instant.parse("2025-03-14T18:00:00Z"), ZoneOffset.UTC);
        // The supplier returns the fixed document instead of downloading.
        ExchangeRatesService service = new ExchangeRatesService(
                new ExchangeRatesStore(dir.resolve("exchange-rates.json")), () -> ECB, clock);

        // True means a document was fetched and stored.
        assertTrue(service.refreshIfStale());
        ExchangeRates rates = service.current().orElseThrow();
        assertEquals(LocalDate.of(2025, 3, 14), rates.rateDate());
        // compareTo ignores scale where equals does not; 10 EUR at 1.0880 gives 10.88 USD,
        // possibly written as 10.8800.
        assertEquals(0, new BigDecimal("10.88").compareTo(rates.convert(BigDecimal.TEN, "EUR", "USD").orElseThrow()));
        // fresh now: no second download
        assertFalse(service.refreshIfStale());
    }

    @Test
    void anAnswerThatIsNotARatesDocumentKeepsNoRates(@TempDir Path dir) {
        ExchangeRatesService service = new ExchangeRatesService(
                new ExchangeRatesStore(dir.resolve("x.json")), () -> "<html>maintenance</html>", Clock.systemUTC());
        // A page with no rates stores nothing and reports no refresh.
        assertFalse(service.refreshIfStale());
        assertTrue(service.current().isEmpty());
    }
}
