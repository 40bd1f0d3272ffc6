/*
 * Renders the onboarding dialog shell and delegates its inner content to the screen fragment,
 * passing the same view through. renderMap only pulls the view from the map.
 */
package gg.jte.generated.precompiled.onboarding;

/**
 * The onboarding modal (styled as the confirm dialog, with hx-select=unset) with the
 * screen body inside #onboarding-dialog-body.
 */
public final class Jte_dialogGenerated {
	public static final String JTE_NAME = "onboarding/_dialog.jte";
	public static final int[] JTE_LINE_INFO = {0,0,1,0,0,0,0,0,0,5,5,5,5,5,5,5,5,5,6,6,8,0,0,3,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, fr.zalritia.diggo.lib.web.OnboardingView view) {
		jteOutput.writeContent("\n<dialog id=\"onboarding-dialog\" class=\"diggo-confirm-dialog onb-dialog\" aria-modal=\"true\"");
		String ariaLabel = fr.zalritia.diggo.lib.web.Messages.t("onboarding.intro.aria");
		// The translated label is looked up once. The whole aria-label attribute is left out when
		// isAttributeRendered rejects that value.
		if (gg.jte.runtime.TemplateUtils.isAttributeRendered(ariaLabel)) {
			jteOutput.writeContent(" aria-label=\"");
			jteOutput.setContext("dialog", "aria-label");
			jteOutput.writeUserContent(ariaLabel);
			jteOutput.setContext("dialog", null);
			jteOutput.writeContent("\"");
		}
		// hx-target and innerHTML make htmx swaps from inside the dialog replace only the body
		// div. The dialog element and its attributes stay in place between screens.
		jteOutput.writeContent(" hx-boost=\"false\" hx-select=\"unset\" hx-target=\"#onboarding-dialog-body\" hx-swap=\"innerHTML\">\n    <div id=\"onboarding-dialog-body\">");
		gg.jte.generated.precompiled.onboarding.Jte_screenGenerated.render(jteOutput, jteHtmlInterceptor, view);
		jteOutput.writeContent("</div>\n</dialog>\n");
	}
	/**
	 * A missing "view" key passes null on to the screen fragment unchanged.
	 */
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		fr.zalritia.diggo.lib.web.OnboardingView view = (fr.zalritia.diggo.lib.web.OnboardingView)params.get("view");
		render(jteOutput, jteHtmlInterceptor, view);
	}
}
