package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.onboarding.ShopCatalog;
import fr.zalritia.diggo.lib.catalog.CatalogSource;
import fr.zalritia.diggo.lib.externalsource.ProviderLogo;

/**
 * One site card of the source panel: a <b>ready</b> provider, a <b>to-connect</b> store, or a
 * <b>soon</b>-shop (chosen but without a catalogue).
 *
 * @param id          canonical store id
 * @param displayName shown card title
 * @param logo        the provider's logo; {@link ProviderLogo#NONE} when there is none
 * @param catalog     the matching catalogue source, null when there is none
 * @param state       {@link State#READY}, {@link State#TO_CONNECT} or {@link State#SOON}
 * @param showStatus whether to show the status line
 */
public record SourcePanelRow(
        String id, String displayName, ProviderLogo logo,
        CatalogSource catalog, State state, boolean showStatus) {

    /** The three card states the panel distinguishes. */
    public enum State { READY, TO_CONNECT, SOON }

    /** Compact constructor defaulting the logo, tolerating callers that omit it. */
    public SourcePanelRow {
        // Null is normalised so templates and callers can call logo methods without a null check.
        if (logo == null) {
            logo = ProviderLogo.NONE;
        }
    }

    /** Provider ready to use. */
    public boolean ready() { return state == State.READY; }

    /** Catalogued store not connected yet. */
    public boolean todo() { return state == State.TO_CONNECT; }

    /** Chosen shop without a catalogue. */
    public boolean soon() { return state == State.SOON; }

    /** Whether this provider walks the operator through an assistant. */
    public boolean hasWizard() { return SourceConnectView.hasWizard(id); }

    /** Initial of the display name, for the logo placeholder. */
    public String initial() { return ShopCatalog.initialOf(displayName); }
}
