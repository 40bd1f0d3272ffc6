/*
 * Serves the chat panel's HTTP endpoints: it renders the panel and the debug pane, runs chat turns
 * either as one HTML fragment or as a Server-Sent Events stream, stores the preferred LLM, and
 * confirms or cancels pending write actions. Each request names its conversation by a random id
 * kept in a cookie, and that id keys both the chat service's session store and the separate UI
 * history, so handleNewPost resets the two together. A turn's ChatEvents become ChatUiMessage
 * records, with track and playlist ids looked up in the current library to build display cards.
 * These records are then appended to the UI history and rendered through jte templates. Attached
 * tracks and playlists are parsed from form fields into a UiContext, and the cap on distinct
 * tracks is checked before any turn runs.
 */
package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.chat.ChatDebugFormatter;
import fr.zalritia.diggo.chat.ChatDebugSnapshot;
import fr.zalritia.diggo.chat.ChatEvent;
import fr.zalritia.diggo.chat.ChatPlaylistLinks;
import fr.zalritia.diggo.chat.ChatService;
import fr.zalritia.diggo.chat.ChatSession;
import fr.zalritia.diggo.chat.ChatTurnResult;
import fr.zalritia.diggo.chat.UiAttachedPlaylist;
import fr.zalritia.diggo.chat.UiAttachedTrack;
import fr.zalritia.diggo.chat.UiContext;
import fr.zalritia.diggo.core.PlaylistStats;
import fr.zalritia.diggo.core.PlaylistStatsService;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.library.TrackLibrary;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.metadata.MetadataApplyResult;
import fr.zalritia.diggo.lib.metadata.MetadataField;
import fr.zalritia.diggo.lib.model.PlaylistTree;
import fr.zalritia.diggo.lib.model.PlaylistTreeNode;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.settings.ChatSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.SettingsHolder;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/** Chat controller — routes under {@code /chat}. */
public final class ChatWebHandler {

    /** Maximum number of distinct attached tracks per Chat request. */
    public static final int MAX_ATTACHED_TRACKS = 10;

    private static final Logger log = LoggerFactory.getLogger(ChatWebHandler.class);
    /**
     * Name of the cookie carrying the session id; sessionId reads it and ensureSessionCookie sets
     * it when the request has none.
     */
    static final String SESSION_COOKIE = "diggo-chat-sid";
    /**
     * One shared Jackson mapper, used only to JSON-encode SSE payloads; a built mapper can serve
     * concurrent requests, so a single static instance is enough.
     */
    private static final ObjectMapper JSON = JsonMapper.builder().build();

    private final TemplateEngine templates;
    /**
     * Both suppliers are read through get() at each use rather than once, so each request works
     * with whatever the supplier returns at that moment.
     */
    private final Supplier<ChatService> chatService;
    private final Supplier<TrackLibrary> library;
    /**
     * Per-session list of display messages, kept apart from the service's ChatSession; panel
     * reloads replay it, and confirm and cancel rewrite entries in it by pending id.
     */
    private final ChatUiHistory uiHistory;

    public ChatWebHandler(
            TemplateEngine templates, Supplier<ChatService> chatService, Supplier<TrackLibrary> library) {
        // Starts with a fresh, empty UI history; the four-argument form lets a caller share or
        // preload one.
        this(templates, chatService, library, new ChatUiHistory());
    }

    public ChatWebHandler(
            TemplateEngine templates,
            Supplier<ChatService> chatService,
            Supplier<TrackLibrary> library,
            ChatUiHistory uiHistory) {
        this.templates = templates;
        this.chatService = chatService;
        this.library = library;
        // Only the history is null-checked here; the other three are dereferenced later and would
        // fail on first use if null.
        this.uiHistory = Objects.requireNonNull(uiHistory, "uiHistory");
    }

    /** POST /chat/open — open the chat panel; auto-send the prompt when Chat is configured. */
    public void handleOpenPost(Context ctx) {
        ChatService chat = chatService.get();
        // A disabled service is only logged, not rejected: the panel still renders and panelParams
        // passes enabled=false to the template.
        if (!chat.isEnabled()) {
            log.warn("POST /chat/open ignored: Diggo Chat is not configured");
        }
        String prompt = blankToNull(ctx.formParam("prompt"));
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        // Copied into a new list, so the list handed to the template does not depend on whatever
        // collection the history returns.
        List<ChatUiMessage> history = new ArrayList<>(uiHistory.messages(sid));
        if (prompt != null && chat.isEnabled()) {
            // No synchronous turn here: the panel's autoSend sends the prompt.
        }
        Map<String, Object> params = panelParams(chat, prompt, history, null, blankToNull(ctx.formParam("provider")));
        // Overrides the false default set by panelParams; true only when a non-blank prompt
        // arrived and the service is enabled, so a prompt sent to an unconfigured chat stays as a
        // draft.
        params.put("autoSend", prompt != null && chat.isEnabled());
        // Adds the session snapshot in developer mode only; outside it the debugSnapshot key stays
        // null.
        fillDebugParams(params, sessionId(ctx));
        JteRenderer.render(templates, ctx, "chat/_panel.jte", params);
    }

    /** GET /chat/panel — panel with the session's message history. */
    public void handlePanelGet(Context ctx) {
        ChatService chat = chatService.get();
        if (!chat.isEnabled()) {
            log.warn("GET /chat/panel: Diggo Chat is not configured — showing setup CTA");
        }
        ensureSessionCookie(ctx);
        List<ChatUiMessage> history = uiHistory.messages(sessionId(ctx));
        Map<String, Object> params = panelParams(chat, null, history, null, null);
        JteRenderer.render(templates, ctx, "chat/_panel.jte", params);
    }

    /** Developer-mode debug pane fragment; 404 outside developer mode. */
    public void handleDebugGet(Context ctx) {
        if (!developerMode()) {
            ctx.status(404).result("Not found");
            return;
        }
        ensureSessionCookie(ctx);
        // getOrCreate means that opening the debug pane before any turn creates an empty session
        // for this id.
        ChatSession session =
                chatService.get().sessionStore().getOrCreate(sessionId(ctx));
        ChatDebugSnapshot snapshot = ChatDebugFormatter.snapshot(session);
        JteRenderer.render(templates, ctx, "chat/_debug.jte", Map.of("snapshot", snapshot));
    }

    /** One chat turn from the panel composer. */
    public void handleSendPost(Context ctx) {
        ChatService chat = chatService.get();
        String message = blankToNull(ctx.formParam("message"));
        // The composer field is "message"; "prompt" is accepted as a fallback, so both names reach
        // the same turn.
        if (message == null) {
            message = blankToNull(ctx.formParam("prompt"));
        }
        if (message == null) {
            // Blank or missing text answers 400 with a single error bubble rendered through the
            // turn template, before any cookie or session is touched.
            ctx.status(400);
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_turn.jte",
                    Map.of("messages", List.of(ChatUiMessage.error(Messages.t("chat.error.empty")))));
            return;
        }
        List<UiAttachedTrack> attached = parseAttachedTracks(ctx);
        // Duplicates count once, so ids "a,b,a" count as 2; the limit is checked before the cookie
        // is set or a session is created, so a rejected request leaves no state behind.
        if (distinctTrackCount(attached) > MAX_ATTACHED_TRACKS) {
            ctx.status(400);
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_turn.jte",
                    Map.of("messages", List.of(ChatUiMessage.error(Messages.t("chat.error.too_many_tracks")))));
            return;
        }
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        ChatSession session = chat.sessionStore().getOrCreate(sid);
        UiContext ui = uiContextFromForm(attached, ctx);
        // The three trailing nulls stand where handleStreamPost passes its token, thinking and
        // tool callbacks; here the whole turn finishes before anything is rendered.
        ChatTurnResult turn = chat.sendVia(blankToNull(ctx.formParam("provider")), session, message, ui, null, null, null);

        List<ChatUiMessage> messages = new ArrayList<>();
        // The user line and the replies go into the history in one appendAll after the turn,
        // unlike the streaming path, which records the user line first.
        messages.add(ChatUiMessage.user(message));
        // answeredByName runs after the turn because it reads session.providerId(), which names
        // the backend of the latest turn.
        messages.addAll(toUiMessages(turn, answeredByName(chat, session)));
        uiHistory.appendAll(sid, messages);

        JteRenderer.render(
                templates,
                ctx,
                "chat/_turn.jte",
                Map.of("messages", messages, "showLlm", chat.llmChoice(null).visible()));
    }

    /** One turn over Server-Sent Events, streaming tokens as they arrive. */
    public void handleStreamPost(Context ctx) {
        ChatService chat = chatService.get();
        String message = blankToNull(ctx.formParam("message"));
        if (message == null) {
            message = blankToNull(ctx.formParam("prompt"));
        }
        String requestedProvider = blankToNull(ctx.formParam("provider"));
        // Headers are set before the output stream is taken, since they must precede the body; the
        // buffering header asks reverse proxies to pass events through at once.
        ctx.contentType("text/event-stream");
        ctx.header("Cache-Control", "no-cache");
        ctx.header("X-Accel-Buffering", "no");
        try {
            OutputStream out = ctx.res().getOutputStream();
            // An empty message still yields a normal stream ending in error and done, whereas
            // handleSendPost answers 400 for the same input.
            if (message == null) {
                writeSse(out, "error", Messages.t("chat.error.empty"));
                writeSse(out, "done", "");
                return;
            }
            List<UiAttachedTrack> attached = parseAttachedTracks(ctx);
            // Same cap as handleSendPost; the client learns the outcome from the error event
            // followed by done.
            if (distinctTrackCount(attached) > MAX_ATTACHED_TRACKS) {
                ctx.status(400);
                writeSse(out, "error", Messages.t("chat.error.too_many_tracks"));
                writeSse(out, "done", "");
                return;
            }
            ensureSessionCookie(ctx);
            String sid = sessionId(ctx);
            ChatSession session = chat.sessionStore().getOrCreate(sid);
            UiContext ui = uiContextFromForm(attached, ctx);

            // Sent and flushed before the turn starts, so the client sees progress while a slow
            // provider is still working.
            writeSse(out, "status", "thinking");
            out.flush();
            // Record the user line immediately; the assistant reply is appended once it completes.
            uiHistory.append(sid, ChatUiMessage.user(message));
            // The user bubble is rendered on the server and sent as its own event, so the client
            // can show it before any token arrives.
            String userHtml = JteRenderer.renderToString(templates, "chat/_message.jte", Map.of("msg", ChatUiMessage.user(message)));
            writeSse(out, "user_html", userHtml);
            out.flush();

            // Each callback writes and flushes one event as soon as the service hands it a chunk;
            // an IOException is wrapped in an unchecked exception so it can leave the lambda and
            // land in the catch at the end of this method.
            ChatTurnResult turn = chat.sendVia(requestedProvider, 
                    session,
                    message,
                    ui,
                    token -> {
                        try {
                            writeSse(out, "token", token);
                            out.flush();
                        } catch (IOException e) {
                            throw new IllegalStateException("SSE write failed", e);
                        }
                    },
                    thinking -> {
                        try {
                            writeSse(out, "thinking", thinking);
                            out.flush();
                        } catch (IOException e) {
                            throw new IllegalStateException("SSE write failed", e);
                        }
                    },
                    toolName -> {
                        try {
                            writeSse(out, "tool", toolName);
                            out.flush();
                        } catch (IOException e) {
                            throw new IllegalStateException("SSE write failed", e);
                        }
                    });

            // Once the turn is complete its full event list is rendered into one html event; the
            // tokens already streamed do not go into the history, only these messages do.
            List<ChatUiMessage> uiMessages = toUiMessages(turn, answeredByName(chat, session));
            uiHistory.appendAll(sid, uiMessages);
            String html = JteRenderer.renderToString(
                    templates,
                    "chat/_turn.jte",
                    Map.of("messages", uiMessages, "showLlm", chat.llmChoice(null).visible()));
            writeSse(out, "html", html);
            // done is always the last event, on success and on every error path, so the client can
            // rely on it to close the stream.
            writeSse(out, "done", "");
            out.flush();
        } catch (Exception e) {
            // Any failure, including a broken client connection from a callback, ends here; the
            // user line appended earlier stays in the history because nothing removes it.
            log.warn("Chat stream failed: {}", e.toString());
            try {
                // If the connection is already gone these writes throw as well and are dropped by
                // the empty catch.
                OutputStream out = ctx.res().getOutputStream();
                // A null exception message falls back to the generic text; either text then goes
                // through userFacingError before it is shown.
                writeSse(out, "error", userFacingError(e.getMessage() == null ? Messages.t("chat.error.generic") : e.getMessage()));
                writeSse(out, "done", "");
                out.flush();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Prefer a configured LLM, live-checked first, and save the choice to the settings.
     * Returns a system-note fragment for the message list (empty before the first message),
     * 404 for an unknown provider, or 409 Conflict when the provider is currently unreachable.
     */
    public void handleProviderPost(Context ctx) {
        ChatService chat = chatService.get();
        String id = ChatSettings.normalizeProviderId(ctx.formParam("provider"));
        // normalizeProviderId returning null means the form value cannot name a provider, so the
        // request is rejected before any lookup.
        if (id == null) {
            ctx.status(400).result("Bad Request");
            return;
        }
        // The live check comes before any settings change, so only UNKNOWN or UNREACHABLE stop the
        // request and everything else goes on to saving.
        ChatService.PreferResult result = chat.checkPreferable(id);
        if (result == ChatService.PreferResult.UNKNOWN) {
            ctx.status(404).result("Not found");
            return;
        }
        if (result == ChatService.PreferResult.UNREACHABLE) {
            // Nothing is persisted.
            ctx.status(409).result("Conflict");
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        String previous = settings.getChat().getProvider();
        // Choosing the current provider again writes nothing and logs nothing, but still returns
        // the note fragment below.
        if (!id.equals(previous)) {
            settings.getChat().setProvider(id);
            // The in-memory settings are changed first and restored if saving fails, so memory and
            // the saved file never disagree after this call.
            try {
                DiggoSettingsWriter.save(settings);
            } catch (IOException e) {
                settings.getChat().setProvider(previous);
                log.warn("Could not save the Chat LLM choice: {}", e.toString());
                ctx.status(500).result("Error");
                return;
            }
            DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Chat LLM preference set to {}", chat.displayName(id));
        }
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        ctx.contentType("text/html; charset=utf-8");
        // Checks the UI history, not the service session, so the note is added only once the panel
        // already shows messages.
        if (uiHistory.messages(sid).isEmpty()) {
            // Before the first message there is nothing to annotate.
            ctx.result("");
            return;
        }
        ChatUiMessage line = ChatUiMessage.system(Messages.t("chat.llm.changed", chat.displayName(id)));
        // The note is stored in the history as well as returned, so it survives a panel reload.
        uiHistory.append(sid, line);
        ctx.result(JteRenderer.renderToString(templates, "chat/_message.jte", Map.of("msg", line)));
    }

    /** Starts a new chat: resets the service session and clears the UI history. */
    public void handleNewPost(Context ctx) {
        ChatService chat = chatService.get();
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        // Both stores are keyed by the same id and both are reset; clearing only one would leave
        // the panel and the service's conversation out of step.
        chat.newChat(sid);
        uiHistory.clear(sid);
        ctx.contentType("text/html; charset=utf-8");
        ctx.result("");
    }

    /** Writes one SSE event. The JSON-encoded payload keeps multi-line content on one line. */
    private static void writeSse(OutputStream out, String event, String data) throws IOException {
        // JSON string encoding escapes newlines, so a payload of two lines becomes one quoted data
        // line, and the client must JSON-parse each data field; null is sent as an empty JSON
        // string.
        String json = JSON.writeValueAsString(data == null ? "" : data);
        // Each event is an event line plus a data line, and the blank line written after data ends
        // the event.
        out.write(("event: " + event + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(("data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Confirm a pending write action; returns a result fragment. */
    public void handleConfirmPost(Context ctx) {
        String pendingId = blankToNull(ctx.formParam("pendingId"));
        ctx.contentType("text/html; charset=utf-8");
        // Without a pending id the answer is 400 with an error fragment; every other outcome below
        // keeps the default status.
        if (pendingId == null) {
            ctx.status(400);
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_confirm_result.jte",
                    Map.of("text", Messages.t("chat.error.confirm_missing"), "error", true, "linkUrl", "", "linkLabel", "", "playlists", List.of()));
            return;
        }
        ChatService chat = chatService.get();
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        try {
            // confirm returns a loosely typed map; a null map means no link, no cards and the
            // plain applied text.
            Map<String, Object> applied = chat.confirm(pendingId);
            String playlistId = applied == null ? null : stringVal(applied.get("playlistId"));
            String playlistName = applied == null ? null : stringVal(applied.get("playlistName"));
            String linkUrl = applied == null ? null : stringVal(applied.get("playlistUrl"));
            // Link fallback: with no playlistUrl but a playlistId, the browse URL is built from
            // the id.
            if ((linkUrl == null || linkUrl.isBlank()) && playlistId != null && !playlistId.isBlank()) {
                linkUrl = ChatPlaylistLinks.tracksBrowseUrl(playlistId);
            }
            // A returned URL under /playlists/ is also replaced by the browse URL; for playlistUrl
            // "/playlists/42" and playlistId "42" the link becomes tracksBrowseUrl("42").
            if (linkUrl != null && linkUrl.startsWith("/playlists/") && playlistId != null && !playlistId.isBlank()) {
                linkUrl = ChatPlaylistLinks.tracksBrowseUrl(playlistId);
            }
            String linkLabel = (playlistName != null && !playlistName.isBlank())
                    ? Messages.t("chat.confirm.open_playlist_named", playlistName)
                    : Messages.t("chat.confirm.open_playlist");
            List<ChatPlaylistCard> playlistCards = List.of();
            // A card is built only for the single playlistId returned, resolved through the
            // library like any other playlist card.
            if (playlistId != null && !playlistId.isBlank()) {
                playlistCards = resolvePlaylists(List.of(playlistId));
            }

            // The file-only wording is chosen only when libraryWritten is exactly Boolean.FALSE; a
            // missing key or true gives the plain applied text, and the link label is kept only
            // when a link exists.
            ChatUiMessage done = ChatUiMessage.confirmDone(
                    applied != null && Boolean.FALSE.equals(applied.get("libraryWritten"))
                            ? String.join(" ", FileOnlyToastTrigger.messages(fileOnly(applied)))
                            : Messages.t("chat.confirm.applied"),
                    linkUrl,
                    (linkUrl != null && !linkUrl.isBlank()) ? linkLabel : null,
                    playlistCards);
            // Swaps the pending confirm card in the history for this result, so a reload shows the
            // outcome instead of live buttons.
            uiHistory.replaceConfirm(sid, pendingId, done);
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_confirm_result.jte",
                    Map.of(
                            "text",
                            done.text(),
                            "error",
                            false,
                            "linkUrl",
                            done.linkUrl() != null ? done.linkUrl() : "",
                            "linkLabel",
                            done.linkLabel() != null ? done.linkLabel() : "",
                            "playlists",
                            done.playlists()));
        } catch (IllegalArgumentException e) {
            // Caught before the RuntimeException clause because IllegalArgumentException is a
            // subclass; confirm throwing it is reported as an expired confirmation.
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_confirm_result.jte",
                    Map.of("text", Messages.t("chat.error.confirm_expired"), "error", true, "linkUrl", "", "linkLabel", "", "playlists", List.of()));
        } catch (RuntimeException e) {
            // Other runtime failures show their message inside the translated confirm_failed text,
            // using "" when the message is null.
            log.warn("Chat confirm failed: {}", e.toString());
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_confirm_result.jte",
                    Map.of("text", Messages.t("chat.error.confirm_failed", e.getMessage() == null ? "" : e.getMessage()), "error", true, "linkUrl", "", "linkLabel", "", "playlists", List.of()));
        }
    }

    /** The file-only outcome a metadata apply reported (the library was not written). */
    @SuppressWarnings("unchecked")
    private static MetadataApplyResult fileOnly(Map<String, Object> applied) {
        // Unchecked casts: both entries must hold lists of MetadataField, otherwise a
        // ClassCastException appears later, where an element is read.
        return MetadataApplyResult.fileOnly((List<MetadataField>) applied.get("savedInFileOnly"),
                (List<MetadataField>) applied.get("notSaved"));
    }

    /** Cancel a pending write action. */
    public void handleCancelPost(Context ctx) {
        String pendingId = blankToNull(ctx.formParam("pendingId"));
        ctx.contentType("text/html; charset=utf-8");
        ensureSessionCookie(ctx);
        String sid = sessionId(ctx);
        if (pendingId != null) {
            try {
                // A failed cancel is logged at debug level only; the history is still updated and
                // the user still sees the cancelled text.
                chatService.get().cancel(pendingId);
            } catch (RuntimeException e) {
                log.debug("Chat cancel ignored: {}", e.toString());
            }
            ChatUiMessage cancelled = ChatUiMessage.system(Messages.t("chat.confirm.cancelled"));
            uiHistory.replaceConfirm(sid, pendingId, cancelled);
            JteRenderer.render(
                    templates,
                    ctx,
                    "chat/_confirm_result.jte",
                    Map.of("text", cancelled.text(), "error", false, "linkUrl", "", "linkLabel", "", "playlists", List.of()));
            return;
        }
        // Without a pending id there is nothing to replace, so only the cancelled fragment is
        // returned and the history is left alone.
        JteRenderer.render(
                templates,
                ctx,
                "chat/_confirm_result.jte",
                Map.of("text", Messages.t("chat.confirm.cancelled"), "error", false, "linkUrl", "", "linkLabel", "", "playlists", List.of()));
    }

    private static String stringVal(Object value) {
        // Converts any non-null value with String.valueOf, so a numeric id in the map still
        // becomes usable text.
        return value == null ? null : String.valueOf(value);
    }

    private Map<String, Object> panelParams(
            ChatService chat,
            String draftPrompt,
            List<ChatUiMessage> messages,
            String error,
            String requestedProvider) {
        // A HashMap, not Map.of, because debugSnapshot is stored as null and Map.of rejects null
        // values; callers also add or override keys afterwards.
        Map<String, Object> params = new HashMap<>();
        params.put("enabled", chat.isEnabled());
        params.put("llm", chat.llmChoice(requestedProvider));
        params.put("draftPrompt", draftPrompt != null ? draftPrompt : "");
        params.put("messages", messages != null ? messages : List.of());
        params.put("error", error != null ? error : "");
        params.put("autoSend", false);
        boolean dev = developerMode();
        params.put("developerMode", dev);
        // Placeholder that fillDebugParams replaces in developer mode; the key is always present,
        // so the template can read it without a missing-key case.
        params.put("debugSnapshot", null);
        return params;
    }

    private void fillDebugParams(Map<String, Object> params, String sessionId) {
        // No snapshot outside developer mode or without a session id; like handleDebugGet, this
        // creates an empty session when none exists yet.
        if (!developerMode() || sessionId == null || sessionId.isBlank()) {
            return;
        }
        ChatSession session = chatService.get().sessionStore().getOrCreate(sessionId);
        params.put("debugSnapshot", ChatDebugFormatter.snapshot(session));
    }

    private static boolean developerMode() {
        var settings = SettingsHolder.get();
        // Null settings count as not developer mode, so the debug routes stay hidden until
        // settings are loaded.
        return settings != null && settings.getDisplay().isDeveloperMode();
    }

    /**
     * The display name of the backend that produced the session's latest turn, or
     * {@code null} when no turn has run yet (the bubble then carries no label).
     */
    private static String answeredByName(ChatService chat, ChatSession session) {
        String answeredBy = session.providerId();
        // The provider id is mapped to its display name; a session with no completed turn has no
        // id, so no label is attached.
        return answeredBy == null ? null : chat.displayName(answeredBy);
    }

    private List<ChatUiMessage> toUiMessages(ChatTurnResult turn) {
        return toUiMessages(turn, null);
    }

    private List<ChatUiMessage> toUiMessages(ChatTurnResult turn, String llmName) {
        List<ChatUiMessage> out = new ArrayList<>();
        // Events are turned into messages in their original order, so cards and text appear in the
        // bubble order the service produced.
        for (ChatEvent event : turn.events()) {
            // The switch has no default branch, so it compiles only while it covers every
            // permitted ChatEvent subtype; a new subtype needs a case here.
            switch (event) {
                case ChatEvent.Text t -> {
                    // Blank assistant text is dropped rather than shown as an empty bubble.
                    if (t.markdownOrPlain() != null && !t.markdownOrPlain().isBlank()) {
                        out.add(ChatUiMessage.assistant(t.markdownOrPlain(), llmName));
                    }
                }
                // Track and playlist cards are added even when resolution yields an empty list,
                // for example when the library is null.
                case ChatEvent.TrackCards cards -> out.add(ChatUiMessage.tracks(resolveTracks(cards.trackIds())));
                case ChatEvent.PlaylistCards cards -> out.add(ChatUiMessage.playlists(resolvePlaylists(cards.playlistIds())));
                case ChatEvent.ConfirmCard c ->
                        out.add(ChatUiMessage.confirm(c.pendingId(), c.kind(), c.summary(), c.linkUrl(), c.linkLabel()));
                case ChatEvent.FollowUps f -> {
                    // An empty suggestion list adds no message at all.
                    if (!f.suggestions().isEmpty()) {
                        out.add(ChatUiMessage.followUps(f.suggestions()));
                    }
                }
                case ChatEvent.Error e -> out.add(ChatUiMessage.error(userFacingError(e.userMessage())));
                case ChatEvent.SetupRequired ignored -> out.add(ChatUiMessage.setup());
            }
        }
        return out;
    }

    /**
     * Package-private entry for tests; it renders assistant bubbles with no llm label.
     */
    List<ChatUiMessage> toUiMessagesForTest(ChatTurnResult turn) {
        return toUiMessages(turn);
    }

    private List<ChatTrackCard> resolveTracks(List<String> ids) {
        TrackLibrary lib = library.get();
        List<ChatTrackCard> cards = new ArrayList<>();
        // A missing library or id list gives an empty card list rather than an error.
        if (lib == null || ids == null) {
            return cards;
        }
        for (String id : ids) {
            // Ids not found in the library become placeholder cards, so the number and order of
            // cards always match the ids given.
            Optional<Track> track = lib.trackById(id);
            if (track.isPresent()) {
                cards.add(toTrackCard(track.get()));
            } else {
                cards.add(ChatTrackCard.missing(id));
            }
        }
        return cards;
    }

    private List<ChatPlaylistCard> resolvePlaylists(List<String> ids) {
        TrackLibrary lib = library.get();
        List<ChatPlaylistCard> cards = new ArrayList<>();
        if (lib == null || ids == null) {
            return cards;
        }
        for (String id : ids) {
            // Blank ids are skipped and the rest are stripped before lookup, so " 42 " resolves as
            // "42".
            if (id == null || id.isBlank()) {
                continue;
            }
            cards.add(resolvePlaylist(lib, id.strip()));
        }
        return cards;
    }

    private static ChatPlaylistCard resolvePlaylist(TrackLibrary lib, String id) {
        // The tree includes empty playlists, so a playlist with no tracks still resolves to a
        // named card.
        PlaylistTree tree = lib.playlistsIncludingEmpty();
        Optional<PlaylistTreeNode> nodeOpt = tree.findById(id);
        List<Track> tracks = lib.tracksOf(id);
        // Stats are computed from the playlist's tracks even when the id is absent from the tree.
        PlaylistStats stats = PlaylistStatsService.of(tracks);
        String browseUrl = ChatPlaylistLinks.tracksBrowseUrl(id);
        if (nodeOpt.isPresent()) {
            PlaylistTreeNode node = nodeOpt.get();
            String folderPath = tree.folderPath(id);
            return new ChatPlaylistCard(
                    id,
                    node.name() != null ? node.name() : id,
                    folderPath,
                    stats,
                    browseUrl,
                    node.isFolder());
        }
        // Unknown ids keep the id as their name, get no folder path and are never marked as
        // folders.
        return new ChatPlaylistCard(id, id, null, stats, browseUrl, false);
    }

    private static UiContext uiContextFromForm(List<UiAttachedTrack> tracks, Context ctx) {
        List<UiAttachedPlaylist> playlists = parseAttachedPlaylists(ctx);
        // With nothing attached the shared empty context is used instead of a context holding two
        // empty lists.
        if (tracks.isEmpty() && playlists.isEmpty()) {
            return UiContext.empty();
        }
        return new UiContext(tracks, playlists);
    }

    private static List<UiAttachedTrack> parseAttachedTracks(Context ctx) {
        return parseTracks(
                ctx.formParam("trackIds"),
                ctx.formParam("trackLabels"),
                ctx.formParam("trackId"),
                ctx.formParam("trackLabel"));
    }

    /**
     * Parses the Chat form's attached tracks: the multi-chip form
     * ({@code trackIds}/{@code trackLabels}, labels 0x1F- or comma-separated) takes precedence,
     * with fallback to the single (trackId, trackLabel) pair. Package-private for direct testing.
     */
    static List<UiAttachedTrack> parseTracks(String trackIdsRaw, String trackLabelsRaw, String trackId, String trackLabel) {
        // The multi-chip fields win whenever trackIds is non-blank; the single trackId pair is
        // read only otherwise.
        String idsRaw = blankToNull(trackIdsRaw);
        if (idsRaw != null) {
            String[] ids = idsRaw.split(",");
            String[] labels = splitLabels(trackLabelsRaw);
            List<UiAttachedTrack> out = new ArrayList<>();
            // Labels are matched by raw position: ids "t1, ,t2" with labels "A", "B", "C" give t1
            // labelled A and t2 labelled C, with the blank middle id skipped.
            for (int i = 0; i < ids.length; i++) {
                String id = blankToNull(ids[i]);
                if (id == null) {
                    continue;
                }
                // A missing label becomes "", so extra ids beyond the label list still appear,
                // only unlabelled.
                String label = i < labels.length ? labels[i].strip() : "";
                out.add(new UiAttachedTrack(id, label));
            }
            return out;
        }
        String single = blankToNull(trackId);
        if (single == null) {
            return List.of();
        }
        String singleLabel = blankToNull(trackLabel);
        // The single form yields at most one track, with a blank label stored as "".
        return List.of(new UiAttachedTrack(single, singleLabel == null ? "" : singleLabel));
    }

    /** Number of distinct track ids (chips) — duplicate ids count once. */
    static int distinctTrackCount(List<UiAttachedTrack> tracks) {
        // Counts ids only, so the same id sent under two labels counts once toward
        // MAX_ATTACHED_TRACKS.
        return (int) tracks.stream().map(UiAttachedTrack::id).distinct().count();
    }

    private static List<UiAttachedPlaylist> parseAttachedPlaylists(Context ctx) {
        // Same rules as parseTracks: the multi form takes precedence over the single playlistId
        // pair, labels are matched by raw position, and blank ids are skipped.
        String playlistIdsRaw = blankToNull(ctx.formParam("playlistIds"));
        String playlistLabelsRaw = ctx.formParam("playlistLabels");
        if (playlistIdsRaw != null) {
            String[] ids = playlistIdsRaw.split(",");
            String[] labels = splitLabels(playlistLabelsRaw);
            List<UiAttachedPlaylist> out = new ArrayList<>();
            for (int i = 0; i < ids.length; i++) {
                String id = blankToNull(ids[i]);
                if (id == null) {
                    continue;
                }
                String label = i < labels.length ? labels[i].strip() : "";
                out.add(new UiAttachedPlaylist(id, label));
            }
            return out;
        }
        String playlistId = blankToNull(ctx.formParam("playlistId"));
        if (playlistId == null) {
            return List.of();
        }
        String playlistLabel = blankToNull(ctx.formParam("playlistLabel"));
        return List.of(new UiAttachedPlaylist(playlistId, playlistLabel == null ? "" : playlistLabel));
    }

    private static String[] splitLabels(String labelsRaw) {
        if (labelsRaw == null || labelsRaw.isBlank()) {
            return new String[0];
        }
        // The 0x1F character is used as the separator whenever it appears; otherwise commas split,
        // so a label containing a comma keeps its meaning only in the 0x1F form.
        if (labelsRaw.indexOf('\u001F') >= 0) {
            // The -1 limit keeps trailing empty labels, which keeps positions aligned with the
            // ids.
            return labelsRaw.split("\u001F", -1);
        }
        return labelsRaw.split(",", -1);
    }

    private static ChatTrackCard toTrackCard(Track t) {
        // Null related entities become "", while zero or negative bpm and year become null, so the
        // card shows nothing instead of 0.
        String artist = t.artist() != null ? t.artist().name() : "";
        String genre = t.genre() != null ? t.genre().name() : "";
        String key = t.key() != null ? t.key().name() : "";
        String album = t.album() != null ? t.album().name() : "";
        String label = t.label() != null ? t.label().name() : "";
        // Whether the file can play in the browser is judged from the file path alone.
        boolean playable = BrowserPlaybackAudio.isPlayable(t.filePath());
        return new ChatTrackCard(
                t.id(),
                t.title() != null ? t.title() : "",
                artist,
                genre,
                t.bpm() > 0 ? t.bpm() : null,
                key,
                t.ratingStars(),
                t.year() > 0 ? t.year() : null,
                album,
                label,
                t.comment() != null ? t.comment() : "",
                durationLabel(t.length()),
                t.bitRate() > 0 ? (t.bitRate() + " kbps") : "",
                "/tracks/" + t.id(),
                "/artwork/" + t.id(),
                "/audio/" + t.id(),
                "/playlists/assistant/" + t.id(),
                playable,
                TrackFileFormat.playerCodec(t));
    }

    private static String durationLabel(Duration length) {
        // Null, zero or negative lengths give an empty label.
        if (length == null || length.isZero() || length.isNegative()) {
            return "";
        }
        // Minutes are not wrapped into hours: 3725 seconds give "62:05".
        long minutes = length.toMinutes();
        long seconds = length.getSeconds() % 60;
        return String.format("%d:%02d", minutes, seconds);
    }

    static String userFacingError(String raw) {
        // Every error shown in chat, from events or the stream catch, goes through this mapping
        // before display.
        return ChatConnectionErrors.userVisibleTestFailure(raw);
    }

    private static String sessionId(Context ctx) {
        // Reads the request cookie; when it is absent, the work goes to ensureSessionCookie, which
        // issues a new random id.
        String existing = ctx.cookie(SESSION_COOKIE);
        if (existing == null || existing.isBlank()) {
            return ensureSessionCookie(ctx);
        }
        return existing;
    }

    private static String ensureSessionCookie(Context ctx) {
        String existing = ctx.cookie(SESSION_COOKIE);
        if (existing != null && !existing.isBlank()) {
            return existing;
        }
        // A random UUID is set as the cookie value and returned to the caller.
        String id = UUID.randomUUID().toString();
        ctx.cookie(SESSION_COOKIE, id);
        return id;
    }

    private static String blankToNull(String value) {
        // Besides mapping blank input to null, it strips surrounding whitespace from non-blank
        // values.
        return value == null || value.isBlank() ? null : value.strip();
    }

    /** Display message for chat UI templates. */
    public record ChatUiMessage(
            String role,
            String text,
            List<ChatTrackCard> tracks,
            List<ChatPlaylistCard> playlists,
            String pendingId,
            String kind,
            String summary,
            String linkUrl,
            String linkLabel,
            List<String> followUps,
            /** Display name of the backend that produced an assistant message (null elsewhere). */
            String llm) {

        public ChatUiMessage {
            // Null follow-ups become an empty list and others an immutable copy; List.copyOf
            // throws on a null element.
            followUps = followUps == null ? List.of() : List.copyOf(followUps);
        }

        public static ChatUiMessage user(String text) {
            // Each factory fixes the role string and fills only the fields that role uses, leaving
            // the rest null or as empty lists.
            return new ChatUiMessage("user", text, List.of(), List.of(), null, null, null, null, null, List.of(), null);
        }

        public static ChatUiMessage assistant(String text) {
            return assistant(text, null);
        }

        public static ChatUiMessage assistant(String text, String llm) {
            return new ChatUiMessage("assistant", text, List.of(), List.of(), null, null, null, null, null, List.of(), llm);
        }

        public static ChatUiMessage system(String text) {
            return new ChatUiMessage("system", text, List.of(), List.of(), null, null, null, null, null, List.of(), null);
        }

        public static ChatUiMessage error(String text) {
            return new ChatUiMessage("error", text, List.of(), List.of(), null, null, null, null, null, List.of(), null);
        }

        public static ChatUiMessage setup() {
            // The setup role carries no text; only the role marks it.
            return new ChatUiMessage("setup", null, List.of(), List.of(), null, null, null, null, null, List.of(), null);
        }

        public static ChatUiMessage tracks(List<ChatTrackCard> tracks) {
            return new ChatUiMessage(
                    "tracks", null, tracks == null ? List.of() : List.copyOf(tracks), List.of(), null, null, null, null, null, List.of(), null);
        }

        public static ChatUiMessage playlists(List<ChatPlaylistCard> playlists) {
            return new ChatUiMessage(
                    "playlists",
                    null,
                    List.of(),
                    playlists == null ? List.of() : List.copyOf(playlists),
                    null,
                    null,
                    null,
                    null,
                    null,
                    List.of(),
                    null);
        }

        public static ChatUiMessage confirm(String pendingId, String kind, String summary) {
            return confirm(pendingId, kind, summary, null, null);
        }

        public static ChatUiMessage confirm(String pendingId, String kind, String summary, String linkUrl, String linkLabel) {
            // Holds the pending id that confirm and cancel later use to find and replace this
            // entry in the history.
            return new ChatUiMessage("confirm", null, List.of(), List.of(), pendingId, kind, summary, linkUrl, linkLabel, List.of(), null);
        }

        public static ChatUiMessage confirmDone(String text, String linkUrl, String linkLabel) {
            return confirmDone(text, linkUrl, linkLabel, List.of());
        }

        public static ChatUiMessage confirmDone(
                String text, String linkUrl, String linkLabel, List<ChatPlaylistCard> playlists) {
            // confirm_done keeps the link and playlist cards but drops the pending id, so a
            // replaced entry cannot be confirmed again.
            return new ChatUiMessage(
                    "confirm_done",
                    text,
                    List.of(),
                    playlists == null ? List.of() : List.copyOf(playlists),
                    null,
                    null,
                    null,
                    linkUrl,
                    linkLabel,
                    List.of(),
                    null);
        }

        public static ChatUiMessage followUps(List<String> suggestions) {
            return new ChatUiMessage(
                    "followups",
                    null,
                    List.of(),
                    List.of(),
                    null,
                    null,
                    null,
                    null,
                    null,
                    suggestions == null ? List.of() : List.copyOf(suggestions),
                    null);
        }
    }

    /** Display card for a playlist in the chat panel. */
    public record ChatPlaylistCard(
            String id,
            String name,
            String folderPath,
            PlaylistStats stats,
            String browseUrl,
            boolean folder) {}

    /** Display card for a track in the chat panel. */
    public record ChatTrackCard(
            String id,
            String title,
            String artist,
            String genre,
            Double bpm,
            String key,
            int rating,
            Integer year,
            String album,
            String label,
            String comment,
            String durationLabel,
            String bitrateLabel,
            String trackUrl,
            String artworkUrl,
            String audioUrl,
            String assistantUrl,
            boolean playable,
            String playerFormat) {

        public static ChatTrackCard missing(String id) {
            // A placeholder for an id not in the library: the id stands in as the title, playback
            // is off, and the same URL patterns as toTrackCard are still built.
            return new ChatTrackCard(
                    id,
                    id,
                    "",
                    "",
                    null,
                    "",
                    0,
                    null,
                    "",
                    "",
                    "",
                    "",
                    "",
                    "/tracks/" + id,
                    "/artwork/" + id,
                    "/audio/" + id,
                    "/playlists/assistant/" + id,
                    false,
                    "");
        }

        public String bpmLabel() {
            // Null or non-positive bpm gives an empty label.
            if (bpm == null || bpm <= 0) {
                return "";
            }
            // Values within 0.05 of a whole number print as integers, so 128.02 shows "128" and
            // 127.5 shows "127.5"; fixed locales keep the dot as the decimal mark.
            if (Math.abs(bpm - Math.rint(bpm)) < 0.05) {
                return String.format(Locale.ROOT, "%.0f", bpm);
            }
            return String.format(Locale.US, "%.1f", bpm);
        }
    }
}
