/*
 * Builds the banner markup from an OnboardingView, reading step, showCounter, counter, total and
 * segmentOn from it. The step picks exactly one icon in an if/else chain, and the counter span
 * appears only when showCounter is true. The meter loop asks segmentOn once per index from 0 to
 * total minus 1. Everything but the counter text is static markup, and the art and the meter are
 * hidden from assistive technology.
 */
package gg.jte.generated.precompiled.onboarding;

/**
 * The onboarding banner: a wave graphic, an icon for the current step, an optional step
 * counter, and a progress meter with one segment per step.
 */
public final class Jte_bannerGenerated {
	public static final String JTE_NAME = "onboarding/_banner.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,10,10,12,12,14,14,16,16,18,18,20,20,22,22,24,24,26,26,27,27,27,28,28,30,30,31,31,31,31,32,32,35,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.OnboardingView view) {
		jteOutput.writeContent("\n<div class=\"onb-banner\">\n    <div class=\"onb-banner__art\" aria-hidden=\"true\">\n        <svg class=\"onb-wave\" aria-hidden=\"true\" viewBox=\"0 0 760 120\" preserveAspectRatio=\"none\"><path d=\"M24 52V68M44 42V78M64 48V72M84 32V88M104 44V76M124 26V94M144 38V82M164 22V98M184 34V86M204 46V74M224 30V90M244 40V80M264 50V70M284 44V76M736 52V68M716 42V78M696 48V72M676 32V88M656 44V76M636 26V94M616 38V82M596 22V98M576 34V86M556 46V74M536 30V90M516 40V80M496 50V70M476 44V76\"/></svg>\n    </div>\n    <div class=\"onb-banner-badge\">\n        ");
		// Steps 0 through 5 each get their own icon; any other value, including negatives and
		// anything above 5, falls through to the last branch's icon.
		if (view.step() == 0) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><circle cx=\"18\" cy=\"18\" r=\"14\"/><circle cx=\"18\" cy=\"18\" r=\"5\"/><circle cx=\"18\" cy=\"18\" r=\"1\"/></svg>\n        ");
		} else if (view.step() == 1) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><rect x=\"3\" y=\"9\" width=\"30\" height=\"18\" rx=\"3\"/><circle cx=\"12\" cy=\"18\" r=\"4.5\"/><circle cx=\"24\" cy=\"18\" r=\"4.5\"/></svg>\n        ");
		} else if (view.step() == 2) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><path d=\"M14 25V9l14-3v16\"/><circle cx=\"11\" cy=\"25\" r=\"3\"/><circle cx=\"25\" cy=\"22\" r=\"3\"/></svg>\n        ");
		} else if (view.step() == 3) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><path d=\"M8 6v24M18 6v24M28 6v24\"/><rect x=\"5\" y=\"12\" width=\"6\" height=\"5\" rx=\"1.5\"/><rect x=\"15\" y=\"21\" width=\"6\" height=\"5\" rx=\"1.5\"/><rect x=\"25\" y=\"9\" width=\"6\" height=\"5\" rx=\"1.5\"/></svg>\n        ");
		} else if (view.step() == 4) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><path d=\"M18 5l3 8 8 3-8 3-3 8-3-8-8-3 8-3z\"/></svg>\n        ");
		} else if (view.step() == 5) {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><circle cx=\"11\" cy=\"18\" r=\"6\"/><path d=\"M17 18h14M26 18v5M31 18v4\"/></svg>\n        ");
		} else {
			jteOutput.writeContent("\n            <svg class=\"onb-icon\" aria-hidden=\"true\" viewBox=\"0 0 36 36\"><circle cx=\"18\" cy=\"18\" r=\"14\"/><path d=\"M11.5 18.5l5 5 9-10\"/></svg>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n    ");
		// Counter and total are both format arguments, so for counter 2 and total 6 the message
		// receives (2, 6); the counter is not checked against the total here.
		if (view.showCounter()) {
			jteOutput.writeContent("\n        <span class=\"onb-counter\">");
			jteOutput.setContext("span", null);
			jteOutput.writeUserContent(fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.counter", view.counter(), view.total()));
			jteOutput.writeContent("</span>\n    ");
		}
		jteOutput.writeContent("\n    <div class=\"onb-segments\" aria-hidden=\"true\">\n        ");
		// The loop runs total times, so a total of 0 or less leaves the segments container empty;
		// for total 4 with segmentOn true at 0 and 1, two of the four spans get the on modifier.
		for (int i = 0; i < view.total(); i++) {
			jteOutput.writeContent("\n            <span class=\"onb-segment");
			// The modifier is written inside the class attribute, so the context switches to
			// attribute escaping and is reset to element context before the closing quote.
			jteOutput.setContext("span", "class");
			// The leading space keeps the modifier apart from the base class name; an off segment
			// adds nothing, leaving just "onb-segment".
			jteOutput.writeUserContent(view.segmentOn(i) ? " onb-segment--on" : "");
			jteOutput.setContext("span", null);
			jteOutput.writeContent("\"></span>\n        ");
		}
		jteOutput.writeContent("\n    </div>\n</div>\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing "view" entry passes null, and render then fails on the first view.step() call.
		fr.zalritia.diggo.lib.web.OnboardingView view = (fr.zalritia.diggo.lib.web.OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
