package fr.zalritia.diggo.lib.exchange;

import fr.zalritia.diggo.lib.model.Track;

/**
 * A single track decision: {@code bundleTrack} is the payload as packed in the
 * bundle, {@code libraryMatch} the potentially matching library track (null for
 * {@link BundleTrackStatus#NEW}).
 *
 * @see BundleTrackStatus
 */
public record AnalyzedTrack(
    BundleTrack bundleTrack,
    BundleTrackStatus status,
    Track libraryMatch
) {}
