package fr.zalritia.diggo.mcp;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * Gates the MCP endpoint by the {@code enabled} supplier and delegates to the
 * running {@link DiggoMcpServer} when available. When MCP is disabled or stopped, returns a 503 with a
 * clear message so clients give useful feedback.
 */
public final class DiggoMcpAccessServlet extends HttpServlet {

    /**
     * Shared holder that can be swapped at runtime; this servlet only reads it and never starts or
     * stops a server.
     */
    private final AtomicReference<DiggoMcpServer> server;
    private final Supplier<Boolean> enabled;

    public DiggoMcpAccessServlet(AtomicReference<DiggoMcpServer> server, Supplier<Boolean> enabled) {
        this.server = Objects.requireNonNull(server, "server");
        this.enabled = Objects.requireNonNull(enabled, "enabled");
    }

    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Boolean.TRUE.equals treats a null from the supplier as disabled, so a missing setting
        // never opens the endpoint and never throws an unboxing NullPointerException.
        if (!Boolean.TRUE.equals(enabled.get())) {
            resp.setStatus(503);
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().write(
                    "Diggo MCP server is disabled. Enable it under Dev → MCP server.");
            return;
        }
        // Read once into a local so a concurrent stop that clears the reference cannot turn a
        // non-null check into a null call below.
        DiggoMcpServer active = server.get();
        if (active == null) {
            resp.setStatus(503);
            resp.setContentType("text/plain;charset=utf-8");
            resp.getWriter().write("Diggo MCP server is not running.");
            return;
        }
        // Delegates to the transport servlet, which owns the request from here, including the
        // response body and status.
        active.servlet().service((ServletRequest) req, (ServletResponse) resp);
    }
}
