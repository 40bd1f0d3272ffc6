package fr.zalritia.diggo.lib.write;

import java.nio.file.Path;
import java.util.List;

/**
 * A target path claimed by more than one track, or by one planned move onto
 * a file that already exists there. {@code trackIds} lists the tracks
 * involved in walk order: the planned movers and, when known, the track that
 * already occupies the target.
 */
public record Collision(Path target, List<String> trackIds) {}
