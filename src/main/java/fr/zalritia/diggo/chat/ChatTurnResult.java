/*
 * Immutable, ordered list of the events from one Chat turn; a null list becomes an empty one.
 */
package fr.zalritia.diggo.chat;

import java.util.List;

/** Ordered events of one Chat turn. */
public record ChatTurnResult(List<ChatEvent> events) {
    public ChatTurnResult {
        events = events == null ? List.of() : List.copyOf(events);
    }

    public static ChatTurnResult of(ChatEvent... events) {
        return new ChatTurnResult(List.of(events));
    }
}
