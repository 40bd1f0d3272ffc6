package fr.zalritia.diggo.core.onboarding;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * Ce que l'utilisateur a répondu au questionnaire de démarrage: logiciels DJ,
 * boutiques, critères de bibliothèque et enrichisseurs retenus.
 *
 * <p>Logiciels: {@link #SOFTWARE_IDS}. Boutiques: les plugins du catalogue des
 * boutiques. Enrichissements: ceux du catalogue d'enrichissement. Le texte libre
 * ne vaut que si la valeur {@value #OTHER} est choisie
 * ({@link #softwareOther()}, {@link #shopsOther()}).
 *
 * <p>Les identifiants sont normalisés en entrant (minuscules, dédoublonnés) et
 * projetés sur les listes connues: un id inconnu est ignoré.
 */
public record OnboardingAnswers(List<String> software, String softwareOther,
                                List<String> shops, boolean shopsNone, String shopsOther,
                                List<String> criteria, List<String> enrichPlugins) {

    /** Raccourci sans le choix d'enrichissement: aucun enrichisseur retenu. */
    public OnboardingAnswers(List<String> software, String softwareOther,
                             List<String> shops, boolean shopsNone, String shopsOther,
                             List<String> criteria) {
        // Normalisation still runs, and the enrich list is empty.
        this(software, softwareOther, shops, shopsNone, shopsOther, criteria, List.of());
    }

    /** Identifiants connus des logiciels DJ, option libre comprise. */
    public static final List<String> SOFTWARE_IDS =
        List.of("rekordbox", "traktor", "serato", "virtualdj", "engine", "other");

    /** Longueur max du texte libre. */
    public static final int OTHER_TEXT_MAX = 80;

    private static final String OTHER = "other";

    /** Constructeur canonique: normalise et purge. */
    public OnboardingAnswers {
        // Software is normalised first because softwareOther is kept only when the normalised list
        // contains "other".
        software = normalizeIds(software, SOFTWARE_IDS);
        softwareOther = software.contains(OTHER) ? otherText(softwareOther) : null;
        // shopsNone overrides any shops given and clears both the list and the free text.
        if (shopsNone) {
            shops = List.of();
            shopsOther = null;
        } else {
            shops = normalizeShops(shops);
            // Free text survives only with the "other" marker, so it is dropped otherwise even if
            // non-blank.
            shopsOther = shops.contains(OTHER) ? otherText(shopsOther) : null;
        }
        criteria = normalizeCriteria(criteria);
        // This reads EnrichCatalog.defaults(), so building the first answers triggers the provider
        // load.
        enrichPlugins = normalizeEnrich(enrichPlugins);
    }

    /**
     * Choix par défaut au premier démarrage: rien du côté logiciel ni boutiques,
     * et <i>tous</i> les critères cochés.
     */
    public static OnboardingAnswers defaults() {
        List<String> all = new ArrayList<>();
        for (OnboardingCriterion c : OnboardingCriterion.values()) {
            // Every criterion is ticked, including those with no enrichment field.
            all.add(c.id());
        }
        return new OnboardingAnswers(List.of(), null, List.of(), false, null, all);
    }

    /** Copie avec les enrichisseurs donnés. */
    public OnboardingAnswers withEnrichPlugins(List<String> selectedPlugins) {
        // This goes through the canonical constructor again, and already-normalised fields come
        // out unchanged.
        return new OnboardingAnswers(software, softwareOther, shops, shopsNone,
                shopsOther, criteria, selectedPlugins);
    }

    /** Noms affichables des enrichisseurs retenus. */
    public List<String> enrichPluginNames() {
        EnrichCatalog catalog = EnrichCatalog.defaults();
        List<String> names = new ArrayList<>();
        for (String id : enrichPlugins) {
            names.add(catalog.nameOf(id));
        }
        return List.copyOf(names);
    }

    /** {@code true} si le logiciel DJ donné fait partie des réponses. */
    public boolean hasSoftware(String id) {
        // This is an exact match against stored lower-case ids, so the argument must already be
        // lower case.
        return software.contains(id);
    }

    /** Critères cochés, dans l'ordre de l'énumération. */
    public EnumSet<OnboardingCriterion> criteriaSet() {
        EnumSet<OnboardingCriterion> set = EnumSet.noneOf(OnboardingCriterion.class);
        for (String id : criteria) {
            // Stored criteria are already canonical, so every id resolves here.
            OnboardingCriterion.fromId(id).ifPresent(set::add);
        }
        return set;
    }

    /** Ids des plugins de boutique retenus (sans le marqueur {@value #OTHER}). */
    public List<String> shopPluginIds() {
        List<String> ids = new ArrayList<>();
        for (String id : shops) {
            if (!OTHER.equals(id)) {
                ids.add(id);
            }
        }
        return List.copyOf(ids);
    }

    /** Noms affichables des boutiques retenues: noms du catalogue, puis texte libre brut. */
    public List<String> shopDisplayNames() {
        ShopCatalog catalog = ShopCatalog.defaults();
        List<String> names = new ArrayList<>();
        for (String id : shops) {
            if (!OTHER.equals(id)) {
                names.add(catalog.nameOf(id));
            }
        }
        if (shopsOther != null) {
            // The "other" marker is replaced by the free text at the end. With blank text nothing
            // is added.
            names.add(shopsOther);
        }
        return List.copyOf(names);
    }

    private static List<String> normalizeShops(List<String> values) {
        ShopCatalog catalog = ShopCatalog.defaults();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                if (v != null && !v.isBlank()) {
                    String id = ShopCatalog.canonicalId(v);
                    if (OTHER.equals(id) || catalog.isStore(id)) {
                        // First-appearance order is kept, and repeats are dropped.
                        ids.add(id);
                    }
                }
            }
        }
        return List.copyOf(ids);
    }

    private static List<String> normalizeIds(List<String> values, List<String> known) {
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                if (v != null && !v.isBlank()) {
                    // For example, [" Serato", "serato", "cdj"] gives ["serato"].
                    String id = v.strip().toLowerCase(Locale.ROOT);
                    if (known.contains(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        return List.copyOf(ids);
    }

    /** Ids d'enrichissement connus, dans l'ordre d'arrivée. Un id inconnu est ignoré. */
    private static List<String> normalizeEnrich(List<String> values) {
        EnrichCatalog catalog = EnrichCatalog.defaults();
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        if (values != null) {
            for (String v : values) {
                if (v != null && !v.isBlank()) {
                    // Ids are lower-cased here as well as in EnrichCatalog.find, so the stored
                    // form matches what was found.
                    String id = v.strip().toLowerCase(Locale.ROOT);
                    if (catalog.isEnrichPlugin(id)) {
                        ids.add(id);
                    }
                }
            }
        }
        return List.copyOf(ids);
    }

    private static List<String> normalizeCriteria(List<String> values) {
        EnumSet<OnboardingCriterion> set = EnumSet.noneOf(OnboardingCriterion.class);
        if (values != null) {
            for (String v : values) {
                // fromId strips and ignores case, and null or unknown ids are dropped.
                OnboardingCriterion.fromId(v).ifPresent(set::add);
            }
        }
        List<String> ids = new ArrayList<>();
        // Output follows enum order and uses canonical ids, so [" BPM", "title", "bpm", "x"] gives
        // ["title", "bpm"].
        for (OnboardingCriterion c : set) {
            ids.add(c.id());
        }
        return List.copyOf(ids);
    }

    private static String otherText(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String stripped = text.strip();
        // Text is stripped before the limit is applied. A 100-character answer keeps its first 80
        // characters, and blank text becomes null.
        return stripped.length() > OTHER_TEXT_MAX ? stripped.substring(0, OTHER_TEXT_MAX) : stripped;
    }
}
