package fr.zalritia.diggo.lib.web;

/**
 * Static example track shown in the onboarding steps. A fixed reference track that illustrates
 * the settings a step explains; not the user's own library data.
 */
public final class OnboardingExample {

  /**
   * Fixed demo values shown verbatim in onboarding; the file path reuses ARTIST, TITLE, GENRE and
   * BPM, so change them together.
   */
  public static final String ARTIST = "Bob Sinclar";
  public static final String TITLE = "World, Hold On (Children of the Sky)";
  public static final String GENRE = "House";
  public static final String KEY = "1A";
  public static final String YEAR = "2006";
  /**
   * An int while the other fields are strings, so templates can render it as a count.
   */
  public static final int RATING = 4;
  public static final String BPM = "127";
  public static final String FILE_PATH =
      "~/Music/Diggo/House/Bob Sinclar/Bob Sinclar - World, Hold On (Children of the Sky)"
          + " - 127.m4a";
  public static final String COVER_SRC = "/static/img/onboarding-example-cover.jpg";

  private OnboardingExample() {}
}
