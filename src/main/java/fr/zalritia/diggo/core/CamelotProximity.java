package fr.zalritia.diggo.core;

import fr.zalritia.diggo.lib.model.MusicalKey;
import fr.zalritia.diggo.lib.stats.CamelotWheel;

import java.util.List;

/** Harmonic keys mixable with a given Camelot code. */
public final class CamelotProximity {

  private CamelotProximity() {}

  /** Same-key codes from a possibly long/alphabetic key (at most the code itself). */
  public static List<String> exact(MusicalKey key) {
    String code = extractCode(key);
    return code == null ? List.of() : List.of(code);
  }

  /**
   * Same-key, adjacent (±1), and relative-major/minor codes for a possibly
   * long/alphabetic key.
   */
  public static List<String> mixFriendly(MusicalKey key) {
    String code = extractCode(key);
    if (code == null) return List.of();
    // Codes are a number followed by a letter, e.g. "8A" gives number 8 and letter 'A'.
    int number = Integer.parseInt(code.substring(0, code.length() - 1));
    char letter = code.charAt(code.length() - 1);
    char other = letter == 'A' ? 'B' : 'A';
    // The wheel wraps around: 1's previous is 12 and 12's next is 1, so "12B" gives 12B, 11B, 1B,
    // 12A.
    int prev = number == 1 ? 12 : number - 1;
    int next = number == 12 ? 1 : number + 1;
    return List.of(
        code,
        prev + String.valueOf(letter),
        next + String.valueOf(letter),
        number + String.valueOf(other));
  }

  private static String extractCode(MusicalKey key) {
    if (key == null) return null;
    return CamelotWheel.extractCode(key.name());
  }
}
