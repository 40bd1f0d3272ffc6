package fr.zalritia.diggo.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.core.tools.DiggoToolContext;
import fr.zalritia.diggo.core.tools.DiggoToolService;
import fr.zalritia.diggo.core.tools.TestLibrary;
import fr.zalritia.diggo.lib.library.PlaylistMutation;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.provider.ollama.OllamaExternalProvider;
import fr.zalritia.diggo.provider.ollama.OllamaLlmProvider;
import fr.zalritia.diggo.wiring.LlmProviders;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.llm.LlmStandInServer;

class ChatServiceTest {

    @Test
    void proposedWriteIsAppliedOnlyAfterConfirm() throws Exception {
        TestLibrary lib = new TestLibrary();
        DiggoToolService tools = new DiggoToolService(DiggoToolContext.writable(lib.library));
        UiApplyGate gate = new UiApplyGate();
        DiggoSettings settings = new DiggoSettings();
        // Selecting "ollama" here is what the session's providerId is checked against after the
        // turn.
        settings.getChat().setProvider("ollama");
        try (LlmStandInServer llm = LlmStandInServer.start(0)) {
            ChatService chat = new ChatService(settings, LlmProviders.of(List.of(new OllamaExternalProvider())),
                    id -> new OllamaLlmProvider("http://127.0.0.1:" + llm.port(), null),
                    tools, gate, new ChatToolBridge(tools, gate), new ChatSessionStore(),
                    new ChatAvailabilities(), new ChatModelLists());
            ChatSession session = chat.sessionStore().getOrCreate("s1");

            ChatTurnResult turn = chat.sendVia(null, session, "Add track 42 to playlist 7", UiContext.empty(),
                    null, null, null);

            ChatEvent.ConfirmCard card = turn.events().stream().filter(e -> e instanceof ChatEvent.ConfirmCard)
                    .map(e -> (ChatEvent.ConfirmCard) e).findFirst().orElseThrow();
            // lib.mutations records every library write, so an empty list proves the proposal
            // alone wrote nothing.
            assertTrue(lib.mutations.isEmpty(), "nothing is written before Confirm");
            assertEquals("ollama", session.providerId());

            Map<String, Object> applied = chat.confirm(card.pendingId());

            assertEquals(List.of(new PlaylistMutation.AddTrack("42", "7")), lib.mutations);
            assertEquals("7", applied.get("playlistId"));
            // The pending id is used up by the first confirm, so a repeat is refused with
            // IllegalArgumentException instead of adding the track twice.
            assertThrows(IllegalArgumentException.class, () -> chat.confirm(card.pendingId()));
        }
    }
}
