package fr.zalritia.diggo.lib.write;

import java.nio.file.Path;

/**
 * Result of deleting one track: where its audio was ({@code sourceAudioPath}),
 * where it went in the trash ({@code movedTo}, {@code null} when the file was
 * kept, already gone or not moved yet) and how many cue points and playlist
 * entries went with it.
 */
public record TrackDeleteReport(String trackId,
                                Path sourceAudioPath,
                                Path movedTo,
                                int cuesSoftDeleted,
                                int playlistRefsSoftDeleted) {}
