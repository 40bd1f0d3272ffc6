package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * The in-page player scripts of the providers. Delegates to
 * {@link ProviderWebMount#playerScriptUrls()}.
 */
public final class ProviderPlayerScripts {

  private ProviderPlayerScripts() {
  }

  /** The provider player script URLs to embed in a page. */
  public static List<String> urls() {
    // A new mount is built on every call, so the list reflects the current providers.
    return new ProviderWebMount().playerScriptUrls();
  }
}
