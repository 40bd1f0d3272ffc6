package fr.zalritia.diggo.wiring;

import fr.zalritia.diggo.lib.externalsource.ExternalCapability;
import fr.zalritia.diggo.lib.externalsource.ExternalProvider;
import fr.zalritia.diggo.lib.externalsource.ExternalProviders;
import fr.zalritia.diggo.lib.externalsource.ProviderCatalogInfo;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentialField;
import fr.zalritia.diggo.lib.externalsource.ProviderCredentials;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.settings.ChatSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * llm providers selected by the chat config, with their availability
 * state and factory.
 */
public final class LlmProviders {

    private static final Logger log = LoggerFactory.getLogger(LlmProviders.class);

    /**
     * Lazily built once by defaults(); volatile so the double-checked locking below publishes a
     * fully constructed instance to other threads.
     */
    private static volatile LlmProviders defaults;

    private final List<ExternalProvider> providers;

    /**
     * Keeps only LLM-capable providers, ordered by llmPriority then id, so the order is
     * deterministic even when priorities tie; the list is unmodifiable.
     */
    private LlmProviders(List<ExternalProvider> all) {
        providers = all.stream().filter(p -> p.capabilities().contains(ExternalCapability.LLM))
                .sorted(Comparator.comparingInt(ExternalProvider::llmPriority)
                        .thenComparing(ExternalProvider::id))
                .toList();
    }

    public static LlmProviders defaults() {
        // Read the volatile field once into a local so the fast path does a single volatile read.
        LlmProviders current = defaults;
        if (current == null) {
            synchronized (LlmProviders.class) {
                // Re-check under the lock: another thread may have built the instance while this
                // one waited.
                current = defaults;
                if (current == null) {
                    current = new LlmProviders(ExternalProviders.load());
                    defaults = current;
                }
            }
        }
        return current;
    }

    public static LlmProviders of(List<ExternalProvider> providers) {
        return new LlmProviders(Objects.requireNonNull(providers, "providers"));
    }

    public List<ExternalProvider> registered() {
        return providers;
    }

    public Optional<ExternalProvider> find(String id) {
        return providers.stream().filter(p -> p.id().equals(id)).findFirst();
    }

    public List<String> ids() {
        return providers.stream().map(ExternalProvider::id).toList();
    }

    /** the catalogue card icon id for the provider, or {@code null}. */
    public String iconUrl(String id) {
        return find(id)
                .flatMap(ExternalProvider::catalogInfo)
                .map(ProviderCatalogInfo::iconClass)
                .filter(icon -> !icon.isBlank())
                .orElse(null);
    }

    /** the provider's display name, or the id when unknown. */
    public String displayName(String id) {
        return find(id).map(ExternalProvider::displayName).orElse(id);
    }

    /**
     * True only when resolve() would pick something with every availability probe answering false.
     */
    public boolean hasConfiguredProvider(DiggoSettings settings) {
        // no availability probing here: a credential-less provider only counts
        // when it is the preferred one, secret-backed ones count once configured.
        return settings != null && resolve(settings, null, id -> false).isPresent();
    }

    /** the status of an llm provider: not_configured / not_running / available;
     *  unreachable only once a probe has negatively answered for a
     *  secret-backed provider. */
    public enum State { NOT_CONFIGURED, AVAILABLE, UNREACHABLE, NOT_RUNNING }

    /** a provider's state given the current cached verdict ({@code lastVerdict}). */
    public State state(String id, DiggoSettings settings, Function<String, Boolean> lastVerdict) {
        // An unconfigured provider is never reported as available, whatever the cached verdict
        // says.
        if (!isConfigured(id, settings)) {
            return State.NOT_CONFIGURED;
        }
        Boolean verdict = lastVerdict.apply(id);
        if (Boolean.TRUE.equals(verdict)) {
            return State.AVAILABLE;
        }
        // Credential-less providers are local services: without a positive verdict they count as
        // not running, even when no probe has answered yet.
        if (isCredentialLess(id)) {
            return State.NOT_RUNNING;
        }
        // A secret-backed provider with no verdict yet (null) is optimistically available; only an
        // explicit false makes it unreachable.
        return Boolean.FALSE.equals(verdict) ? State.UNREACHABLE : State.AVAILABLE;
    }

    /** the state of every registered provider, keyed by provider id. */
    public Map<String, State> states(DiggoSettings settings, Function<String, Boolean> lastVerdict) {
        // Insertion order keeps the registered priority order for callers that render the map.
        Map<String, State> out = new LinkedHashMap<>();
        for (String id : ids()) {
            out.put(id, state(id, settings, lastVerdict));
        }
        return out;
    }

    /** whether the provider's catalog declares no required credential field. */
    public boolean isCredentialLess(String id) {
        // An unknown id is not credential-less.
        return find(id).map(p -> requiredFields(p).isEmpty()).orElse(false);
    }

    /**
     * Whether the chat provider has its required credentials set. only
     * required credential fields count — optional ones do not.
     */
    public boolean isConfigured(String id, DiggoSettings settings) {
        if (id == null || settings == null) {
            return false;
        }
        Optional<ExternalProvider> provider = find(id);
        if (provider.isEmpty()) {
            return false;
        }
        List<ProviderCredentialField> required = requiredFields(provider.get());
        // A provider with no required fields is always configured; no credentials are read.
        if (required.isEmpty()) {
            return true;
        }
        ProviderCredentials values = ProviderCredentialBridge.read(id, settings.getCredentials());
        // Blank values were already dropped by the bridge, so a blank required field counts as
        // missing.
        return required.stream().allMatch(field -> values.get(field.key()).isPresent());
    }

    /**
     * the providers usable with the given credentials. credential-less
     * providers need an {@code up} check unless they are the preferred one;
     * secret-backed ones are up by presence alone.
     */
    public List<String> available(DiggoSettings settings, Predicate<String> up) {
        if (settings == null) {
            return List.of();
        }
        String preferred = settings.getChat().getProvider();
        // Credential-less providers pass only if preferred or if the up check succeeds;
        // secret-backed ones pass on configuration alone.
        return providers.stream().map(ExternalProvider::id).filter(id -> isConfigured(id, settings))
                .filter(id -> !isCredentialLess(id) || id.equals(preferred) || up.test(id)).toList();
    }

    /** how the chat provider was chosen. */
    public record Choice(String id, Choice.Source source) {
        public enum Source { REQUESTED, PREFERRED, DEFAULT }
    }

    /**
     * Chooses the chat provider to use: the {@code requested} one if usable,
     * else {@code chat.provider} if usable, else the first available provider.
     * Empty when no provider is usable at all.
     */
    public Optional<Choice> resolve(DiggoSettings settings, String requestedId, Predicate<String> up) {
        // Requested and preferred are taken on configuration alone, without probing.
        if (settings == null) {
            return Optional.empty();
        }
        String requested = ChatSettings.normalizeProviderId(requestedId);
        if (requested != null && isConfigured(requested, settings)) {
            return Optional.of(new Choice(requested, Choice.Source.REQUESTED));
        }
        String preferred = settings.getChat().getProvider();
        if (preferred != null && isConfigured(preferred, settings)) {
            return Optional.of(new Choice(preferred, Choice.Source.PREFERRED));
        }
        // ping each credential-less candidate at most once (memoized)
        Map<String, Boolean> reachable = new HashMap<>();
        // Both available() and the health filter below call memoUp, so each id is probed at most
        // once per resolve call.
        Predicate<String> memoUp = id -> reachable.computeIfAbsent(id, up::test);
        List<String> candidates = available(settings, memoUp);
        // Empty when nothing is configured, or every credential-less candidate is down and not
        // preferred.
        if (candidates.isEmpty()) {
            return Optional.empty();
        }
        // prefer a healthy provider; fall back to the first candidate
        return candidates.stream().filter(memoUp)
                .findFirst()
                .map(id -> new Choice(id, Choice.Source.DEFAULT))
                .or(() -> Optional.of(new Choice(candidates.getFirst(), Choice.Source.DEFAULT)));
    }

    /** builds the provider selected by {@code chat.provider}. */
    public LlmProvider create(DiggoSettings settings) {
        Objects.requireNonNull(settings, "settings");
        return create(settings.getChat().getProvider(), settings);
    }

    /** builds the provider {@code id}, with credentials and options taken from
     *  {@code settings}. */
    public LlmProvider create(String id, DiggoSettings settings) {
        Objects.requireNonNull(settings, "settings");
        if (id == null) {
            throw new IllegalStateException("Chat provider is not configured");
        }
        ExternalProvider provider = find(id)
                .orElseThrow(() -> new IllegalStateException("Unknown LLM provider: " + id));
        // Plugin options and credentials are read from settings at build time for the runtime.
        log.debug("Building LLM provider {}", id);
        return provider.llm(ProviderRuntimes.llm(id, settings)).orElseThrow(
                () -> new IllegalStateException("LLM provider '" + id + "' is not configured"));
    }

    /**
     * A provider without catalog info has no required fields, so it is treated as credential-less.
     */
    private static List<ProviderCredentialField> requiredFields(ExternalProvider provider) {
        return provider.catalogInfo()
                .map(ProviderCatalogInfo::credentialFields)
                .orElse(List.of()).stream()
                .filter(ProviderCredentialField::required)
                .toList();
    }
}
