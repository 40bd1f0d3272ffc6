package fr.zalritia.diggo.core.onboarding;

import java.util.List;

/**
 * The recap screen content.
 *
 * @param lines the rows, in screen order
 */
public record RecapView(List<RecapLine> lines) {
}
