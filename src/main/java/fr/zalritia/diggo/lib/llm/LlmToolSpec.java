/*
 * A tool offered to the model, with its parameters given as a JSON Schema string.
 */
package fr.zalritia.diggo.lib.llm;

public record LlmToolSpec(String name, String description, String parametersJsonSchema) {}
