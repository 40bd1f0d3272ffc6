package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.alternatives.AlternativesSidecar;

import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Alternatives search state of a track: the sources of the running search and the cached
 * sidecar, if any.
 */
record AlternativesRunState(List<AlternativesSearchJob.RunSource> run, Optional<AlternativesSidecar> cached) {

  /** A search is running while it has sources. */
  boolean running() {
    return !run.isEmpty();
  }

  /** Reads each supplier once; null answers become empty. */
  static AlternativesRunState read(
      Supplier<List<AlternativesSearchJob.RunSource>> run, Supplier<Optional<AlternativesSidecar>> cached) {
    // Each supplier is called exactly once, so both values come from a single read.
    List<AlternativesSearchJob.RunSource> sources = run.get();
    Optional<AlternativesSidecar> result = cached.get();
    return new AlternativesRunState(
        sources == null ? List.of() : List.copyOf(sources),
        result == null ? Optional.empty() : result);
  }
}
