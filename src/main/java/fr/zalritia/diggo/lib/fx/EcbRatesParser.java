package fr.zalritia.diggo.lib.fx;

import java.io.StringReader;
import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the ECB daily reference rates document: the {@code Cube} carrying a {@code time}
 * attribute holds one {@code Cube currency="USD" rate="1.0772"} element per currency, each
 * rate being units of that currency per euro.
 */
final class EcbRatesParser {

    private EcbRatesParser() {
    }

    /**
     * Parses one document.
     *
     * @param xml       the document body
     * @param fetchedAt when it was downloaded
     * @return the rates; empty when the body is not a rates document or holds no usable rate
     */
    static Optional<ExchangeRates> parse(String xml, Instant fetchedAt) {
        if (xml == null || xml.isBlank()) {
            return Optional.empty();
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // No DTDs or external entities: the document is data from the network.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            // Namespace awareness is what lets the "*" namespace lookups below match Cube by local
            // name in whatever namespace the document declares.
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(new InputSource(new StringReader(xml)));
            // Only the first Cube with a time attribute in document order is read; any later day
            // in the same document is ignored.
            NodeList cubes = doc.getElementsByTagNameNS("*", "Cube");
            for (int i = 0; i < cubes.getLength(); i++) {
                Element day = (Element) cubes.item(i);
                if (!day.hasAttribute("time")) {
                    continue;
                }
                // The time must be ISO yyyy-MM-dd; any other form throws, and the outer catch
                // turns that into an empty result.
                LocalDate date = LocalDate.parse(day.getAttribute("time").trim());
                Map<String, BigDecimal> perEuro = new HashMap<>();
                // This lookup returns only the day's descendants, not the day itself, so it sees
                // just the per-currency cubes.
                NodeList rates = day.getElementsByTagNameNS("*", "Cube");
                for (int j = 0; j < rates.getLength(); j++) {
                    Element rate = (Element) rates.item(j);
                    String currency = rate.getAttribute("currency");
                    String value = rate.getAttribute("rate");
                    if (currency.isBlank() || value.isBlank()) {
                        continue;
                    }
                    try {
                        // A currency listed twice keeps its last rate.
                        perEuro.put(currency, new BigDecimal(value.trim()));
                    } catch (NumberFormatException ignored) {
                        // A malformed rate drops that currency only.
                    }
                }
                // A day with no usable rate ends the parse as empty rather than trying a later
                // day.
                if (perEuro.isEmpty()) {
                    return Optional.empty();
                }
                return Optional.of(new ExchangeRates(date, fetchedAt, perEuro));
            }
            return Optional.empty();
        } catch (Exception e) {
            return Optional.empty();
        }
    }
}
