package fr.zalritia.diggo.chat;

import java.util.List;

/**
 * Event emitted by the chat pipeline.
 */
public sealed interface ChatEvent {
	record Text(String markdownOrPlain) implements ChatEvent {
	}

	/** Clickable next-step suggestions. */
	record FollowUps(List<String> suggestions) implements ChatEvent {
		public FollowUps {
			// A null list becomes empty and any other list is copied unmodifiable, so later
			// changes by the caller do not reach the event.
			suggestions = suggestions == null ? List.of() : List.copyOf(suggestions);
		}
	}

	record TrackCards(List<String> trackIds) implements ChatEvent {
		public TrackCards {
			// Same null-to-empty and defensive-copy rule as the follow-up suggestions.
			trackIds = trackIds == null ? List.of() : List.copyOf(trackIds);
		}
	}

	record PlaylistCards(List<String> playlistIds) implements ChatEvent {
		public PlaylistCards {
			// Same null-to-empty and defensive-copy rule as the follow-up suggestions.
			playlistIds = playlistIds == null ? List.of() : List.copyOf(playlistIds);
		}
	}

	/**
	 * Inline "confirm / cancel" card identified by {@code pendingId}.
	 * {@code linkUrl} / {@code linkLabel} are optional.
	 */
	record ConfirmCard(String pendingId, String kind, String summary, String linkUrl, String linkLabel)
			implements ChatEvent {
		/**
		 * Card without a link: both link fields are null.
		 */
		public ConfirmCard(String pendingId, String kind, String summary) {
			this(pendingId, kind, summary, null, null);
		}
	}

	record Error(String userMessage) implements ChatEvent {
	}

	/**
	 * Assistant is not usable yet and needs to be set up first.
	 */
	record SetupRequired() implements ChatEvent {
	}
}
