/*
 * One entry of an LLM model catalogue; the boxed fields, unlike deprecated, can hold null.
 */
package fr.zalritia.diggo.lib.llm;

public record LlmModel(
        String id,
        String displayName,
        String description,
        Integer contextWindow,
        Boolean tools,
        Boolean vision,
        Boolean reasoning,
        boolean deprecated,
        String pinnedId) {}
