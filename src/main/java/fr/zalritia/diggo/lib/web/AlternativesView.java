package fr.zalritia.diggo.lib.web;

import fr.zalritia.diggo.core.AlternativeDismissalStore;
import fr.zalritia.diggo.lib.alternatives.LocalAlternative;
import fr.zalritia.diggo.lib.alternatives.LocalAlternativesFinder;
import fr.zalritia.diggo.lib.alternatives.TitleCore;
import fr.zalritia.diggo.lib.alternatives.VersionLabel;
import fr.zalritia.diggo.lib.audio.BrowserPlaybackAudio;
import fr.zalritia.diggo.lib.filter.SystemArtistFilter;
import fr.zalritia.diggo.lib.model.Track;
import fr.zalritia.diggo.lib.util.DurationFormat;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// Read model for the track page's local alternatives: the rows split into sure and possible
/// alternatives, plus the number of alternatives hidden by dismissals. Rows carry everything the
/// template renders.
public record AlternativesView(
        String trackId,
        List<AlternativesView.Row> sure,
        List<AlternativesView.Row> possible,
        int hiddenCount) {

    /// One alternative as rendered. The label i18n key is the finder's. `playFormat` is the
    /// [TrackFileFormat#playerCodec] of a playable row, empty otherwise. `identityCore` and
    /// `durationSec` are grouping material; they and `versionLabel` may be null.
    public record Row(
            String trackId,
            String href,
            String title,
            String artist,
            String duration,
            String labelKey,
            boolean longer,
            boolean possible,
            boolean playable,
            String playFormat,
            int year,
            int yearTrend,
            String identityCore,
            Integer durationSec,
            VersionLabel versionLabel) {

        /// A row without grouping material and without a version label.
        public Row(
                String trackId,
                String href,
                String title,
                String artist,
                String duration,
                String labelKey,
                boolean longer,
                boolean possible,
                boolean playable,
                String playFormat,
                int year,
                int yearTrend) {
            this(trackId, href, title, artist, duration, labelKey, longer, possible, playable,
                    playFormat, year, yearTrend, null, null, null);
        }
    }

    public static AlternativesView empty(String trackId) {
        // A null id becomes empty, so the view's trackId is never null.
        return new AlternativesView(trackId == null ? "" : trackId, List.of(), List.of(), 0);
    }

    /// Builds the view from alternatives already found and filtered. `currentYear` is the viewed
    /// track's year, which drives the rows' year trend.
    public static AlternativesView from(
            String trackId, List<LocalAlternative> visible, int hiddenCount, int currentYear) {
        String id = trackId == null ? "" : trackId;
        List<Row> sure = new ArrayList<>();
        List<Row> possible = new ArrayList<>();
        if (visible != null) {
            for (LocalAlternative alternative : visible) {
                // Only POSSIBLE confidence goes to the possible list; every other confidence
                // counts as sure.
                boolean isPossible = alternative.confidence() == LocalAlternative.Confidence.POSSIBLE;
                (isPossible ? possible : sure).add(row(
                        alternative, isPossible, currentYear, Set.of()));
            }
        }
        return new AlternativesView(id, List.copyOf(sure), List.copyOf(possible), hiddenCount);
    }

    /// Without the current track's year, so the rows show no year trend.
    public static AlternativesView from(String trackId, List<LocalAlternative> visible, int hiddenCount) {
        // A current year of 0 makes every row's year trend 0.
        return from(trackId, visible, hiddenCount, 0);
    }

    public static AlternativesView build(
            Track current, List<Track> library, AlternativeDismissalStore store) {
        if (current == null) {
            return empty("");
        }
        // A missing store counts as no dismissals.
        Set<String> dismissed = store == null ? Set.of()
                : store.dismissedFor(current.id());
        // All alternatives, to count the dismissed ones; the visible ones leave them out.
        List<LocalAlternative> all = LocalAlternativesFinder.find(current, library);
        // With no dismissals the full list is already the visible one, so the second search is
        // skipped.
        List<LocalAlternative> visible = dismissed.isEmpty() ? all
                : LocalAlternativesFinder.find(current, library, dismissed::contains);
        int hiddenCount = (int) all.stream().filter(a -> dismissed.contains(a.track().id())).count();
        Set<String> curArtists = artistTokensOf(current);
        List<Row> sure = new ArrayList<>();
        List<Row> possible = new ArrayList<>();
        for (LocalAlternative alternative : visible) {
            boolean isPossible = alternative.confidence() == LocalAlternative.Confidence.POSSIBLE;
            (isPossible ? possible : sure).add(row(alternative, isPossible,
                    current.year(), curArtists));
        }
        return new AlternativesView(
                current.id(), List.copyOf(sure), List.copyOf(possible), hiddenCount);
    }

    /// A track's own artist tokens — none when its artist is rekordbox's placeholder.
    private static Set<String> artistTokensOf(Track track) {
        if (SystemArtistFilter.isRekordboxPlaceholder(track)) {
            return Set.of();
        }
        return TitleCore.artistTokens(track.artist() == null ? null : track.artist().name());
    }

    /// Positive when the alternative is newer than the current, negative when older, 0 when equal
    /// or either year is unknown.
    private static int yearTrend(int currentYear, int year) {
        // Years at or below 0 are unknown. For example, current 1999 and alternative 2005 gives 1;
        // either year 0 gives 0.
        if (currentYear <= 0 || year <= 0) {
            return 0;
        }
        // Only the sign is kept: 1, 0 or -1, not the gap in years.
        return Integer.compare(year, currentYear);
    }

    private static Row row(LocalAlternative alternative, boolean possible, int currentYear,
            Set<String> curArtists) {
        Track t = alternative.track();
        // Known artists of both sides: the alternative's own join the current's for the grouping key.
        Set<String> artists = new HashSet<>(curArtists);
        if (!SystemArtistFilter.isRekordboxPlaceholder(t) && t.artist() != null) {
            artists.addAll(TitleCore.artistTokens(t.artist().name()));
        }
        String identityCore = TitleCore.identityCore(t.title(), artists);
        // Lengths of zero or less count as unknown; whole seconds, with any fraction dropped.
        Integer durationSec = t.length() == null || t.length().getSeconds() <= 0
                ? null
                : (int) t.length().getSeconds();
        String title = t.title() == null || t.title().isBlank() ? "—" : t.title();
        String artist = t.artist() == null || t.artist().name() == null ? "" : t.artist().name();
        String labelKey = alternative.label() == null ? null : alternative.label().i18nKey();
        boolean playable = t.filePath() != null
                && BrowserPlaybackAudio.isPlayable(t.filePath());
        return new Row(t.id(), "/tracks/" + t.id(), title, artist,
                durationText(t.length()), labelKey, alternative.longerThanCurrent(), possible, playable,
                playable ? TrackFileFormat.playerCodec(t) : "", t.year(),
                yearTrend(currentYear, t.year()), identityCore, durationSec, alternative.label());
    }

    public boolean isEmpty() {
        return sure.isEmpty() && possible.isEmpty();
    }

    /// The formatted duration, or null when there is none.
    private static String durationText(Duration length) {
        // An empty formatted text is turned into null, so the template sees null when there is no
        // duration.
        String text = DurationFormat.format(length);
        return text.isEmpty() ? null : text;
    }
}
