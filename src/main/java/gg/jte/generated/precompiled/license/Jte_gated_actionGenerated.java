/*
 * Renders the license gated-action template as three line breaks; renderMap takes two string
 * parameters from a map and hands them to render.
 */
package gg.jte.generated.precompiled.license;

public final class Jte_gated_actionGenerated {
	public static final String JTE_NAME = "license/_gated_action.jte";
	public static final int[] JTE_LINE_INFO = {0,0,0,0,0,0,0,0,4,5,6,0,0,1,2,0,0,0};
	public static void render(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, String label, String buttonClass) {
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
		jteOutput.writeContent("\n");
	}
	public static void renderMap(gg.jte.html.HtmlTemplateOutput jteOutput, gg.jte.html.HtmlInterceptor jteHtmlInterceptor, java.util.Map<String, Object> params) {
		// A missing key yields null; a value that is not a String makes the cast throw
		// ClassCastException.
		String label = (String)params.get("label");
		String buttonClass = (String)params.get("buttonClass");
		render(jteOutput, jteHtmlInterceptor, label, buttonClass);
	}
}
