package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.cleaning.CleaningActionKind;
import fr.zalritia.diggo.core.cleaning.CleanupAdvice;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * The <em>DiggoScore advice</em> block of the cleanup hub: a focal card for the factor that drags
 * the score down the most, and another for the easiest win. Built from the domain
 * {@link CleanupAdvice} and labels translated for display.
 */
public record CleanupAdviceView(AdviceCard drag, AdviceCard easy) {

	/**
	 * One card.
	 *
	 * @param kind           {@code "drag"}, {@code "easy"} or {@code "clean"} (perfect score)
	 * @param heading        small uppercase eyebrow; {@code null} on the "clean" banner
	 * @param body           the explanation line
	 * @param href           where the card leads, or {@code null} for a plain informational card
	 * @param cta            the action wording, ignored when {@code href} is blank
	 */
	public record AdviceCard(String kind, String heading, String body, String href, String cta) {
		/**
		 * A card counts as linked only with a non-blank href, so an empty or whitespace link
		 * renders as a plain card and its cta is dropped.
		 */
		public boolean linked() {
			return href != null && !href.isBlank();
		}
	}

	/** Whether there is nothing to show at all (no card and no clean banner). */
	public boolean empty() {
		// The clean banner is stored in the drag slot, so a perfect score is never empty.
		return drag == null && easy == null;
	}

	/** Whether the block holds at most one card. */
	public boolean single() {
		// True for an empty view as well, since both cards are then null.
		return drag == null || easy == null;
	}

	/**
	 * Builds the view for the advice, or a view {@link #empty()} when there is nothing to show
	 * (no advice, no clean message, no drag factor and no easy win).
	 */
	public static CleanupAdviceView of(CleanupAdvice advice) {
		if (advice == null) {
			return new CleanupAdviceView(null, null);
		}
		AdviceCard dragCard = null;
		// The clean banner wins over drag factors, so when it shows, no drag card is built even if
		// factors exist.
		if (advice.showCleanMessage()) {
			dragCard = new AdviceCard("clean", null, Messages.t("cleanup.advice.clean"), null, null);
		} else if (!advice.drag().isEmpty()) {
			// Only the first factor decides where the drag card leads; the others appear in its
			// text only.
			CleanupAdvice.Card first = advice.drag().getFirst();
			dragCard = new AdviceCard("drag",
					Messages.t("cleanup.advice.drag_heading"),
					advice.drag().stream()
							.map(CleanupAdviceView::formatFactor)
							.collect(Collectors.joining(" · ")),
					href(first),
					Messages.t("action.open"));
		}
		AdviceCard easyCard = advice.easyWin().map(CleanupAdviceView::easyCard).orElse(null);

		// Both cards missing collapses to the same empty view as a null advice.
		if (dragCard == null && easyCard == null) {
			return new CleanupAdviceView(null, null);
		}
		return new CleanupAdviceView(dragCard, easyCard);
	}

	private static AdviceCard easyCard(CleanupAdvice.Card card) {
		// The switch has no default, so a new effort value fails to compile here until it gets its
		// own message key.
		String key = switch (card.effort()) {
			case REVIEW -> "cleanup.advice.easy.review";
			case PREVIEW -> "cleanup.advice.easy.preview";
			case ONE_CLICK -> "cleanup.advice.easy.one_click";
		};
		return new AdviceCard("easy",
				Messages.t("cleanup.advice.easy_heading"),
				Messages.t(key, CleaningViewMapper.translateIssueLabel(card.label()), card.count()),
				href(card),
				Messages.t("action.open"));
	}

	private static String formatFactor(CleanupAdvice.Card card) {
		String label = CleaningViewMapper.translateIssueLabel(card.label());
		// Factors flagged noPercent show a count instead of a percentage.
		return card.noPercent()
				? Messages.t("cleanup.advice.drag.count", label, card.count())
				: Messages.t("home.diggoscore.factor", label, card.percent());
	}

	/**
	 * Resolves where an advice card leads: the rename wizard, the enrichment wizard, the card's own
	 * link, or the tracks table with a pre-filled search.
	 */
	static String href(CleanupAdvice.Card card) {
		if (card == null) {
			return null;
		}
		// Rename and the enrich actions take precedence over the card's own link and query.
		if (card.action() == CleaningActionKind.RENAME) {
			return "/cleanup/rename?start=confirm";
		}
		String enrichHref = enrichHref(card.action());
		if (enrichHref != null) {
			return enrichHref;
		}
		if (card.linkPath() != null && !card.linkPath().isBlank()) {
			return card.linkPath();
		}
		if (card.query() != null && !card.query().isBlank()) {
			// The query is URL-encoded as UTF-8, so spaces become "+", and from=cleanup marks
			// where the user came from.
			return "/tracks?q=" + URLEncoder.encode(card.query(), StandardCharsets.UTF_8) + "&from=cleanup";
		}
		return null;
	}

	private static String enrichHref(CleaningActionKind action) {
		EnrichWizardFilter filter = switch (action) {
			case ENRICH_NO_GENRE -> EnrichWizardFilter.NO_GENRE;
			case ENRICH_NO_YEAR -> EnrichWizardFilter.NO_YEAR;
			// Any other action yields null so that href falls through to the link path or the
			// query.
			default -> null;
		};
		if (filter == null) {
			return null;
		}
		return "/enrich/start?filter=" + filter.queryKey();
	}
}
