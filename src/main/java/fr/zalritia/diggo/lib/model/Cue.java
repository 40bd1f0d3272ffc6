/*
 * Cue point record. A non-null loopEnd marks a loop. hotCueSlot maps kinds 1–3 to themselves,
 * kinds 5–9 to slots 4–8, and anything else to -1.
 */
package fr.zalritia.diggo.lib.model;

import java.time.Duration;

public record Cue(
    String id,
    int kind,
    Duration position,
    Duration loopEnd,
    Integer colorArgb,
    Integer colorTableIndex,
    String comment) {

  public boolean isLoop() {
    return loopEnd != null;
  }

  public boolean isHotCue() {
    return kind > 0;
  }

  public int hotCueSlot() {
    if (kind >= 1 && kind <= 3) {
      return kind;
    }
    if (kind >= 5 && kind <= 9) {
      return kind - 1;
    }
    return -1;
  }
}
