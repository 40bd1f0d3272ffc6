package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.LlmSettingsKeys;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderSettingsViewContext;
import fr.zalritia.diggo.lib.settings.CredentialMasker;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.wiring.ProviderCredentialBridge;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shared view-model builders for the LLM provider settings cards, driven by each
 * {@link ExternalProvider}'s {@link ProviderCatalogInfo}.
 */
public final class LlmCardViews {

  private LlmCardViews() {}

  /**
   * The view context for a provider settings card: its masked API key (never the raw secret), the
   * model / base-URL option values, and the i18n labels it needs.
   */
  public static ProviderSettingsViewContext viewContext(ExternalProvider provider, DiggoSettings settings) {
    String id = provider.id();
    // Only the masked form reaches the view; the raw key is never put into values.
    String masked =
        CredentialMasker.masked(
            ProviderCredentialBridge.get(id, "apiKey", settings.getCredentials()));
    Map<String, String> values = new LinkedHashMap<>();
    values.put("credential.apiKey.masked", masked == null ? "" : masked);
    // A null masked value means no key is saved, so "saved" is "false".
    values.put("credential.apiKey.saved", String.valueOf(masked != null));
    values.put("option.model", orEmpty(settings.pluginOption(id, "model")));
    values.put("option.baseUrl", orEmpty(settings.pluginOption(id, "baseUrl")));

    // Shared labels plus the provider-specific ones (settings.chat.<id>.*).
    Map<String, String> labels = new LinkedHashMap<>();
    labels.put("model", Messages.t("settings.chat.model"));
    labels.put("clear", Messages.t("settings.cred.clear"));
    // Provider labels are added after the shared ones, so a provider key of "model" or "clear"
    // overrides the shared label.
    labels.putAll(Messages.withPrefix("settings.chat." + id + "."));

    return new ProviderSettingsViewContext(values, labels, 0);
  }

  /** The provider's catalog icon class, or empty when it has no catalog info. */
  static String logoUrl(ExternalProvider provider) {
    // Despite the name, this returns the catalog icon class, not a URL.
    return provider.catalogInfo().map(ProviderCatalogInfo::iconClass).orElse("");
  }

  /** The qualified settings keys of the provider's required credentials. */
  static List<String> requiredFields(ExternalProvider provider) {
    return requiredCredentials(provider).stream()
        .map(field -> LlmSettingsKeys.credentialField(provider.id(), field.key()))
        .toList();
  }

  /** True when every required credential of the provider is saved. */
  static boolean configured(ExternalProvider provider, DiggoSettings settings) {
    // A provider with no required credentials, or no catalog info, counts as configured, since
    // allMatch on an empty stream is true.
    return requiredCredentials(provider).stream()
        .allMatch(
            field -> {
              String value = ProviderCredentialBridge.get(provider.id(), field.key(), settings.getCredentials());
              // Blank values count as unsaved, same as null.
              return value != null && !value.isBlank();
            });
  }

  private static List<ProviderCredentialField> requiredCredentials(ExternalProvider provider) {
    return provider
        .catalogInfo()
        .map(ProviderCatalogInfo::credentialFields)
        .orElse(List.of()).stream()
        .filter(ProviderCredentialField::required)
        .toList();
  }

  private static String orEmpty(String value) {
    return value == null ? "" : value;
  }
}
