/*
 * Runs one chat turn for a DJ library assistant. On the first turn of a session it adds the system
 * prompt, then adds the user message, prefixed by a note about any attached tracks and playlists.
 * It then calls the LLM repeatedly with the bridge's tool specs: each tool call is run through the
 * bridge, its result is appended to the shared ChatSession history, and the result is parsed into
 * UI events such as confirm, track and playlist cards. The loop stops at the first response
 * without tool calls, or after MAX_ROUNDS. A final text reply is split into thinking, answer and
 * follow-up suggestions, streamed through the optional callbacks, and all collected events are
 * reordered for display.
 */
package fr.zalritia.diggo.chat;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.llm.LlmResponse;
import fr.zalritia.diggo.lib.llm.LlmToolCall;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;
import fr.zalritia.diggo.llm.ThinkingBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

/**
 * Runs a multi-turn Chat loop over an {@link LlmProvider} and {@link ChatToolBridge}.
 */
public final class ChatAgentLoop {

    /** Set-coach preference plus Diggo-specific tool hints. */
    public static final String SYSTEM_PROMPT = """
            You are Diggo Chat, a DJ set coach and library assistant inside Diggo.
            Use tools to inspect the open library. Prefer suggest_next_tracks for
            "what next?" / set-coaching questions.
            For catalog find / filter / oldest / newest / by year / genre / BPM / key,
            call search_tracks with Diggo query syntax, optional structured filters,
            and optional sort/dir. Never invent a top-N list without a tool result.
            Oldest/newest without "year" / "année" / "release" → sort=date_added
            (asc=oldest in library). Release-era → sort=year or year filters.
            Dates: `year` is the release year; `dateAdded` is when the track entered
            the library. Never present year as the date added (or the reverse), and
            never invent a date, month or day absent from a tool result — name the
            field you used.
            Prefer structured filters for panel dims (genre, key, bpm, rating, year,
            artwork); use Diggo query for free text and album:/label:/comment:.
            Do not use suggest_next_tracks for catalog age/year/filter questions.
            When the user asks to play, open, show, or listen to a track, call
            search_tracks (or get_track if you already know the id). Diggo renders a
            playable track card with a play button — never say play is unavailable
            or that Diggo has no play action.
            When the user asks about a playlist (or UI context attaches a playlist),
            call playlist_tracks with that playlist id. Diggo renders a rich playlist
            card (stats, genres, years, keys). Never invent track or playlist names.
            Sibling playlists in a folder are playlists, not tracks.
            For list_playlists: nodes with folder:true are folders (not playlists).
            Use playlistCount and the flat playlists array to answer how many / which
            playlists — do not count folders as playlists.
            When the user asks about Diggoscore, library quality, or cleaning / cleanup
            (« nettoyer », « diggo score », « tâches de nettoyage »), prefer
            cleanup_advice first for coaching, then diggoscore_status or
            cleanup_overview as needed. Always paste the tool markdownLink fields
            as markdown (relative paths like [Missing files](/cleanup/missing-files)
            or [Cleanup](/cleanup)). Never paste absolute localhost URLs — they look
            wrong in Diggo Desktop / Tauri.
            Diggoscore reading (diggoscore_status): `factors` are already ordered by
            `contribution` (score penalty points, biggest first) — keep that order and
            name each factor with its exact label from the tool (`label`). Never invent a
            percentage of the score or a contribution figure; `contribution` is only
            for ordering. `percent` is the share of tracks affected (count / total),
            not the factor's weight in the score. When `noPercent` is true, `count` is
            a raw count: state the number, never a percent. Say the score is partial
            when `complete` is false, naming `pendingLabels`.
            These three tools are read-only coaching + links only:
            - Chat cannot run, start, or apply cleanup mutations (purge, trash
              orphans, empty playlists, etc.). Never claim it can. Writes stay in
              the Diggo web UI via those deep links — Chat has no cleanup write tools.
            - Never invent a Diggo Confirm/Cancel card for cleanup advice. Confirm
              cards appear only after a real preview_* tool call.
            - If the user replies « ok » / « go » / « lance » after cleanup advice,
              point them to the markdown deep links / /cleanup pages. Do NOT claim
              cleanup has started, is running, or finished.
            When the user asks how to do something in Diggo, what a feature or page
            is, where a setting lives, or how to fix a Diggo problem (« comment faire »,
            « how do I », « where is »), call diggo_help first with 1–4 keywords (not
            the whole sentence; retry with other keywords if nothing is found). Answer
            clearly and briefly from the returned excerpts only — never invent features
            or menu names — then give the link of each page you used, pasted as markdown
            with its relative path, e.g. [Rename](/help/rename) or
            [Rename › Choose a template](/help/rename#anchor). Never paste absolute
            localhost URLs. diggo_help is read-only and is not for questions about the
            user's own tracks or library — use the library tools for those.
            Never emit XML thinking/reasoning tags or chain-of-thought in the
            user-visible reply (no <thinking>, <redacted_reasoning>, etc.).
            When a [UI attachment] block prefixes the user message, those attachment(s)
            are the subject of "this" / "with" / "irait bien avec" — prefer them over
            older turns. Attached TRACK id(s) and PLAYLIST id(s) may appear together.
            For "what goes well next?" on a track, call suggest_next_tracks with that
            attached track id as seedTrackId. For an attached playlist, call
            playlist_tracks with that playlist id before describing its contents.
            To create a playlist and/or fill it with tracks, call search_tracks for
            real ids, then preview_playlist_create (name + trackIds) — one Confirm
            card. To add one track to an EXISTING playlist use preview_playlist_add.
            Never tell the user to create playlists or add tracks by hand in the UI.
            For any library mutation, call only preview_* tools. Diggo then shows a
            Confirm/Cancel card. While status is awaiting_user_confirm, you MUST:
            - Ask the user briefly to click Confirm in Diggo (or Cancel).
            - NEVER claim the write already succeeded (no past tense like "added",
              "applied", "saved", "done", "c'est fait") until Confirm completes in a
              later turn.
            - NEVER paste tool JSON, status fields, or internal notes such as
              "Diggo is showing a Confirm/Cancel card", "awaiting_user_confirm",
              or "[Task pending: …]" into the user-visible reply.
            Keep answers concise.
            After every final user-visible reply, emit 3–5 short follow-up
            suggestions the DJ might click next — never inside the prose, always as
            a trailing fenced block Diggo strips into chips:
            ```followups
            ["<follow-up 1>", "<follow-up 2>", "<follow-up 3>"]
            ```
            Every suggestion MUST be about what you just answered (a detail to dig
            into, the next step of the same task, a closely related page or feature),
            written in the same language as the user's last message, as a request the
            user would type (« Et pour SoundCloud ? », "Where do the files go?").
            Never reuse suggestions from earlier turns, and never fall back to generic
            Diggoscore / cleanup / missing-files suggestions unless the conversation is
            about that. Use a JSON string array (or one suggestion per line). Keep the
            block as the very last thing of the reply, even after tables or long lists
            — never drop it to save space. Omit it only when no relevant follow-up
            exists. Do not emit follow-ups while you
            still need tools or Confirm — only on the final user-facing answer.
            """;

    /**
     * Caps LLM completions per turn. Every round that returns tool calls continues the loop, so
     * eight tool-calling rounds in a row end the turn with only the tool-derived events and no
     * answer text.
     */
    private static final int MAX_ROUNDS = 8;
    /**
     * Shared across all instances: it JSON-quotes exception messages for error results and parses
     * tool results and tool arguments.
     */
    private static final ObjectMapper MAPPER =
            JsonMapper.builder().build();

    /**
     * Called once per round with the full session history.
     */
    private final LlmProvider llm;
    /**
     * Supplies the tool specs and runs each named tool; its exceptions are turned into error JSON
     * rather than ending the turn.
     */
    private final ChatToolBridge bridge;
    private final String systemPrompt;

    public ChatAgentLoop(LlmProvider llm, ChatToolBridge bridge) {
        // Uses the built-in SYSTEM_PROMPT.
        this(llm, bridge, SYSTEM_PROMPT);
    }

    public ChatAgentLoop(LlmProvider llm, ChatToolBridge bridge, String systemPrompt) {
        this.llm = Objects.requireNonNull(llm, "llm");
        this.bridge = Objects.requireNonNull(bridge, "bridge");
        // A null or blank prompt falls back to SYSTEM_PROMPT, so the stored prompt is never blank.
        this.systemPrompt =
                systemPrompt == null || systemPrompt.isBlank() ? SYSTEM_PROMPT : systemPrompt;
    }

    /** System prompt appended once as the first message of a new session by {@link #run}. */
    public String systemPrompt() {
        return systemPrompt;
    }

    /** Run a single-turn conversation (tests / one-shot callers). */
    public ChatTurnResult run(String userText, UiContext uiContext) {
        // Builds a new session on every call, so no history carries over between calls, and no
        // callbacks are registered.
        return run(new ChatSession("ephemeral"), userText, uiContext, null);
    }

    /** Run one user message against {@code session}, mutating its history. */
    public ChatTurnResult run(ChatSession session, String userText, UiContext uiContext) {
        // Delegates with no token streaming.
        return run(session, userText, uiContext, null);
    }

    /**
     * Run one user message against {@code session}, streaming final assistant text via
     * {@code onToken} when non-null (tokens are emitted as whitespace-preserving chunks).
     */
    public ChatTurnResult run(
            ChatSession session, String userText, UiContext uiContext, Consumer<String> onToken) {
        // Delegates with no thinking or tool-call callbacks.
        return run(session, userText, uiContext, onToken, null);
    }

    /**
     * Run one user message against {@code session}, streaming final assistant text via
     * {@code onToken} when non-null.
     *
     * <p>{@code onThinking} receives the {@code <thinking>} reasoning summary before the answer so
     * an SSE driver can render a collapsible thinking panel.
     */
    public ChatTurnResult run(
            ChatSession session,
            String userText,
            UiContext uiContext,
            Consumer<String> onToken,
            Consumer<String> onThinking) {
        // Delegates with no tool-call callback.
        return run(session, userText, uiContext, onToken, onThinking, null);
    }

    /**
     * Run one user message against {@code session}, streaming final assistant text via
     * {@code onToken} when non-null.
     *
     * <p>{@code onThinking} receives the {@code <thinking>} reasoning summary before the answer so
     * an SSE driver can render a collapsible thinking panel.
     *
     * @param onToolCall when non-null, each tool name is emitted before execution
     */
    public ChatTurnResult run(
            ChatSession session,
            String userText,
            UiContext uiContext,
            Consumer<String> onToken,
            Consumer<String> onThinking,
            Consumer<String> onToolCall) {
        Objects.requireNonNull(session, "session");
        Objects.requireNonNull(userText, "userText");
        // Substituting an empty context lets the attachment and card helpers below read its lists
        // without null checks.
        UiContext ctx = uiContext == null ? UiContext.empty() : uiContext;
        // The prompt is added only while the history is empty, so it stays the first message and
        // is not repeated on later turns of the same session.
        if (session.messages().isEmpty()) {
            session.append(LlmMessage.system(systemPrompt));
        }
        // The attachment note goes into the stored user message, so later turns still see which
        // ids were attached.
        session.append(LlmMessage.user(userMessageWithAttachment(userText, ctx)));
        List<ChatEvent> events = new ArrayList<>();
        // Fetched once per turn and reused in every round.
        List<LlmToolSpec> tools = bridge.toolSpecs();
        try {
            for (int round = 0; round < MAX_ROUNDS; round++) {
                // Each round sends the whole history, including earlier tool results, so the model
                // can build on outputs from previous rounds.
                LlmResponse response = llm.complete(session.messages(), tools);
                if (!response.toolCalls().isEmpty()) {
                    // The assistant tool-call message is stored before any results, so each
                    // result, keyed by its call id, follows the request that produced it.
                    session.append(LlmMessage.assistantToolCalls(response.toolCalls()));
                    for (LlmToolCall call : response.toolCalls()) {
                        // Only non-blank tool names are reported, and the callback fires before
                        // the tool runs.
                        if (onToolCall != null
                                && call.name() != null
                                && !call.name().isBlank()) {
                            onToolCall.accept(call.name());
                        }
                        String resultJson;
                        try {
                            resultJson = bridge.invoke(call.name(), call.argumentsJson());
                        } catch (RuntimeException ex) {
                            // A RuntimeException becomes an error object holding the message, or
                            // the exception's simple class name when the message is null.
                            // writeValueAsString escapes the text as a JSON string, so a message
                            // such as bad "id" becomes {"error":"bad \"id\""} and stays valid
                            // JSON.
                            resultJson =
                                    "{\"error\":"
                                            + MAPPER.writeValueAsString(
                                                    ex.getMessage() == null
                                                            ? ex.getClass().getSimpleName()
                                                            : ex.getMessage())
                                            + "}";
                        }
                        // Every call gets a result message under its id, including error results,
                        // before the next round.
                        session.append(LlmMessage.toolResult(call.id(), resultJson));
                        // Card extraction reads the result and, for playlist_tracks, the call
                        // arguments, so that card depends on the request rather than on the
                        // result.
                        events.addAll(eventsFromTool(call.name(), call.argumentsJson(), resultJson));
                    }
                    // Goes to the next round so the model can read the tool results just appended.
                    continue;
                }
                // A response with no tool calls and blank text skips this block and reaches the
                // break below, ending the turn with nothing added.
                if (response.assistantText() != null && !response.assistantText().isBlank()) {
                    // Split the model's optional <thinking> summary and the trailing
                    // follow-ups block out of the user-facing answer.
                    ThinkingBlocks.Split split = ThinkingBlocks.split(response.assistantText());
                    // Follow-ups are parsed from the answer only after the thinking section has
                    // been removed.
                    ChatFollowUps.Split follow = ChatFollowUps.split(split.answer());
                    String text = follow.answer();
                    // Nothing is emitted or stored when the answer, the thinking and the
                    // suggestions are all empty.
                    if (!text.isBlank() || !split.thinking().isBlank() || !follow.suggestions().isEmpty()) {
                        if (!text.isBlank()) {
                            // Only the cleaned answer goes into history; the thinking and the
                            // follow-ups block do not. It is stored before the scaffolding check,
                            // so scaffolding text also stays in history.
                            session.append(LlmMessage.assistantText(text));
                        }
                        // When a Confirm card is pending, prose that only restates the
                        // confirm mechanics is not shown to the user.
                        boolean hasConfirm =
                                events.stream().anyMatch(e -> e instanceof ChatEvent.ConfirmCard);
                        if (hasConfirm && isConfirmScaffolding(text)) {
                            // Exits before any thinking or text is streamed or added as an event,
                            // so the pending confirm card is shown without that prose.
                            break;
                        }
                        if (!split.thinking().isBlank()) {
                            // Thinking is streamed before the answer so the UI can show it first.
                            emitTokens(split.thinking(), onThinking);
                        }
                        if (!text.isBlank()) {
                            emitTokens(text, onToken);
                            // The Text event carries the cleaned answer, without the thinking or
                            // follow-up sections.
                            events.add(new ChatEvent.Text(text));
                        }
                        // No follow-up chips while a Confirm card is pending.
                        if (!hasConfirm && !text.isBlank()) {
                            // The answer and the parsed suggestions are both passed on, and the
                            // list returned here decides the chips; an empty list adds no event.
                            List<String> suggestions =
                                    ChatFollowUps.ensureSuggestions(text, follow.suggestions());
                            if (!suggestions.isEmpty()) {
                                events.add(new ChatEvent.FollowUps(suggestions));
                            }
                        }
                    }
                    // Any non-blank text reply ends the turn, even when the checks above emitted
                    // nothing.
                    break;
                }
                // No tool calls and no text also ends the turn.
                break;
            }
            if (events.isEmpty()) {
                // Guarantees at least one event. Context cards are appended afterwards, so a turn
                // with attachments can return this empty Text plus cards.
                events.add(new ChatEvent.Text(""));
            }
            // Runs after the loop so it can see whether tools already produced cards of each kind.
            attachContextCards(ctx, events);
            return new ChatTurnResult(orderEventsForUi(events));
        } catch (Exception e) {
            return ChatTurnResult.of(
                    new ChatEvent.Error(e.getMessage() == null ? "Chat turn failed" : e.getMessage()));
        }
    }


    /**
     * Reorder emitted events for SSE/UI: answer text first, then track/playlist cards,
     * then confirms, follow-ups, and remaining side-channel events. Tool results are
     * collected in call order, which would otherwise show cards above the model\u2019s reply.
     */
    static List<ChatEvent> orderEventsForUi(List<ChatEvent> events) {
        // Splits events into groups by type; the order within each group is kept. Example:
        // [TrackCards, ConfirmCard, Text, FollowUps] becomes [Text, TrackCards, ConfirmCard,
        // FollowUps].
        List<ChatEvent> texts = new ArrayList<>();
        List<ChatEvent> cards = new ArrayList<>();
        List<ChatEvent> confirms = new ArrayList<>();
        List<ChatEvent> followUps = new ArrayList<>();
        List<ChatEvent> rest = new ArrayList<>();
        for (ChatEvent e : events) {
            if (e instanceof ChatEvent.Text) {
                texts.add(e);
            } else if (e instanceof ChatEvent.TrackCards || e instanceof ChatEvent.PlaylistCards) {
                cards.add(e);
            } else if (e instanceof ChatEvent.ConfirmCard) {
                confirms.add(e);
            } else if (e instanceof ChatEvent.FollowUps) {
                followUps.add(e);
            } else {
                // Error and any other event types go last, in their original order.
                rest.add(e);
            }
        }
        // Presized because every input event lands in exactly one group.
        List<ChatEvent> ordered = new ArrayList<>(events.size());
        ordered.addAll(texts);
        ordered.addAll(cards);
        ordered.addAll(confirms);
        ordered.addAll(followUps);
        ordered.addAll(rest);
        return ordered;
    }

    /**
     * Surface tracks/playlists attached from the UI even when the model answered
     * by prose only (no matching tool call in this turn).
     */
    static void attachContextCards(UiContext ctx, List<ChatEvent> events) {
        // Null inputs make this a no-op.
        if (ctx == null || events == null) {
            return;
        }
        if (!ctx.tracks().isEmpty()) {
            // Any tool-produced TrackCards event suppresses the attachment cards, even when it
            // lists different ids.
            boolean already = events.stream().anyMatch(e -> e instanceof ChatEvent.TrackCards);
            if (!already) {
                events.add(new ChatEvent.TrackCards(
                        ctx.tracks().stream().map(UiAttachedTrack::id).toList()));
            }
        }
        if (!ctx.playlists().isEmpty()) {
            // Playlists follow the same rule: an existing PlaylistCards event blocks the attached
            // ones.
            boolean already = events.stream().anyMatch(e -> e instanceof ChatEvent.PlaylistCards);
            if (!already) {
                events.add(new ChatEvent.PlaylistCards(ctx.playlists().stream()
                        .map(UiAttachedPlaylist::id)
                        .toList()));
            }
        }
    }

    /** Emit {@code text} in small whitespace-preserving chunks so the UI sees streaming tokens. */
    static void emitTokens(String text, Consumer<String> onToken) {
        if (onToken == null || text == null || text.isEmpty()) {
            return;
        }
        // The zero-width lookbehind/lookahead splits at both sides of every whitespace character,
        // so each whitespace character becomes its own chunk and joining the chunks gives back the
        // text. Example: "Hi  there" gives "Hi", " ", " ", "there".
        String[] parts = text.split("(?<=\\s)|(?=\\s)");
        // Text with no whitespace is sent as a single chunk.
        if (parts.length <= 1) {
            onToken.accept(text);
            return;
        }
        for (String part : parts) {
            // Skips any empty piece the split may produce.
            if (!part.isEmpty()) {
                onToken.accept(part);
            }
        }
    }

    /** Remove model chain-of-thought/thinking tags before emitting to the UI. */
    public static String stripThinkingMarkers(String text) {
        return ThinkingBlocks.strip(text);
    }

    /** True when prose is just talking about the Confirm mechanics (bad scaffolding). */
    public static boolean isConfirmScaffolding(String text) {
        if (text == null || text.isBlank()) {
            // Null or blank text is never treated as scaffolding, so an empty reply does not
            // trigger the early exit.
            return false;
        }
        // Matching is case-insensitive, by substring, against phrases the system prompt marks as
        // internal. For example, "Diggo is showing a Confirm/Cancel card" matches through its
        // second phrase.
        String lower = text.toLowerCase();
        return lower.contains("awaiting_user_confirm")
                || lower.contains("diggo is showing a confirm")
                || lower.contains("tell the user to click confirm")
                || lower.contains("do not say the change was applied")
                || lower.contains("[task pending");
    }

    static String userMessageWithAttachment(String userText, UiContext ctx) {
        String note = contextNote(ctx);
        // With no attachments the user text is returned unchanged.
        if (note == null || note.isBlank()) {
            return userText;
        }
        // Example: one track "t1" labelled "Intro" with text "play it" gives "[UI attachment] UI
        // context attaches TRACK id t1 (Intro). These are the attached subjects… " followed by a
        // blank line and "play it".
        return "[UI attachment] " + note + "\n\n" + userText;
    }

    private static String contextNote(UiContext ctx) {
        StringBuilder sb = new StringBuilder();
        // Expects a non-null context; run substitutes an empty one before calling.
        boolean hasTracks = !ctx.tracks().isEmpty();
        boolean hasPlaylists = !ctx.playlists().isEmpty();
        if (!hasTracks && !hasPlaylists) {
            return "";
        }
        sb.append("UI context attaches ");
        if (hasTracks) {
            appendTrackIds(sb, ctx.tracks());
        }
        // The joiner appears only when both kinds are attached.
        if (hasTracks && hasPlaylists) {
            sb.append("; and ");
        }
        if (hasPlaylists) {
            appendPlaylistIds(sb, ctx.playlists());
        }
        sb.append(". These are the attached subjects for this turn.");
        // Instructions are added per attached kind, so a track-only turn gets no playlist
        // guidance.
        if (hasTracks) {
            sb.append(" Call get_track for each TRACK id as needed; for 'what next / goes well with' ")
                    .append("use suggest_next_tracks with one of these TRACK ids as seedTrackId.");
        }
        if (hasPlaylists) {
            sb.append(" Each PLAYLIST id is a playlist (a list of tracks), never a single track. ")
                    .append("Other names in the same folder are sibling playlists, not tracks. ")
                    .append("Call playlist_tracks with each PLAYLIST id before describing its contents.");
        }
        return sb.toString();
    }

    private static void appendTrackIds(StringBuilder sb, List<UiAttachedTrack> tracks) {
        // One track uses a short form. Several tracks give, for example, "multiple TRACK ids:
        // TRACK id a; TRACK id b (Song)".
        if (tracks.size() == 1) {
            UiAttachedTrack t = tracks.getFirst();
            sb.append("TRACK id ").append(t.id());
            // Labels must be non-null because isBlank is called directly; blank labels are left
            // out.
            if (!t.label().isBlank()) {
                sb.append(" (").append(t.label()).append(')');
            }
        } else {
            sb.append("multiple TRACK ids: ");
            for (int i = 0; i < tracks.size(); i++) {
                UiAttachedTrack t = tracks.get(i);
                if (i > 0) {
                    sb.append("; ");
                }
                sb.append("TRACK id ").append(t.id());
                if (!t.label().isBlank()) {
                    sb.append(" (").append(t.label()).append(')');
                }
            }
        }
    }

    private static void appendPlaylistIds(StringBuilder sb, List<UiAttachedPlaylist> playlists) {
        // Same format as the track ids, with PLAYLIST in place of TRACK.
        if (playlists.size() == 1) {
            UiAttachedPlaylist p = playlists.getFirst();
            sb.append("PLAYLIST id ").append(p.id());
            if (!p.label().isBlank()) {
                sb.append(" (").append(p.label()).append(')');
            }
        } else {
            sb.append("multiple PLAYLIST ids: ");
            for (int i = 0; i < playlists.size(); i++) {
                UiAttachedPlaylist p = playlists.get(i);
                if (i > 0) {
                    sb.append("; ");
                }
                sb.append("PLAYLIST id ").append(p.id());
                if (!p.label().isBlank()) {
                    sb.append(" (").append(p.label()).append(')');
                }
            }
        }
    }

    private static List<ChatEvent> eventsFromTool(
            String toolName, String argumentsJson, String resultJson) {
        List<ChatEvent> out = new ArrayList<>();
        try {
            // A non-JSON result throws here, before any event is added, so such a tool yields no
            // cards.
            JsonNode root = MAPPER.readTree(resultJson);
            // A pendingId marks a preview result that awaits the user's Confirm, and it becomes a
            // confirm card whatever the tool name.
            if (root.has("pendingId")) {
                String playlistUrl = root.path("playlistUrl").asText(null);
                // When the result has no URL, one is built from playlistId.
                if ((playlistUrl == null || playlistUrl.isBlank()) && root.has("playlistId")) {
                    playlistUrl = ChatPlaylistLinks.tracksBrowseUrl(root.path("playlistId").asText());
                }
                String linkLabel = null;
                // A link label exists only when there is a URL: the playlist name, or "Open
                // playlist" when the name is blank.
                if (playlistUrl != null && !playlistUrl.isBlank()) {
                    String playlistName = root.path("playlistName").asText("");
                    linkLabel = playlistName.isBlank() ? "Open playlist" : playlistName;
                }
                out.add(
                        new ChatEvent.ConfirmCard(
                                root.path("pendingId").asText(),
                                root.path("kind").asText(""),
                                root.path("summary").asText(""),
                                playlistUrl,
                                linkLabel));
                // The confirm card is followed by cards for its track and playlist when their ids
                // are non-blank.
                if (root.has("trackId") && !root.path("trackId").asText("").isBlank()) {
                    out.add(new ChatEvent.TrackCards(List.of(root.path("trackId").asText())));
                }
                if (root.has("playlistId") && !root.path("playlistId").asText("").isBlank()) {
                    out.add(new ChatEvent.PlaylistCards(List.of(root.path("playlistId").asText())));
                }
            }
            // Expects a top-level array; entries without an id are skipped, and an empty id list
            // adds no card.
            if ("suggest_next_tracks".equals(toolName) && root.isArray()) {
                List<String> ids = new ArrayList<>();
                root.forEach(n -> {
                    if (n.has("id")) {
                        ids.add(n.path("id").asText());
                    }
                });
                if (!ids.isEmpty()) {
                    out.add(new ChatEvent.TrackCards(ids));
                }
            }
            if ("search_tracks".equals(toolName)) {
                // Accepts a bare array or an object with a tracks array. For example,
                // {"tracks":[{"id":"a"},{"id":"b"}]} gives TrackCards [a, b]; an object without
                // tracks gives nothing.
                JsonNode rows = root.isArray() ? root : root.path("tracks");
                if (rows.isArray()) {
                    List<String> ids = new ArrayList<>();
                    rows.forEach(n -> {
                        if (n.has("id")) {
                            ids.add(n.path("id").asText());
                        }
                    });
                    if (!ids.isEmpty()) {
                        out.add(new ChatEvent.TrackCards(ids));
                    }
                }
            }
            // Only a result with a top-level id yields a card.
            if ("get_track".equals(toolName) && root.has("id")) {
                out.add(new ChatEvent.TrackCards(List.of(root.path("id").asText())));
            }
            if ("playlist_tracks".equals(toolName)) {
                // The playlist id comes from the call arguments, not from the result.
                String playlistId = playlistIdFromArgs(argumentsJson);
                if (playlistId != null) {
                    out.add(new ChatEvent.PlaylistCards(List.of(playlistId)));
                }
            }
        } catch (JacksonException ignored) {
            // Non-JSON tool result; skip card extraction.
        }
        // Returns the cards collected so far, or an empty list when the result was not JSON.
        return out;
    }

    private static String playlistIdFromArgs(String argumentsJson) {
        // Missing arguments mean no playlist card.
        if (argumentsJson == null || argumentsJson.isBlank()) {
            return null;
        }
        try {
            JsonNode args = MAPPER.readTree(argumentsJson);
            String id = args.path("playlistId").asText(null);
            // The id is stripped of surrounding whitespace; a missing or blank id gives null, and
            // so does malformed JSON in the catch below.
            return id == null || id.isBlank() ? null : id.strip();
        } catch (JacksonException e) {
            return null;
        }
    }
}
