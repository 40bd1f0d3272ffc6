package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.core.tools.DiggoToolService;
import fr.zalritia.diggo.lib.llm.LlmModel;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.llm.LlmErrors;
import fr.zalritia.diggo.llm.LlmFailure;
import fr.zalritia.diggo.wiring.LlmProviders;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-request facade of Diggo Chat: picks the LLM provider from the settings, runs turns through
 * {@link ChatAgentLoop}, holds UI confirms through {@link UiApplyGate}, and answers the provider
 * settings (states, test connection, model lists). Built anew for each request with the current
 * settings; the tools, gate, sessions and caches it is given are shared.
 */
public final class ChatService {

    private static final Logger log = LoggerFactory.getLogger(ChatService.class);

    /** Outcome of {@link #checkPreferable}. */
    public enum PreferResult {
        /** No configured LLM provider has that id. */
        UNKNOWN,
        /** The provider is configured but did not answer its ping. */
        UNREACHABLE,
        /** The provider can be used. */
        OK
    }

    /**
     * The LLM selector of the chat panel and the home search.
     *
     * @param currentId   provider the next turn would use, or null when none is usable
     * @param currentName its display name, or null
     * @param options     usable providers, in registry order, the current one selected
     */
    public record LlmChoice(String currentId, String currentName, List<Option> options) {
        public LlmChoice {
            // List.copyOf also rejects null elements, and it leaves the record holding a list no
            // caller can modify.
            options = options == null ? List.of() : List.copyOf(options);
        }

        /** One selectable provider. */
        public record Option(String id, String name, String iconUrl, boolean selected) {
        }

        /** The selector is only worth showing when there is something to choose. */
        public boolean visible() {
            // A single usable provider offers nothing to choose, so the selector stays hidden.
            return options.size() > 1;
        }
    }

    /**
     * A provider's model catalogue for the settings model field.
     *
     * @param models      the models, empty when unsupported or failed
     * @param error       user-facing failure message, or null when the listing worked
     * @param errorStatus HTTP status of the failure (0 transport, -1 unknown, 0 without error)
     * @param supported   false when the provider has no catalogue (or is not configured yet)
     * @param fetchedAt   when the listing was made
     */
    public record ModelList(List<LlmModel> models, String error, int errorStatus, boolean supported,
                            Instant fetchedAt) {
        public ModelList {
            models = models == null ? List.of() : List.copyOf(models);
        }
    }

    private final DiggoSettings settings;
    private final LlmProviders registry;
    private final Function<String, LlmProvider> llmFactory;
    private final DiggoToolService tools;
    private final UiApplyGate gate;
    private final ChatToolBridge bridge;
    private final ChatSessionStore sessions;
    private final ChatAvailabilities availabilities;
    private final ChatModelLists modelLists;

    public ChatService(DiggoSettings settings,
                       LlmProviders registry,
                       Function<String, LlmProvider> llmFactory,
                       DiggoToolService tools,
                       UiApplyGate gate,
                       ChatToolBridge bridge,
                       ChatSessionStore sessions,
                       ChatAvailabilities availabilities,
                       ChatModelLists modelLists) {
        // Settings is the one dependency allowed to be null. sendVia then falls back to the
        // built-in prompt, and listModels reports no catalogue.
        this.settings = settings;
        this.registry = Objects.requireNonNull(registry, "registry");
        this.llmFactory = Objects.requireNonNull(llmFactory, "llmFactory");
        this.tools = Objects.requireNonNull(tools, "tools");
        this.gate = Objects.requireNonNull(gate, "gate");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        this.sessions = Objects.requireNonNull(sessions, "sessions");
        this.availabilities = Objects.requireNonNull(availabilities, "availabilities");
        this.modelLists = Objects.requireNonNull(modelLists, "modelLists");
    }

    /** True when at least one LLM provider is configured (no probing). */
    public boolean isEnabled() {
        return registry.hasConfiguredProvider(settings);
    }

    /** True when a provider can be picked now: configured, and a local one answering its ping. */
    public boolean isAvailable() {
        // Passing null asks for the default pick. Through up, this can ping a provider whose
        // cached verdict is stale.
        return resolve(null).isPresent();
    }

    public ChatSessionStore sessionStore() {
        return sessions;
    }

    public String displayName(String providerId) {
        return registry.displayName(providerId);
    }

    /** Starts a new conversation under {@code sessionId}. */
    public void newChat(String sessionId) {
        sessions.reset(sessionId);
    }

    /** The selector state: the usable providers and the one a turn would use. */
    public LlmChoice llmChoice(String requestedProvider) {
        Optional<LlmProviders.Choice> choice = resolve(requestedProvider);
        String current = choice.map(LlmProviders.Choice::id).orElse(null);
        List<LlmChoice.Option> options = new ArrayList<>();
        // Listing goes through up, so it may ping providers whose verdict has expired.
        for (String id : registry.available(settings, this::up)) {
            options.add(new LlmChoice.Option(id, registry.displayName(id), registry.iconUrl(id), id.equals(current)));
        }
        return new LlmChoice(current, current == null ? null : registry.displayName(current), options);
    }

    /** Card state of every registered provider, from each one's last measured reachability. */
    public Map<String, LlmProviders.State> llmStates() {
        // No probing here: the verdicts come from the startup probe, turns, tests and selector.
        return registry.states(settings, id -> switch (availabilities.of(id).last().state()) {
            // Null tells the registry the provider was never measured, which is not the same as
            // down.
            case UP -> Boolean.TRUE;
            case DOWN -> Boolean.FALSE;
            case UNKNOWN -> null;
        });
    }

    /** Whether {@code providerId} may become the preferred provider (live-checked). */
    public PreferResult checkPreferable(String providerId) {
        // The id must be both registered and configured before any ping is attempted.
        if (providerId == null || registry.find(providerId).isEmpty()
                || !registry.isConfigured(providerId, settings)) {
            return PreferResult.UNKNOWN;
        }
        // check pings every time, unlike the cached verdict used by up, and records the outcome.
        ChatAvailability.Status status = availabilities.of(providerId).check(() -> llmFactory.apply(providerId).ping());
        return status.isUp() ? PreferResult.OK : PreferResult.UNREACHABLE;
    }

    /**
     * Runs one user message against {@code session} with the requested (else preferred, else
     * first usable) provider. Without a usable provider the turn is a single SetupRequired event.
     */
    public ChatTurnResult sendVia(String requestedProvider,
                                  ChatSession session,
                                  String message,
                                  UiContext uiContext,
                                  Consumer<String> onToken,
                                  Consumer<String> onThinking,
                                  Consumer<String> onToolCall) {
        Optional<LlmProviders.Choice> choice = resolve(requestedProvider);
        if (choice.isEmpty()) {
            return ChatTurnResult.of(new ChatEvent.SetupRequired());
        }
        String providerId = choice.get().id();
        LlmProvider llm;
        try {
            // A provider that cannot be built ends the turn with an Error event instead of
            // throwing to the caller.
            llm = llmFactory.apply(providerId);
        } catch (RuntimeException e) {
            log.warn("Chat LLM {} could not be built: {}", providerId, e.getMessage());
            // getMessage may be null, so toString keeps the event text non-null.
            return ChatTurnResult.of(new ChatEvent.Error(e.getMessage() == null ? e.toString() : e.getMessage()));
        }
        String prompt = settings == null
                ? ChatAgentLoop.SYSTEM_PROMPT
                : settings.getChat().effectiveSystemPrompt(ChatAgentLoop.SYSTEM_PROMPT);
        ChatAgentLoop loop = new ChatAgentLoop(llm, bridge, prompt);
        // One turn at a time per conversation: the loop appends to the shared history.
        synchronized (session) {
            // This lock is the session's own monitor, the same one messages() and append() take.
            // The provider id is set before the run, so a label rendered mid-turn already names
            // it.
            session.providerId(providerId);
            return loop.run(session, message, uiContext, onToken, onThinking, onToolCall);
        }
    }

    /**
     * Applies the write held under {@code pendingId} (single use). Returns the tool's apply
     * result plus the non-secret UI context of the preview (playlist id, name and link).
     *
     * @throws IllegalArgumentException when the pending id is unknown or expired
     */
    public Map<String, Object> confirm(String pendingId) {
        // Unknown or expired ids throw here, before any tool write happens.
        PendingApply pending = gate.confirmPending(pendingId);
        // The switch has no default, so a new pending kind does not compile until it is handled
        // here.
        Map<String, Object> applied = switch (pending.kind()) {
            case METADATA -> tools.applyMetadata(pending.applyToken());
            case ENRICH -> tools.applyEnrich(pending.applyToken());
            case MERGE -> tools.applyMerge(pending.applyToken());
            case RENAME -> tools.applyRename(pending.applyToken());
            case PLAYLIST_ADD -> tools.applyPlaylistAdd(pending.applyToken());
            case PLAYLIST_CREATE -> tools.applyPlaylistCreate(pending.applyToken());
        };
        // Working on a copy leaves the pending context untouched. Insertion order keeps preview
        // keys first, with applied values replaced in place.
        Map<String, Object> out = new LinkedHashMap<>(pending.context());
        // The apply result wins over the preview context (a created playlist has its id only now).
        if (applied != null) {
            applied.forEach((k, v) -> {
                // Null apply values are skipped, so they never erase a preview value.
                if (v != null) {
                    out.put(k, v);
                }
            });
        }
        return out;
    }

    /** Drops the write held under {@code pendingId}. */
    public void cancel(String pendingId) {
        gate.cancel(pendingId);
    }

    /**
     * Pings {@code providerId} with the stored settings and records the outcome.
     *
     * @throws RuntimeException the provider's failure (not configured, unreachable, refused)
     */
    public void testConnection(String providerId) {
        // A provider that cannot be built throws here, before any outcome is recorded.
        LlmProvider llm = llmFactory.apply(providerId);
        // The lambda stores the ping failure here, and it is rethrown below, so the caller gets
        // the provider's own exception while check still records it.
        RuntimeException[] failure = new RuntimeException[1];
        availabilities.of(providerId).check(() -> {
            try {
                llm.ping();
            } catch (RuntimeException e) {
                failure[0] = e;
                throw e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Forgets every cached reachability verdict, e.g. after a settings save. */
    public void invalidateAvailability() {
        availabilities.invalidateAll();
    }

    /**
     * The provider's models for the settings field, cached ten minutes per provider and base URL
     * unless {@code refresh}. An unconfigured provider has no listing (free-text field); a failed
     * listing is reported and not cached.
     */
    public ModelList listModels(String providerId, boolean refresh) {
        // An unconfigured provider is reported as unsupported and is not cached.
        if (settings == null || !registry.isConfigured(providerId, settings)) {
            return new ModelList(List.of(), null, 0, false, modelLists.now());
        }
        // The base URL is part of the key, so editing it misses the old entry. A provider without
        // a baseUrl option keys as "id|".
        String key = providerId + "|" + Objects.toString(settings.pluginOption(providerId, "baseUrl"), "");
        if (!refresh) {
            Optional<ModelList> cached = modelLists.fresh(key);
            if (cached.isPresent()) {
                return cached.get();
            }
        }
        try {
            Optional<List<LlmModel>> models = llmFactory.apply(providerId).listModels();
            ModelList list = models
                    .map(m -> new ModelList(m, null, 0, true, modelLists.now()))
                    .orElseGet(() -> new ModelList(List.of(), null, 0, false, modelLists.now()));
            // A provider without a catalogue is cached too; only thrown failures are not.
            modelLists.put(key, list);
            return list;
        } catch (RuntimeException e) {
            LlmFailure failure = LlmErrors.describe(e);
            log.debug("Model listing failed for {}: {}", providerId, failure.detail());
            // The provider's own message is preferred. An empty string instead of null keeps error
            // non-null, which marks the failure; supported stays true.
            String message = failure.providerMessage().isBlank() ? failure.detail() : failure.providerMessage();
            return new ModelList(List.of(), message == null ? "" : message, failure.statusCode(), true, modelLists.now());
        }
    }

    private Optional<LlmProviders.Choice> resolve(String requestedProvider) {
        return registry.resolve(settings, requestedProvider, this::up);
    }

    /** Cached reachability of one provider (probes at most every 30 s). */
    private boolean up(String providerId) {
        return availabilities.of(providerId).cachedOrCheck(() -> llmFactory.apply(providerId).ping()).isUp();
    }
}
