/*
 * One requested tool invocation, with its arguments as a JSON string.
 */
package fr.zalritia.diggo.lib.llm;

public record LlmToolCall(String id, String name, String argumentsJson) {}
