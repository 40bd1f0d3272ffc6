package gg.jte.generated.precompiled.onboarding;

import fr.zalritia.diggo.lib.web.Messages;

import gg.jte.html.HtmlInterceptor;
import gg.jte.html.HtmlTemplateOutput;

import java.util.Map;

/**
 * The fix mark after a criterion's example in the onboarding criteria step: a wand icon telling
 * that Diggo fixes this criterion, titled with the criterion's name
 * (onboarding.intro.criterion.&lt;id&gt;) and marked with data-criterion for the step script.
 */
public final class Jte_example_fixGenerated {
	public static final String JTE_NAME = "onboarding/_example_fix.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,5,5,5,6,0,0,0};
	public static void render(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, String criterionId) {
		// No whitespace is written around the span, so it sits right against the example text
		// before it.
		jteOutput.writeContent("<span class=\"onb-ex-fix\" data-criterion=\"");
		jteOutput.setContext("span", "data-criterion");
		jteOutput.writeUserContent(criterionId);
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\" title=\"");
		jteOutput.setContext("span", "title");
		// The key is the prefix plus the id. An id of "key" gives onboarding.intro.criterion.key,
		// and a null id gives onboarding.intro.criterion.null.
		jteOutput.writeUserContent(Messages.t("onboarding.intro.criterion." + criterionId));
		jteOutput.setContext("span", null);
		jteOutput.writeContent("\"><i class=\"fa-solid fa-wand-magic-sparkles\" aria-hidden=\"true\"></i></span>");
	}
	public static void renderMap(HtmlTemplateOutput jteOutput, HtmlInterceptor jteHtmlInterceptor, Map<String, Object> params) {
		render(jteOutput, jteHtmlInterceptor, (String)params.get("criterionId"));
	}
}
