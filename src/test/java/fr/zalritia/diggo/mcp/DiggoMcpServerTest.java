/*
 * Checks the MCP endpoint end to end. An MCP server over a writable test library sits behind an
 * access servlet in an embedded Jetty, and the servlet consults an on/off flag. With the flag off,
 * a plain GET gets 503. Once the flag is on, a real MCP client lists the tools and calls one.
 */
package fr.zalritia.diggo.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.zalritia.diggo.core.tools.DiggoToolContext;
import fr.zalritia.diggo.core.tools.TestLibrary;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.json.jackson3.JacksonMcpJsonMapper;
import io.modelcontextprotocol.spec.McpSchema;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.json.JsonMapper;

class DiggoMcpServerTest {

    @Test
    void mcpClientListsAndCallsToolsOnlyWhenTheFeatureIsOn() throws Exception {
        AtomicBoolean enabled = new AtomicBoolean(false);
        AtomicReference<DiggoMcpServer> mcp = new AtomicReference<>(
                DiggoMcpServer.start(DiggoToolContext.writable(new TestLibrary().library)));
        // Port 0 lets Jetty take a free port, read back from its URI once it has started.
        Server jetty = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new DiggoMcpAccessServlet(mcp, enabled::get)), "/mcp/*");
        jetty.setHandler(context);
        jetty.start();
        String base = "http://127.0.0.1:" + jetty.getURI().getPort();
        try {
            HttpResponse<String> off = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(base + "/mcp"))
                    .GET().build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(503, off.statusCode());

            // Nothing restarts; the servlet sees the change through the supplier given to it
            // above.
            enabled.set(true);
            McpSyncClient client = McpClient.sync(HttpClientStreamableHttpTransport.builder(base)
                    .endpoint("/mcp").jsonMapper(new JacksonMcpJsonMapper(JsonMapper.builder().build())).build()).build();
            try {
                // The MCP session has to be initialized before tools can be listed or called.
                client.initialize();
                assertTrue(client.listTools().tools().stream().anyMatch(t -> t.name().equals("apply_playlist_add")));

                McpSchema.CallToolResult result = client.callTool(
                        new McpSchema.CallToolRequest("get_track", Map.of("trackId", "42")));

                assertNotEquals(Boolean.TRUE, result.isError());
                assertTrue(((McpSchema.TextContent) result.content().getFirst()).text().contains("Around the World"));
            } finally {
                client.closeGracefully();
            }
        } finally {
            // Jetty stops before the MCP server closes, so no request reaches a closed server.
            jetty.stop();
            mcp.get().close();
        }
    }
}
