/*
 * Runs ChatAgentLoop with an OpenAI-compatible provider aimed at a local LlmStandInServer and a
 * ChatToolBridge over a TestLibrary. The first test checks a turn in which a tool result reaches
 * the session and the emitted events. The second points the provider at a port with no listener
 * and checks the error text the user sees.
 */
package fr.zalritia.diggo.chat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.core.tools.DiggoToolContext;
import fr.zalritia.diggo.core.tools.DiggoToolService;
import fr.zalritia.diggo.core.tools.TestLibrary;
import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.provider.openai.OpenAiLlmProvider;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.llm.LlmStandInServer;

class ChatAgentLoopTest {

    @Test
    void toolCallTurnAnswersFromTheToolResult() throws Exception {
        TestLibrary lib = new TestLibrary();
        ChatToolBridge bridge = new ChatToolBridge(
                new DiggoToolService(DiggoToolContext.writable(lib.library)), new UiApplyGate());
        try (LlmStandInServer llm = LlmStandInServer.start(0)) {
            ChatAgentLoop loop = new ChatAgentLoop(
                    new OpenAiLlmProvider("test-key", null, "http://127.0.0.1:" + llm.port() + "/v1"), bridge);
            ChatSession session = new ChatSession("s1");

            ChatTurnResult turn = loop.run(session, "Get track 42 please", UiContext.empty());

            // The tool's answer must appear in a TOOL message in the session. The first event must
            // be text quoting that answer, and a TrackCards event must list exactly track "42".
            assertTrue(session.messages().stream().anyMatch(m -> m.role() == LlmMessage.Role.TOOL
                    && m.content().contains("Around the World")));
            ChatEvent.Text text = (ChatEvent.Text) turn.events().getFirst();
            assertTrue(text.markdownOrPlain().contains("Around the World"), text.markdownOrPlain());
            assertEquals(List.of("42"), turn.events().stream()
                    .filter(e -> e instanceof ChatEvent.TrackCards)
                    .map(e -> ((ChatEvent.TrackCards) e).trackIds()).findFirst().orElseThrow());
        }
    }

    @Test
    void anUnreachableServerGivesAReadableReason() throws Exception {
        int closedPort;
        // Opening and immediately closing a ServerSocket on port 0 yields a port with no listener,
        // so the request fails with ConnectException.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        ChatAgentLoop loop = new ChatAgentLoop(new OpenAiLlmProvider("test-key", null,
                "http://127.0.0.1:" + closedPort + "/v1"), new ChatToolBridge(
                new DiggoToolService(DiggoToolContext.writable(new TestLibrary().library)), new UiApplyGate()));

        ChatTurnResult turn = loop.run(new ChatSession("s1"), "Get track 42 please", UiContext.empty());

        ChatEvent.Error error = (ChatEvent.Error) turn.events().getFirst();
        // The whole message is compared, so any change to the wording or the exception class name
        // breaks this assertion.
        assertEquals("LLM request failed: java.net.ConnectException", error.userMessage());
    }
}
