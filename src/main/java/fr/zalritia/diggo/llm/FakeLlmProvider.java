package fr.zalritia.diggo.llm;

import fr.zalritia.diggo.lib.llm.LlmMessage;
import fr.zalritia.diggo.lib.llm.LlmProvider;
import fr.zalritia.diggo.lib.llm.LlmResponse;
import fr.zalritia.diggo.lib.llm.LlmToolSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Deterministic {@link LlmProvider} that returns a scripted sequence of
 * responses, one per {@link #complete} call, independent of the inputs.
 *
 * <p>Once the script is exhausted, further calls return an empty text
 * response instead of throwing.</p>
 */
public final class FakeLlmProvider implements LlmProvider {

    private final List<LlmResponse> script;
    /**
     * Not synchronised, so concurrent complete calls can hand out the same scripted response.
     */
    private int index;

    public FakeLlmProvider(List<LlmResponse> script) {
        // The script is copied, so later changes to the caller's list do not affect the responses.
        this.script = List.copyOf(Objects.requireNonNull(script, "script"));
    }

    @Override
    public LlmResponse complete(List<LlmMessage> messages, List<LlmToolSpec> tools) {
        // The messages are required to be non-null but are otherwise ignored; the tools may be
        // null.
        Objects.requireNonNull(messages, "messages");
        if (index >= script.size()) return LlmResponse.text("");
        return script.get(index++);
    }

    /** Number of scripted responses not yet consumed. */
    public int remaining() { return Math.max(0, script.size() - index); }

    /** Convenience varargs constructor. */
    public static FakeLlmProvider of(LlmResponse... responses) {
        // List.of rejects null elements, so a null response passed here throws.
        return new FakeLlmProvider(new ArrayList<>(List.of(responses)));
    }
}
