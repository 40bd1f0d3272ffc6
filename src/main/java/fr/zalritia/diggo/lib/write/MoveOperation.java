package fr.zalritia.diggo.lib.write;

import java.nio.file.Path;

/**
 * One file scheduled to move from {@code source} to {@code target}, under
 * the canonical {@code root} captured in the enclosing {@link MovePlan}.
 * Carries enough context (title / artist) for a {@code dry-run} preview to
 * be self-explanatory without re-rendering the template.
 */
public record MoveOperation(String trackId,
                            String uuid,
                            Path source,
                            Path target,
                            String title,
                            String artist) {}
