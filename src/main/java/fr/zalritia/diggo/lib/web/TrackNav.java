package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.lib.model.Track;

/** Previous / next neighbours of a track and its 1-based position within the navigated list. */
public record TrackNav(Track prev, Track next, int position, int total) {}
