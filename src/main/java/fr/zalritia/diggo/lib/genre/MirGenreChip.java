package fr.zalritia.diggo.lib.genre;

import java.util.Locale;

/**
 * Affichage d'un chip genre/style.
 *
 * <p>Le {@link #tooltip()} omet le nom du modèle en mode Discogs-only
 * (modèle = {@code discogs-effnet}) et ne garde que le style d'origine et le
 * pourcentage. Pour les autres modèles, on conserve le format complet
 * « modèle · style d'origine · pourcentage ».
 *
 * <p>Le {@link #hxVals()} sérialise le tag en JSON tuple ({@code {"genre":"Synth-pop"}})
 * pour l'attribut {@code hx-vals} d'htmx.
 */
public record MirGenreChip(
        String label,
        String model,
        String rawClass,
        double probability) {

    /**
     * Buckets keyed off a chip's probability; cssModifier is the suffix used to pick the chip's
     * style.
     */
    public enum Confidence {
        HIGH("high"), MEDIUM("medium"), LOW("low"), VERY_LOW("very-low");

        private final String cssModifier;

        Confidence(String cssModifier) {
            this.cssModifier = cssModifier;
        }

        public String cssModifier() {
            return cssModifier;
        }

        /**
         * Thresholds are inclusive lower bounds checked from highest down, e.g. 0.5 is HIGH, 0.29
         * is LOW, 0.1 and NaN fall through to VERY_LOW.
         */
        public static Confidence of(double probability) {
            if (probability >= 0.5) return HIGH;
            if (probability >= 0.3) return MEDIUM;
            if (probability >= 0.15) return LOW;
            return VERY_LOW;
        }
    }

    public Confidence confidence() {
        return Confidence.of(probability);
    }

    /**
     * Ligne de tooltip. En mode Discogs-only, on ne montre que le style d'origine et
     * le pourcentage. Pour les autres modèles, on préfixe le nom du modèle.
     */
    public String tooltip() {
        if ("discogs-effnet".equals(model)) {
            // Probability is scaled to a rounded whole percent with ROOT locale so the output does
            // not change with the JVM locale, e.g. 0.376 gives "38 %".
            return rawClass + " · " + String.format(java.util.Locale.ROOT, "%.0f %%", probability * 100);
        }
        return model + " · " + rawClass + " · " + String.format(java.util.Locale.ROOT, "%.0f %%", probability * 100);
    }

    /**
     * Renvoie un JSON tuple sécurisé pour l'attribut {@code hx-vals} d'htmx.
     * Échappe les guillemets double, les backslashes et les caractères de contrôle.
     */
    public String hxVals() {
        // Builds a one-key JSON object by hand; only label is escaped, and the key is a fixed
        // literal.
        StringBuilder sb = new StringBuilder("{\"genre\":\"");
        for (char c : label.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                default -> {
                    if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
            }
        }
        return sb.append("\"}").toString();
    }
}
