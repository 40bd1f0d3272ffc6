package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.DiggoscoreFamilySettings;
import fr.zalritia.diggo.core.license.LicenseStatus;
import fr.zalritia.diggo.core.onboarding.EnrichRecommender;
import fr.zalritia.diggo.core.onboarding.OnboardingAnswers;
import fr.zalritia.diggo.core.onboarding.OnboardingApplier;
import fr.zalritia.diggo.core.onboarding.OnboardingCriterion;
import fr.zalritia.diggo.core.onboarding.OnboardingPlanner;
import fr.zalritia.diggo.core.onboarding.OnboardingState;
import fr.zalritia.diggo.core.onboarding.RekordboxProbe;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoscoreSettings;
import fr.zalritia.diggo.lib.settings.OnboardingSettings;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Javalin handler for the first-run welcome wizard's HTTP surface.
 *
 * <p>Holds no view-building logic of its own: {@link OnboardingView} owns the
 * pure state→view mapping and wizard navigation. This handler's job is the
 * HTTP-shaped half — read request state ({@link OnboardingAnswers} parsing,
 * layout choice via {@code HX-Request}), delegate to the right collaborator
 * ({@link EnrichRecommender} to compute a fresh proposal each turn,
 * {@link OnboardingLicenseActivator} / {@link LibraryPathService} for the
 * side-effecting steps that have their own error vocabulary, {@link
 * OnboardingApplier} to persist), then render the {@code _screen.jte} fragment
 * (htmx swap) or the full {@code page.jte} (direct navigation).</p>
 */
final class OnboardingWebHandler {

    private static final Logger log = LoggerFactory.getLogger(OnboardingWebHandler.class);

    private static final String HX_REQUEST = "HX-Request";

    private final TemplateEngine templates;
    private final Supplier<DiggoSettings> settings;
    private final Supplier<LicenseStatus> licenseStatus;
    private final OnboardingLicenseActivator activator;
    private final OnboardingApplier applier;
    private final RekordboxProbe probe;
    private final LibraryPathService libraryPath;
    private final EnrichRecommender recommender;

    OnboardingWebHandler(TemplateEngine templates,
                         Supplier<DiggoSettings> settings,
                         Supplier<LicenseStatus> licenseStatus,
                         OnboardingLicenseActivator activator,
                         OnboardingApplier applier,
                         RekordboxProbe probe,
                         LibraryPathService libraryPath,
                         EnrichRecommender recommender) {
        this.templates = templates;
        this.settings = settings;
        this.licenseStatus = licenseStatus;
        this.activator = activator;
        this.applier = applier;
        this.probe = probe;
        this.libraryPath = libraryPath;
        this.recommender = recommender;
    }

    /**
     * Returns null when OnboardingState says the wizard is not due. Otherwise it opens on step 0
     * with the default answers, plus Rekordbox when the probe finds it.
     */
    OnboardingView initialViewIfDue() {
        if (!OnboardingState.shouldShow(settings.get())) {
            return null;
        }
        boolean found = probe.found();
        OnboardingAnswers initial = initialAnswers(found);
        return OnboardingView.of(0, initial, showLicenseStep(), found, null, null,
                recommender.recommend(initial, settings.get()), null);
    }

    /**
     * The wizard reopened on demand, pre-filled from the stored settings.
     * Unlike {@link #initialViewIfDue} this ignores the completion flag and
     * always opens on the first step.
     */
    OnboardingView reopenView() {
        // Each request calls the probe again, so a Rekordbox library that appears between calls is
        // picked up.
        boolean found = probe.found();
        // Show the stored settings rather than the defaults, so a criterion
        // that is already on counts as chosen.
        OnboardingAnswers answers = rememberedAnswers(settings.get().getOnboarding(), initialAnswers(found),
                settings.get().getDiggoscore(), recommender.activePlugins(settings.get()));
        return buildView(0, answers, recommender.recommend(answers, settings.get()), found, null, null,
                EnrichRecommender.criteriaSignature(answers));
    }

    void handleGet(Context ctx) {
        // Top-level navigation to /onboarding renders the whole page around
        // the partial. htmx swap requests carry the HX-Request header and
        // fetch just the inner partial, so the wizard doesn't nest inside itself.
        boolean found = probe.found();
        OnboardingAnswers initial = initialAnswers(found);
        // A missing, unparsable or out-of-range step query falls back to step 0.
        int requested = parseStepOrDefault(ctx.queryParam("step"), 0);
        boolean showLicense = showLicenseStep();
        EnrichRecommender.Proposal proposal = recommender.recommend(initial, settings.get());
        // No signature is carried on a fresh GET. Because the computed signature never equals
        // null, the plugin ticks are always reset to the proposal's preselection.
        OnboardingAnswers answers = reconcile(initial, null, proposal);
        // The step is resolved against whether a proposal exists and whether the licence step
        // shows, so the rendered step may differ from the one requested.
        int step = OnboardingView.resolveStep(requested, 0, !proposal.isEmpty(), showLicense);
        log.debug("Onboarding dialog opened at step {}", step);
        OnboardingView view = buildView(step, answers, proposal, found, null, null,
                EnrichRecommender.criteriaSignature(answers));
        Map<String, Object> params = Map.of("view", view);
        if (isHtmx(ctx)) {
            JteRenderer.render(templates, ctx, "onboarding/_screen.jte", params);
        } else {
            JteRenderer.render(templates, ctx, "onboarding/page.jte", params);
        }
    }

    void handleStep(Context ctx) {
        int target;
        try {
            // Steps run 0 to 6. A non-numeric or out-of-range target is answered with 400 and
            // nothing is rendered.
            target = Integer.parseInt(ctx.pathParam("step"));
        } catch (NumberFormatException e) {
            ctx.status(400).result(Messages.t("error.generic"));
            return;
        }
        if (target < 0 || target > 6) {
            ctx.status(400).result(Messages.t("error.generic"));
            return;
        }
        // The step the user came from is read from the form and defaults to 0 under the same 0 to
        // 6 rule.
        int from = parseStepOrDefault(ctx.formParam("step"), 0);
        boolean showLicense = showLicenseStep();
        OnboardingAnswers parsed = parseAnswers(ctx);
        // The proposal is recomputed from the posted answers each turn, so it always reflects the
        // current criteria.
        EnrichRecommender.Proposal proposal = recommender.recommend(parsed, settings.get());
        int step = OnboardingView.resolveStep(target, from, !proposal.isEmpty(), showLicense);
        log.debug("Onboarding step {} requested from {}", step, from);
        // Posted ticks survive only when the form's enrichFor still matches the criteria. Changing
        // a criterion resets them to the new preselection.
        OnboardingAnswers answers = reconcile(parsed, ctx.formParam("enrichFor"), proposal);
        OnboardingView view = buildView(step, answers, proposal, probe.found(),
                ctx.formParam("rekordboxPath"), null, EnrichRecommender.criteriaSignature(answers));
        JteRenderer.render(templates, ctx, "onboarding/_screen.jte", Map.of("view", view));
    }

    void handleLicense(Context ctx) {
        String key = ctx.formParam("licenseKey");
        key = key == null ? "" : key.strip();
        String error;
        int step;
        // A blank key never reaches the activator and keeps the user on step 5, the licence step.
        if (key.isEmpty()) {
            error = Messages.t("error.license_key_required");
            step = 5;
        } else {
            Optional<String> rejected = activator.activate(key);
            if (rejected.isPresent()) {
                // The activator returns a message key, which is translated here.
                error = Messages.t(rejected.get());
                step = 5;
                log.debug("Onboarding licence key refused");
            } else {
                error = null;
                // Only an accepted key moves the wizard on to step 6.
                step = 6;
                log.debug("Onboarding licence key accepted");
            }
        }
        // The licence swap hx-posts the whole wizard form, so the user's
        // answers from earlier steps survive the round-trip — rebuild them
        // from the request so the re-rendered step shows a faithful
        // summary instead of empty labels.
        OnboardingAnswers parsed = parseAnswers(ctx);
        EnrichRecommender.Proposal proposal = recommender.recommend(parsed, settings.get());
        OnboardingAnswers answers = reconcile(parsed, ctx.formParam("enrichFor"), proposal);
        OnboardingView view = buildView(step, answers, proposal, probe.found(),
                ctx.formParam("rekordboxPath"), error, EnrichRecommender.criteriaSignature(answers));
        JteRenderer.render(templates, ctx, "onboarding/_screen.jte", Map.of("view", view));
    }

    void handleRekordboxPath(Context ctx) {
        // Render just the Rekordbox status fragment for the typed path, so the
        // surrounding wizard survives the swap.
        OnboardingView view = OnboardingView.of(0,
                OnboardingAnswers.defaults(), true, false,
                ctx.formParam("rekordboxPath"), null);
        Map<String, Object> params = new HashMap<>();
        params.put("found", view.rekordboxPathFound());
        JteRenderer.render(templates, ctx, "onboarding/_rekordbox_status.jte", params);
    }

    void handleFinish(Context ctx) {
        OnboardingAnswers answers = parseAnswers(ctx);
        DiggoSettings current = settings.get();
        // Null means there is no typed path to apply, and finishing goes straight on.
        String typed = typedPathToApply(ctx, answers, current);
        if (typed != null) {
            Optional<String> error = libraryPath.applyRekordboxPath(current, typed);
            if (error.isPresent()) {
                // The typed folder is wrong — keep the wizard open on the
                // final step with the reason, instead of closing it
                // around a path that fixes nothing.
                OnboardingView view = buildView(6, answers,
                        recommender.recommend(answers, current), probe.found(), typed, error.get(),
                        EnrichRecommender.criteriaSignature(answers));
                JteRenderer.render(templates, ctx, "onboarding/_screen.jte", Map.of("view", view));
                return;
            }
            log.debug("Welcome dialog applied a typed Rekordbox path");
        }
        boolean found = probe.found();
        // A next value in the query string takes precedence over one in the form.
        String next = ctx.queryParam("next");
        if (next == null) {
            next = ctx.formParam("next");
        }
        try {
            // The second argument is false only when the user heads to settings. The planner gets
            // every plugin id the recommender proposed for these answers.
            applier.apply(OnboardingPlanner.plan(answers, current, found, proposedEnrichIds(answers, current)),
                    !"settings".equals(next));
        } catch (IOException e) {
            WebWriteExceptions.generic(ctx, log, e);
            return;
        }
        // Only "settings" sends the user to the settings page. Any other value, or none, goes to
        // the home page.
        redirect(ctx, "settings".equals(next) ? "/settings" : "/");
    }

    /**
     * Every plugin id the recommender proposed for this exact answer set,
     * recommended or not.
     */
    private Set<String> proposedEnrichIds(OnboardingAnswers answers, DiggoSettings current) {
        // The proposal is recomputed from the same answers the planner receives, so the id set
        // matches what the user was shown.
        EnrichRecommender.Proposal proposal = recommender.recommend(answers, current);
        Set<String> ids = new HashSet<>();
        proposal.recommended().forEach(e -> ids.add(e.plugin().id()));
        proposal.others().forEach(e -> ids.add(e.plugin().id()));
        return ids;
    }

    /**
     * The typed Rekordbox folder to apply, or {@code null} when there is none,
     * Rekordbox wasn't selected or is already found, the typed folder holds no
     * Rekordbox library, or the filesystem provider is configured.
     */
    private String typedPathToApply(Context ctx, OnboardingAnswers answers, DiggoSettings current) {
        String path = OnboardingView.normalizePath(ctx.formParam("rekordboxPath"));
        // A typed path is ignored unless Rekordbox was chosen and the automatic probe found
        // nothing.
        if (path == null || !answers.hasSoftware("rekordbox") || probe.found()) {
            return null;
        }
        try {
            // Path.of throws InvalidPathException on malformed text. Such a path is treated as
            // holding no library rather than failing the request.
            if (!probe.found(Path.of(path))) {
                return null;
            }
        } catch (InvalidPathException e) {
            return null;
        }
        List<String> providers = current.getLibrary().getProviders();
        // The provider list may be null, which counts as no filesystem provider.
        if (providers != null && providers.contains("filesystem")) {
            return null;
        }
        return path;
    }

    void handleDismiss(Context ctx) {
        try {
            applier.dismiss();
        } catch (IOException e) {
            WebWriteExceptions.generic(ctx, log, e);
            return;
        }
        redirect(ctx, "/");
    }

    // -- shared helpers --

    private static void redirect(Context ctx, String url) {
        // htmx requests navigate away through the HX-Redirect header;
        // plain requests get a 303 redirect.
        if (isHtmx(ctx)) {
            // A 3xx would be followed silently by the browser's XHR before htmx sees it. htmx gets
            // a 200 with HX-Redirect and navigates itself.
            ctx.status(200).header("HX-Redirect", url);
        } else {
            // 303 makes the browser follow with a GET, so a finishing POST is not resent.
            ctx.status(303).header("Location", url);
        }
    }

    private static boolean isHtmx(Context ctx) {
        // Only the exact value "true" counts. A missing header means a plain navigation.
        return "true".equals(ctx.header(HX_REQUEST));
    }

    private OnboardingView buildView(int step, OnboardingAnswers answers,
                                     EnrichRecommender.Proposal proposal,
                                     boolean found, String rekordboxPath, String licenseError,
                                     String enrichFor) {
        return OnboardingView.of(step, answers, showLicenseStep(), found, rekordboxPath, licenseError,
                proposal, enrichFor);
    }

    /**
     * Resets the plugin ticks to the fresh proposal when the answers' criteria
     * signature differs from the one the form carried; otherwise keeps the
     * answers as posted, so the user's ticks survive a plain navigation.
     */
    private static OnboardingAnswers reconcile(OnboardingAnswers answers, String carriedFor,
                                               EnrichRecommender.Proposal proposal) {
        // The computed signature must be non-null. A null carriedFor never matches, so it always
        // resets the ticks.
        if (EnrichRecommender.criteriaSignature(answers).equals(carriedFor)) {
            return answers;
        }
        return answers.withEnrichPlugins(proposal.preselectedIds());
    }

    /** Whether the licence stage is part of this user's wizard at all. Computed per call rather than
     * cached. */
    private boolean showLicenseStep() {
        return OnboardingState.showLicenseStep(licenseStatus.get());
    }

    // -- private app state (no view-building logic — see class doc) --

    /**
     * The wizard's starting answers: the default selection, plus Rekordbox on
     * the software step when it was found.
     */
    private static OnboardingAnswers initialAnswers(boolean rekordboxFound) {
        OnboardingAnswers defaults = OnboardingAnswers.defaults();
        if (!rekordboxFound) {
            return defaults;
        }
        // Rekordbox replaces the default software list rather than being added to it.
        return new OnboardingAnswers(List.of("rekordbox"), defaults.softwareOther(), defaults.shops(),
                defaults.shopsNone(), defaults.shopsOther(), defaults.criteria());
    }

    /**
     * The wizard's answers rebuilt from the stored settings: {@code onboarding}
     * for software/shops (software falls back to {@code initial} when none was
     * stored), the criteria whose families are all included in
     * {@code diggoscore}, and the currently active enrichment plugins.
     */
    static OnboardingAnswers rememberedAnswers(OnboardingSettings stored, OnboardingAnswers initial,
                                               DiggoscoreSettings diggoscore,
                                               List<String> activeEnrichPlugins) {
        // An empty stored software list counts as never answered, so the initial software answers
        // are used instead.
        boolean software = !stored.getSoftware().isEmpty();
        List<String> criteria = new ArrayList<>();
        for (OnboardingCriterion criterion : OnboardingCriterion.values()) {
            // allMatch is true on an empty stream, so a criterion with no families always counts
            // as chosen.
            boolean allOn = criterion.families().stream()
                    .allMatch(family -> DiggoscoreFamilySettings.isIncluded(diggoscore, family));
            if (allOn) {
                criteria.add(criterion.id());
            }
        }
        // Shops come from the stored settings even when they are empty. Only software falls back.
        return new OnboardingAnswers(software ? stored.getSoftware() : initial.software(),
                software ? stored.getSoftwareOther() : initial.softwareOther(),
                stored.getShops(), stored.isShopsNone(), stored.getShopsOther(), criteria,
                activeEnrichPlugins);
    }

    private static int parseStepOrDefault(String raw, int defaultStep) {
        if (raw == null) {
            return defaultStep;
        }
        try {
            int s = Integer.parseInt(raw.strip());
            // Surrounding whitespace is stripped. Values outside 0 to 6 use the default instead of
            // being clamped.
            return s >= 0 && s <= 6 ? s : defaultStep;
        } catch (NumberFormatException e) {
            return defaultStep;
        }
    }

    private static OnboardingAnswers parseAnswers(Context ctx) {
        // shopsNone is true only for the exact value "true". Unchecked boxes send nothing and
        // become false.
        return new OnboardingAnswers(
                ctx.formParams("software"),
                ctx.formParam("softwareOther"),
                ctx.formParams("shops"),
                "true".equals(ctx.formParam("shopsNone")),
                ctx.formParam("shopsOther"),
                ctx.formParams("criteria"),
                ctx.formParams("enrichPlugins"));
    }
}
