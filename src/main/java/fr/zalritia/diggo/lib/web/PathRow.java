package fr.zalritia.diggo.lib.web;

import java.nio.file.Path;

/** One path row: its default, the effective value and whether it is overridden. */
public record PathRow(String id, String label, Path diggoDefault, Path effective, boolean overridden) {}
