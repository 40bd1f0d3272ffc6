package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.onboarding.EnrichCatalog;
import fr.zalritia.diggo.core.onboarding.EnrichRecommender;
import fr.zalritia.diggo.core.onboarding.OnboardingAnswers;
import fr.zalritia.diggo.core.onboarding.OnboardingCriterion;
import fr.zalritia.diggo.core.onboarding.OnboardingState;
import fr.zalritia.diggo.core.onboarding.RecapBuilder;
import fr.zalritia.diggo.core.onboarding.RecapLine;
import fr.zalritia.diggo.core.onboarding.RecapView;
import fr.zalritia.diggo.core.onboarding.RekordboxProbe;
import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Immutable view model for the onboarding screens.
 */
public record OnboardingView(int step, int total, OnboardingAnswers answers, boolean showLicenseStep, boolean rekordboxFound,
        String rekordboxPath, Boolean rekordboxPathFound, String error, RecapView recap,
        EnrichRecommender.Proposal enrich, String enrichFor) {

    /**
     * Non-greedy groups so that two markers on one line stay separate, and each marker needs at
     * least one inner character. Group 1 holds a condemned span and group 2 a replacement; only
     * one of them is set per match.
     */
    private static final Pattern EXAMPLE_MARKER = Pattern.compile("\\[-(.+?)-\\]|\\[\\+(.+?)\\+\\]");

    public static final int STEP_WELCOME = 0;
    public static final int STEP_SOFTWARE = 1;
    public static final int STEP_SHOPS = 2;
    public static final int STEP_CRITERIA = 3;
    public static final int STEP_ENRICH = 4;
    public static final int STEP_LICENSE = 5;
    public static final int STEP_RECAP = 6;

    /** Maximum number of characters kept from the typed Rekordbox path. */
    private static final int PATH_MAX = 1024;

    /** Recap line keys whose text interpolates a joined list of names. */
    private static final String SOURCES_SOME_KEY = "onboarding.intro.recap.sources.some";
    private static final String CRITERIA_SOME_KEY = "onboarding.intro.recap.criteria.some";
    private static final String ENRICH_SOME_KEY = "onboarding.intro.recap.enrich.some";

    /** Overload for callers that have no enrichment proposal to render. */
    public static OnboardingView of(int step, OnboardingAnswers answers, boolean showLicenseStep,
            boolean rekordboxFound, String rekordboxPath, String error) {
        return of(step, answers, showLicenseStep, rekordboxFound, rekordboxPath, error, null, null);
    }

    public static OnboardingView of(int step, OnboardingAnswers answers, boolean showLicenseStep,
            boolean rekordboxFound, String rekordboxPath, String error,
            EnrichRecommender.Proposal enrich, String enrichFor) {
        // The counter total depends only on which optional steps (enrich, licence) are shown.
        boolean showEnrich = enrich != null && !enrich.isEmpty();
        int total = OnboardingState.questionCount(showLicenseStep, showEnrich);
        String path = normalizePath(rekordboxPath);
        // Stays null when no path was typed, so the page can tell "not set" apart from "typed but
        // not found" (false).
        Boolean pathFound = path == null ? null : checkPath(path);
        // The recap is only built on the recap screen; on every other step it is null and
        // recapAsksPath() returns false.
        RecapView recap = step == STEP_RECAP ? RecapBuilder.build(answers, rekordboxFound) : null;
        return new OnboardingView(step, total, answers, showLicenseStep, rekordboxFound, path, pathFound, error,
                recap, enrich, enrichFor);
    }

    public boolean showEnrichStep() {
        return enrich != null && !enrich.isEmpty();
    }

    /**
     * Welcome copy matching the number of questions: {@code body_three} for three, {@code body} for four,
     * {@code body_five} otherwise.
     */
    public String welcomeBodyKey() {
        // Any total other than 3 or 4 falls through to the five-question copy.
        if (total == 3) {
            return "onboarding.intro.welcome.body_three";
        }
        if (total == 4) {
            return "onboarding.intro.welcome.body";
        }
        return "onboarding.intro.welcome.body_five";
    }

    public List<PluginCard> enrichRecommended() {
        return enrich == null ? List.of() : cards(enrich.recommended());
    }

    public List<PluginCard> enrichOthers() {
        return enrich == null ? List.of() : cards(enrich.others());
    }

    private List<PluginCard> cards(List<EnrichRecommender.Entry> entries) {
        List<PluginCard> cards = new ArrayList<>();
        for (EnrichRecommender.Entry entry : entries) {
            EnrichCatalog.EnrichPlugin plugin = entry.plugin();
            String id = plugin.id();
            // A plugin card shows as selected when its id is among the answers' enrich plugins;
            // the locked flag is always false here.
            boolean selected = answers.enrichPlugins().contains(id);
            List<Cap> caps = new ArrayList<>();
            for (EnrichRecommender.Chip chip : entry.chips()) {
                boolean on = chip.useful();
                caps.add(new Cap(Messages.t("onboarding.intro.criterion." + chip.criterion().id()), on,
                        Messages.t(on ? "onboarding.intro.enrich.chip.useful"
                                : "onboarding.intro.enrich.chip.other"),
                        chip.criterion().id()));
            }
            cards.add(new PluginCard(id, plugin.name(), selected, false, entry.recommended(), entry.alreadyActive(),
                    entry.needsConnection(), entry.needsInstall(),
                    logoTile(id, plugin.name(), selected, plugin.logo(), plugin.initial()), List.copyOf(caps)));
        }
        return List.copyOf(cards);
    }

    /** The optional Rekordbox folder field is free text: trim it, treat empty/null as "not set", and
     * cap it to {@code PATH_MAX} characters. */
    static String normalizePath(String raw) {
        if (raw == null) {
            return null;
        }
        String path = raw.strip();
        if (path.isEmpty()) {
            return null;
        }
        // Only the length is capped; the trimmed text is otherwise kept as typed.
        return path.length() > PATH_MAX ? path.substring(0, PATH_MAX) : path;
    }

    /** Probe result for the typed path; {@code false} when the string isn't even a valid path. */
    private static Boolean checkPath(String path) {
        try {
            Path candidate = Path.of(path);
            // No auto-discovery: only the typed path is probed.
            return new RekordboxProbe(() -> null).found(candidate);
        } catch (InvalidPathException e) {
            // A string the platform cannot parse as a path reports as not found rather than
            // failing the whole view.
            return Boolean.FALSE;
        }
    }

    /**
     * Returns the nearest step the user can actually navigate to, starting at {@code target} and walking
     * forward when {@code target >= from}, backward otherwise. Skippable steps (enrich, licence) that don't
     * apply are stepped over; other steps are returned as is.
     */
    public static int resolveStep(int target, int from, boolean showEnrichStep, boolean showLicenseStep) {
        // Out-of-range targets are rejected up front, because the walk below only stops on a
        // visible step and has no bound of its own.
        if (target < STEP_WELCOME || target > STEP_RECAP) {
            throw new IllegalArgumentException("Unknown onboarding step: " + target);
        }
        int step = target;
        // A target equal to the current step counts as moving forward, so re-requesting a hidden
        // step resolves to the next visible one.
        int direction = target >= from ? 1 : -1;
        // Walks one step at a time in the direction of travel, so a skipped enrich or licence step
        // is passed over the way the user was moving. With enrich and licence both hidden, going
        // forward to 4 lands on 6 and going back to 5 lands on 3. Welcome and recap are never
        // skipped, so the walk always stops before leaving 0..6.
        while ((step == STEP_ENRICH && !showEnrichStep) || (step == STEP_LICENSE && !showLicenseStep)) {
            step += direction;
        }
        return step;
    }

    /** The counter shows on the question screens, not on welcome or recap. */
    public boolean showCounter() {
        return step >= STEP_SOFTWARE && step < STEP_RECAP;
    }

    /** Position of the current screen among the visible ones (see {@link #ordinal}). */
    public int counter() {
        return ordinal();
    }

    public boolean segmentOn(int i) {
        // Segment i is lit when the current rank is above i, so at rank 3 segments 0, 1 and 2 are
        // on.
        return ordinal() > i;
    }

    /**
     * 1-based position of the current screen among <em>visible</em> screens, so a skipped step (enrich,
     * licence) never leaves the bar stuck short of 100%. Welcome has no counter so it returns 0 (every
     * {@link #segmentOn} stays off); the recap is pinned to the full {@code total}.
     */
    private int ordinal() {
        if (step == STEP_WELCOME) {
            return 0;
        }
        if (step == STEP_RECAP) {
            // Pinning the recap to the total makes the bar read full even when optional steps were
            // hidden.
            return total;
        }
        int rank = 0;
        // Starts at 1 because welcome is never counted; the loop includes the current screen, so
        // the result is 1-based.
        for (int screen = 1; screen <= step; screen++) {
            // Enrich counts only when a non-empty proposal exists, and licence only when the flag
            // is set; every other screen from 1 up to the current step always counts. With enrich
            // hidden and licence shown, step 5 ranks 4.
            boolean present = screen == STEP_ENRICH ? showEnrichStep() : screen != STEP_LICENSE || showLicenseStep;
            if (present) {
                rank++;
            }
        }
        return rank;
    }

    // --- Software grid ---------------------------------------------------------------------------------

    public List<Tile> softwareTiles() {
        List<Tile> tiles = new ArrayList<>();
        // Rekordbox passes a null brand even though it has an image, unlike the other software
        // tiles.
        tiles.add(tile("rekordbox", "Rekordbox", answers.hasSoftware("rekordbox"), "/static/icons/rekordbox-logo.svg", null, null, null));
        tiles.add(tile("traktor", "Traktor", answers.hasSoftware("traktor"), "/static/icons/traktor-logo.svg", null, null, "traktor"));
        tiles.add(tile("serato", "Serato DJ", answers.hasSoftware("serato"), "/static/icons/serato-logo.svg", null, null, "serato"));
        tiles.add(tile("virtualdj", "VirtualDJ", answers.hasSoftware("virtualdj"), "/static/icons/virtualdj-logo.svg", null, null, "virtualdj"));
        tiles.add(tile("engine", "Engine DJ", answers.hasSoftware("engine"), "/static/icons/engine-logo.svg", null, null, "engine"));
        tiles.add(tile("other", Messages.t("onboarding.intro.tile.other"), answers.hasSoftware("other"), null, "fa-solid fa-plus", null, null));
        // Flag the not-yet-supported software as coming soon.
        List<Tile> result = new ArrayList<>();
        for (Tile t : tiles) {
            // Tiles in this set keep their selection and logo but are rebuilt with comingSoon
            // true.
            boolean soon = SOFTWARE_COMING_SOON.contains(t.id());
            result.add(soon
                    ? new Tile(t.id(), t.label(), t.selected(), t.imageSrc(), t.faClass(), t.letter(), t.brand(), true)
                    : t);
        }
        return List.copyOf(result);
    }

    /**
     * Fully qualified because this constant sits apart from the imported Set usage; membership
     * decides the coming-soon flag.
     */
    private static final java.util.Set<String> SOFTWARE_COMING_SOON =
            java.util.Set.of("traktor", "serato", "virtualdj", "engine");

    // --- Shop grid -------------------------------------------------------------------------------------

    public List<Tile> shopTiles() {
        List<Tile> tiles = new ArrayList<>();
        for (ShopCatalog.ShopTile shop : ShopCatalog.defaults().tiles()) {
            tiles.add(shopTile(shop));
        }
        tiles.add(tile("other", Messages.t("onboarding.intro.tile.other"), hasShop("other"), null, "fa-solid fa-plus", null, null));
        // The "none" tile reflects the shopsNone flag directly rather than membership in the shop
        // list.
        tiles.add(tile("none", Messages.t("onboarding.intro.tile.none"), answers.shopsNone(), null, "fa-solid fa-minus", null, null));
        return List.copyOf(tiles);
    }

    private Tile shopTile(ShopCatalog.ShopTile shop) {
        return logoTile(shop.id(), shop.name(), hasShop(shop.id()), shop.logo(), shop.initial());
    }

    /**
     * Renders a resolved brand as a grid tile, dispatching on the logo's shape: an image, a Font Awesome
     * glyph, or an initial letter.
     */
    private static Tile logoTile(String id, String label, boolean selected, ProviderLogo logo, String initial) {
        String imageSrc = null;
        String faClass = null;
        String letter = null;
        switch (logo.kind()) {
            case IMAGE:
                imageSrc = logo.value();
                break;
            case FA:
                faClass = logo.value();
                break;
            // Any kind other than an image or a Font Awesome glyph falls back to the initial
            // letter.
            default:
                letter = initial;
                break;
        }
        // A tile without a logo carries no brand.
        String brand = logo.isNone() ? null : id;
        return tile(id, label, selected, imageSrc, faClass, letter, brand);
    }

    // --- Criteria grouped by track and files, with examples --------------------------------------------

    public List<CriteriaGroup> criteriaGroups() {
        List<CriterionRow> track = new ArrayList<>();
        List<CriterionRow> files = new ArrayList<>();
        for (OnboardingCriterion criterion : OnboardingCriterion.values()) {
            CriterionRow row = criterionRow(criterion);
            // Each criterion goes to exactly one group, keeping the enum order within each.
            if (criterion.onFiles()) {
                files.add(row);
            } else {
                track.add(row);
            }
        }
        return List.of(
                new CriteriaGroup(Messages.t("onboarding.intro.criteria.group.track"), List.copyOf(track)),
                new CriteriaGroup(Messages.t("onboarding.intro.criteria.group.files"), List.copyOf(files)));
    }

    private CriterionRow criterionRow(OnboardingCriterion criterion) {
        String example = Messages.t("onboarding.intro.criterion." + criterion.id() + ".example");
        return new CriterionRow(criterion.id(),
                Messages.t("onboarding.intro.criterion." + criterion.id()),
                answers.criteria().contains(criterion.id()),
                parseExample(example));
    }

    /**
     * Splits an example string into ordered segments. {@code [-bad-]} marks the condemned version,
     * {@code [+good+]} its replacement, anything outside is plain. A null input is treated as empty.
     */
    public static List<ExampleSegment> parseExample(String raw) {
        String text = raw == null ? "" : raw;
        Matcher matcher = EXAMPLE_MARKER.matcher(text);
        List<ExampleSegment> segments = new ArrayList<>();
        int last = 0;
        while (matcher.find()) {
            // Emits the plain text between the previous marker and this one, possibly empty, in
            // which case addPlain drops it.
            addPlain(segments, text.substring(last, matcher.start()));
            // Group 1 is non-null only when the "[-...-]" branch matched.
            boolean bad = matcher.group(1) != null;
            String inner = bad ? matcher.group(1) : matcher.group(2);
            segments.add(new ExampleSegment(inner, bad ? ExampleSegment.Kind.BAD : ExampleSegment.Kind.GOOD));
            last = matcher.end();
        }
        // Trailing text after the last marker, or the whole string when there was no marker.
        addPlain(segments, text.substring(last));
        // Only reached for an empty or null input, which yields a single empty PLAIN segment so
        // the row always has at least one.
        if (segments.isEmpty()) {
            segments.add(new ExampleSegment(text, ExampleSegment.Kind.PLAIN));
        }
        return List.copyOf(segments);
    }

    private static void addPlain(List<ExampleSegment> segments, String text) {
        if (!text.isEmpty()) {
            segments.add(new ExampleSegment(text, ExampleSegment.Kind.PLAIN));
        }
    }

    /** True when none of the criteria the user ticked maps to an enrichment field. */
    public boolean noEnrichCriteria() {
        // Also true when no criterion is ticked at all.
        return answers.criteriaSet().stream().noneMatch(c -> c.enrichField().isPresent());
    }

    /** True when the user ticked every criterion. */
    public boolean allCriteria() {
        // Compares sizes only, so this relies on criteriaSet holding distinct values of the enum.
        return answers.criteriaSet().size() == OnboardingCriterion.values().length;
    }

    public boolean recapAsksPath() {
        return recap != null && recap.lines().stream().anyMatch(RecapLine::askRekordboxPath);
    }

    /** Recap title: source and enrichment lists interpolate the joined names, others are fully static. */
    public String recapTitle(RecapLine line) {
        String key = line.key() + ".title";
        // Only these two keys take a joined list as an argument in the title; all other titles are
        // formatted with no argument.
        if (SOURCES_SOME_KEY.equals(line.key()) || ENRICH_SOME_KEY.equals(line.key())) {
            return Messages.t(key, joined(line.items()));
        }
        return Messages.t(key);
    }

    /** Recap detail text: criteria are translated to their labels before the join. */
    public String recapDetail(RecapLine line) {
        String key = line.key() + ".detail";
        // Criteria lines carry ids, which are turned into labels before joining; other detail
        // texts take no argument.
        if (CRITERIA_SOME_KEY.equals(line.key())) {
            List<String> labels = line.items().stream()
                    .map(id -> Messages.t("onboarding.intro.criterion." + id))
                    .toList();
            return Messages.t(key, joined(labels));
        }
        return Messages.t(key);
    }

    private static String joined(List<String> names) {
        return RecapBuilder.join(names, Messages.t("onboarding.intro.recap.and"));
    }

    private boolean hasShop(String id) {
        // Picking "none" hides every shop selection, even if shop ids are still stored in the
        // answers.
        return !answers.shopsNone() && answers.shops().contains(id);
    }

    private static Tile tile(String id, String label, boolean selected, String imageSrc, String faClass,
            String letter, String brand) {
        return new Tile(id, label, selected, imageSrc, faClass, letter, brand);
    }

    public record Tile(String id, String label, boolean selected, String imageSrc, String faClass, String letter,
            String brand, boolean comingSoon) {
        // Not coming soon unless stated otherwise.
        public Tile(String id, String label, boolean selected, String imageSrc, String faClass, String letter,
                String brand) {
            // Defaults comingSoon to false, so only softwareTiles() ever produces a coming-soon
            // tile.
            this(id, label, selected, imageSrc, faClass, letter, brand, false);
        }
    }

    /**
     * A criterion row. {@code id} is the stable {@link OnboardingCriterion} id; {@code label} the headline;
     * {@code example} the example split into semantic segments.
     */
    public record CriterionRow(String id, String label, boolean selected, List<ExampleSegment> example) {}

    /** A section header followed by its criterion rows. */
    public record CriteriaGroup(String heading, List<CriterionRow> rows) {}

    /** One span of a parsed criterion example — plain prose, condemned version, or its replacement. */
    public record ExampleSegment(String text, Kind kind) {
        public enum Kind { PLAIN, BAD, GOOD }
    }

    /** An enrichment plugin rendered as a card with its contribution chips. */
    public record PluginCard(String id, String name, boolean selected, boolean locked, boolean recommended,
            boolean alreadyActive, boolean needsConnection, boolean needsInstall, Tile mark, List<Cap> caps) {}

    /** One contribution chip for an enrichment plugin. */
    public record Cap(String label, boolean on, String title, String criterion) {}
}
