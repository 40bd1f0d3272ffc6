package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.chat.ChatAgentLoop;
import fr.zalritia.diggo.core.InMemoryLogBuffer;
import fr.zalritia.diggo.core.LoggingConfigurator;
import fr.zalritia.diggo.lib.flags.FeatureFlag;
import fr.zalritia.diggo.lib.logging.DiggoLog;
import fr.zalritia.diggo.lib.path.DiggoPaths;
import fr.zalritia.diggo.lib.settings.ChatSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettings;
import fr.zalritia.diggo.lib.settings.DiggoSettingsWriter;
import fr.zalritia.diggo.lib.settings.EffectivePaths;
import fr.zalritia.diggo.lib.settings.SettingsHolder;
import fr.zalritia.diggo.mcp.DiggoMcpServer;

import gg.jte.TemplateEngine;

import io.javalin.http.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The developer pages under {@code /dev}: feature flags and the MCP server switch, the effective
 * paths, the in-memory application log and the chat system prompt override.
 */
public final class DevWebHandler {

    private static final Logger log = LoggerFactory.getLogger(DevWebHandler.class);

    /** Persisted Diggo log levels the logs page offers. */
    private static final Set<String> DIGGO_LEVELS = Set.of("INFO", "DEBUG", "TRACE");
    /** Display filter levels of the logs page; anything else shows every entry. */
    private static final Set<String> DISPLAY_LEVELS = Set.of("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL");

    private final TemplateEngine templates;
    private final Consumer<Boolean> applyMcpServerEnabled;

    /**
     * @param applyMcpServerEnabled starts or stops the MCP server after the switch is saved
     */
    public DevWebHandler(TemplateEngine templates, Consumer<Boolean> applyMcpServerEnabled) {
        this.templates = templates;
        this.applyMcpServerEnabled = applyMcpServerEnabled;
    }

    /** {@code GET /dev}: the developer index; {@code ?saved=1} shows the saved notice. */
    public void handleDevIndex(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        DiggoSettings settings = SettingsHolder.get();
        List<FeatureFlagRow> flags = new ArrayList<>();
        for (FeatureFlag flag : FeatureFlag.values()) {
            flags.add(new FeatureFlagRow(flag.settingsKey(),
                    Messages.t(flag.messageKey() + ".label"),
                    Messages.t(flag.messageKey() + ".hint"),
                    settings.getFeatures().isEnabled(flag)));
        }
        Map<String, Object> params = new HashMap<>();
        params.put("saved", "1".equals(ctx.queryParam("saved")));
        params.put("mcpServerEnabled", settings.getFeatures().isMcpServer());
        params.put("mcpEndpoint", "http://" + ctx.host() + DiggoMcpServer.ENDPOINT);
        params.put("flags", flags);
        JteRenderer.render(templates, ctx, "developer/index.jte", params);
    }

    /**
     * {@code POST /dev/features}: a checkbox is posted only when checked, so every flag missing
     * from the form is turned off.
     */
    public void handleFeaturesPost(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        DiggoSettings settings = SettingsHolder.get();
        boolean mcp = "true".equals(ctx.formParam("features.mcpServer"));
        settings.getFeatures().setMcpServer(mcp);
        for (FeatureFlag flag : FeatureFlag.values()) {
            settings.getFeatures().setEnabled(flag,
                    "true".equals(ctx.formParam("features." + flag.settingsKey())));
        }
        save(settings);
        applyMcpServerEnabled.accept(mcp);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Developer features saved (MCP server {})",
                mcp ? "on" : "off");
        ctx.status(303).header("Location", "/dev?saved=1");
    }

    /** {@code GET /dev/paths}: each Diggo path with its default and its effective value. */
    public void handlePathsPage(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        EffectivePaths eff = EffectivePaths.of(SettingsHolder.get());
        List<PathRow> rows = new ArrayList<>();
        rows.add(row("music", "Music root", DiggoPaths.musicDiggoDir(), eff.musicRoot()));
        rows.add(row("trash", "Trash", DiggoPaths.trashDir(), eff.trashDir()));
        rows.add(row("downloads", "Downloads", DiggoPaths.downloadsDir(), eff.downloadsDir()));
        rows.add(row("backups", "Backups", DiggoPaths.backupsDir(), eff.backupsDir()));
        rows.add(row("renames", "Rename logs", DiggoPaths.renamesDir(), eff.renamesDir()));
        rows.add(row("log", "Log file", DiggoPaths.logFile(), eff.logFile()));
        rows.add(row("demo", "Demo library cache", DiggoPaths.demoDbCacheFile(), eff.demoDbCacheFile()));
        int i = 0;
        for (Path dir : eff.relocateSearchDirs()) {
            // Relocate search folders have no default; the page shows a dash for it.
            rows.add(new PathRow("relocate." + (i++), "Relocate search folder", dir, dir, true));
        }
        JteRenderer.render(templates, ctx, "developer/paths.jte", Map.of("rows", rows));
    }

    private static PathRow row(String id, String label, Path diggoDefault, Path effective) {
        return new PathRow(id, label, diggoDefault, effective, !diggoDefault.equals(effective));
    }

    /** {@code GET /dev/logs}: the log toolbar and the entries at or above {@code ?level=}. */
    public void handleLogsPage(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        String level = displayLevel(ctx.queryParam("level"));
        String diggoLevel = SettingsHolder.get().getLogging().getLevel();
        diggoLevel = diggoLevel == null ? "INFO" : diggoLevel.toUpperCase(Locale.ROOT);
        Map<String, Object> params = new HashMap<>();
        params.put("entries", InMemoryLogBuffer.get().snapshot(level));
        params.put("level", level);
        params.put("diggoLevel", diggoLevel);
        params.put("logFilePath", logFile().toString());
        JteRenderer.render(templates, ctx, "developer/logs.jte", params);
    }

    /** {@code GET /dev/logs/fragment}: only the entry list, for the refresh button. */
    public void handleLogsFragment(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        String level = displayLevel(ctx.queryParam("level"));
        Map<String, Object> params = new HashMap<>();
        params.put("entries", InMemoryLogBuffer.get().snapshot(level));
        params.put("level", level);
        params.put("logFilePath", logFile().toString());
        JteRenderer.render(templates, ctx, "developer/_logs_fragment.jte", params);
    }

    /**
     * {@code GET /dev/logs/download}: the log file as an attachment; when it does not exist yet,
     * the entries still held in memory.
     */
    public void handleLogsDownload(Context ctx) throws IOException {
        if (notDeveloperMode(ctx)) return;
        Path file = logFile();
        byte[] body;
        if (Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        } else {
            StringBuilder sb = new StringBuilder();
            for (InMemoryLogBuffer.LogEntry e : InMemoryLogBuffer.get().snapshot()) {
                sb.append(e.formatted() != null ? e.formatted() : e.message()).append('\n');
            }
            body = sb.toString().getBytes(StandardCharsets.UTF_8);
        }
        ctx.contentType("text/plain; charset=utf-8")
                .header("Content-Disposition", "attachment; filename=\"diggo.log\"")
                .result(body);
    }

    /** {@code POST /dev/logs/clear}: empties the in-memory log, keeping the display level. */
    public void handleLogsClear(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        InMemoryLogBuffer.get().clear();
        ctx.status(303).header("Location", logsUrl(displayLevel(ctx.formParam("level"))));
    }

    /**
     * {@code POST /dev/logs/level}: persists the Diggo log level ({@code diggoLevel}) and applies
     * it at once; a level the page does not offer is refused.
     */
    public void handleLogsLevelPost(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        String requested = ctx.formParam("diggoLevel");
        String level = requested == null ? "" : requested.trim().toUpperCase(Locale.ROOT);
        if (!DIGGO_LEVELS.contains(level)) {
            ctx.status(400).result("Unknown log level");
            return;
        }
        DiggoSettings settings = SettingsHolder.get();
        settings.getLogging().setLevel(level);
        LoggingConfigurator.configure(settings.getLogging());
        save(settings);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Diggo log level set to {}", level);
        ctx.status(303).header("Location", logsUrl(displayLevel(ctx.formParam("level"))));
    }

    /** {@code GET /dev/chat-system-prompt}: the effective chat system prompt in an editor. */
    public void handleChatSystemPromptPage(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        ChatSettings chat = SettingsHolder.get().getChat();
        Map<String, Object> params = new HashMap<>();
        params.put("saved", "1".equals(ctx.queryParam("saved")));
        params.put("prompt", chat.effectiveSystemPrompt(ChatAgentLoop.SYSTEM_PROMPT));
        JteRenderer.render(templates, ctx, "developer/chat_system_prompt.jte", params);
    }

    /**
     * {@code POST /dev/chat-system-prompt}: stores the submitted prompt as an override, or clears
     * the override when {@code reset} is posted or the text is the built-in prompt.
     */
    public void handleChatSystemPromptPost(Context ctx) {
        if (notDeveloperMode(ctx)) return;
        DiggoSettings settings = SettingsHolder.get();
        String submitted = ctx.formParam("reset") != null ? null : ctx.formParam("chat.systemPrompt");
        settings.getChat().setSystemPrompt(
                ChatSettings.normalizeSystemPromptOverride(submitted, ChatAgentLoop.SYSTEM_PROMPT));
        save(settings);
        DiggoLog.info(log, DiggoLog.Kind.SETTINGS, "Chat system prompt {}",
                settings.getChat().getSystemPrompt() == null ? "reset to default" : "overridden");
        ctx.status(303).header("Location", "/dev/chat-system-prompt?saved=1");
    }

    /** Outside developer mode every /dev route answers 404, as though it did not exist. */
    private static boolean notDeveloperMode(Context ctx) {
        if (SettingsHolder.get().getDisplay().isDeveloperMode()) return false;
        ctx.status(404).result(Messages.t("error.not_found"));
        return true;
    }

    private static Path logFile() {
        return EffectivePaths.of(SettingsHolder.get()).logFile();
    }

    private static String displayLevel(String raw) {
        String level = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT);
        return DISPLAY_LEVELS.contains(level) ? level : "";
    }

    private static String logsUrl(String level) {
        return level.isEmpty() ? "/dev/logs" : "/dev/logs?level=" + level;
    }

    private static void save(DiggoSettings settings) {
        try {
            DiggoSettingsWriter.save(settings);
        } catch (IOException e) {
            log.warn("Could not save the developer settings: {}", e.getMessage());
        }
    }
}
