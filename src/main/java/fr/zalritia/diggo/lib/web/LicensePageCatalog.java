package fr.zalritia.diggo.lib.web;

import java.util.List;

/**
 * Static catalog backing the license page: the source connectors with their features, and the
 * tier feature matrix.
 *
 * <p>{@link #connectors()} lists the connectors, each with the features it brings. {@link #matrix()}
 * is the domain-grouped feature matrix, one cell per tier column.
 */
public final class LicensePageCatalog {

  private LicensePageCatalog() {}

  /**
   * A source connector. {@code name} is either a literal brand name or a resource key (starting with
   * {@code license.}), resolved by {@link #label()}. {@code icon} is a FontAwesome class, empty for
   * connectors that use an {@code image} logo instead.
   */
  public record Connector(
      String id,
      String name,
      String image,
      String icon,
      String color,
      boolean soon,
      List<Feature> features) {
    public String label() {
      // Names starting with "license." are looked up as resource keys; others are shown as given,
      // so a brand name must not start with that prefix.
      return name.startsWith("license.") ? Messages.t(name) : name;
    }
  }

  /**
   * A connector feature chip: {@code kind} is the feature key, {@code descriptionKey} the translated
   * description, {@code tier} the licence tier that unlocks it (empty when free).
   */
  public record Feature(String kind, String descriptionKey, String tier) {
    public String name() {
      // The chip name is always looked up from kind, so every kind used below needs a
      // "license.connectors.feature.<kind>" message.
      return Messages.t("license.connectors.feature." + kind);
    }

    public String description() {
      return Messages.t(descriptionKey);
    }

    /** The unlocking tier as a display label, or empty when the feature is free. */
    public String tierLabel() {
      // Empty tier means free; otherwise the label key is "license.tier.<tier>", e.g. "club" gives
      // "license.tier.club".
      return tier.isEmpty() ? "" : Messages.t("license.tier." + tier);
    }
  }

  /** {@code YES} = available, {@code SOON} = planned, {@code NO} = none. */
  public enum Cell {
    NO,
    YES,
    SOON
  }

  /** A matrix row: a translatable {@code key} and one cell per tier column. */
  public record Row(String key, Cell bedroom, Cell club, Cell festival) {
    /** The tier cells in column order for uniform rendering. */
    public List<Cell> cells() {
      // Order bedroom, club, festival must match the tier column headers in the template.
      return List.of(bedroom, club, festival);
    }
  }

  /** A matrix domain: a translatable group title key and its rows. */
  public record Group(String titleKey, List<Row> rows) {}

  private static final String CATALOG_ICONS = "/static/icons/catalogs/";

  // Free feature whose description key is the generic one for its kind.
  private static Feature f(String k) {
    // Generic description, e.g. f("catalog") gives key "license.connectors.feature.catalog.desc"
    // with no tier.
    return new Feature(k, "license.connectors.feature." + k + ".desc", "");
  }

  // Free feature with a connector-scoped description key.
  private static Feature f(String k, String c) {
    // Connector-scoped key, e.g. f("import", "local") gives "license.connectors.local.import".
    return new Feature(k, "license.connectors." + c + "." + k, "");
  }

  // Feature with a connector-scoped description key and the tier that unlocks it.
  private static Feature f(String k, String c, String tier) {
    return new Feature(k, "license.connectors." + c + "." + k, tier);
  }

  // Connector card with an image logo rather than a FontAwesome glyph.
  private static Connector image(String id, String name, String image, Feature... features) {
    // Icon and colour are empty and soon is always false for image connectors.
    return new Connector(id, name, image, "", "", false, List.of(features));
  }

  // Connector card with a FontAwesome icon and colour; {@code soon} marks not-yet-available connectors.
  private static Connector glyph(String id, String name, String icon, String color, boolean soon, Feature... features) {
    return new Connector(id, name, "", icon, color, soon, List.of(features));
  }

  // Connector card for a plugin whose logo lives under /static/plugins/<id>/logo.svg.
  private static Connector plugin(String id, String name, Feature... features) {
    // plugin("openai", ...) resolves its logo to "/static/plugins/openai/logo.svg".
    return image(id, name, "/static/plugins/" + id + "/logo.svg", features);
  }

  /**
   * List order is the card order on the license page.
   */
  private static final List<Connector> CONNECTORS = List.of(
      image(
          "rekordbox",
          "Rekordbox",
          "/static/icons/rekordbox-logo.svg",
          f("catalog"),
          f("player"),
          f("import", "rekordbox", "club"),
          f("enrich", "rekordbox", "club"),
          new Feature("sync", "license.connectors.feature.sync.desc", "club")),
      glyph(
          "local",
          "license.connectors.local.name",
          "fa-solid fa-folder-open",
          "",
          false,
          f("catalog"),
          f("player"),
          f("import", "local"),
          f("enrich", "local"),
          f("sync")),
      glyph("deezer", "Deezer", "fa-brands fa-deezer", "#A238FF", false, f("catalog", "deezer"), f("player"), f("enrich")),
      glyph("spotify", "Spotify", "fa-brands fa-spotify", "#1DB954", false, f("catalog", "spotify"), f("player"), f("enrich")),
      glyph(
          "soundcloud",
          "SoundCloud",
          "fa-brands fa-soundcloud",
          "#FF5500",
          false,
          f("player"),
          f("import", "soundcloud"),
          f("enrich", "soundcloud")),
      glyph(
          "bandcamp",
          "Bandcamp",
          "fa-brands fa-bandcamp",
          "#1DA0C3",
          false,
          f("catalog", "bandcamp"),
          f("import", "bandcamp"),
          f("enrich", "bandcamp")),
      // Generic URL import.
      glyph("url", "license.connectors.url.name", "fa-solid fa-globe", "", false, f("import", "url")),
      image(
          "musicbrainz",
          "MusicBrainz",
          "/static/icons/catalogs/musicbrainz.svg",
          new Feature("enrich", "license.connectors.musicbrainz.enrich", "")),
      image(
          "discogs",
          "Discogs",
          "/static/icons/catalogs/discogs.png",
          new Feature("enrich", "license.connectors.discogs.enrich", "")),
      image(
          "theaudiodb",
          "TheAudioDB",
          "/static/icons/catalogs/theaudiodb.svg",
          new Feature("enrich", "license.connectors.theaudiodb.enrich", "")),
      plugin("essentia", "Essentia", new Feature("enrich", "license.connectors.essentia.enrich", "")),
      plugin("effnet", "EffNet", new Feature("enrich", "license.connectors.effnet.enrich", "")),
      plugin("openai", "OpenAI", new Feature("chat", "license.connectors.openai.chat", "")),
      plugin("anthropic", "Anthropic", new Feature("chat", "license.connectors.anthropic.chat", "")),
      plugin("mistral", "Mistral", new Feature("chat", "license.connectors.mistral.chat", "")),
      plugin("ollama", "Ollama", new Feature("chat", "license.connectors.ollama.chat", "")),
      // Cloud connectors, marked as coming soon.
      glyph("dropbox", "Dropbox", "fa-brands fa-dropbox", "#0061FF", true, f("sync", "cloud", "festival"), f("b2b", "cloud", "festival")),
      glyph("google-drive", "Google Drive", "fa-brands fa-google-drive", "#1FA463", true, f("sync", "cloud", "festival"), f("b2b", "cloud", "festival")),
      glyph("onedrive", "OneDrive", "fa-brands fa-microsoft", "#00A4EF", true, f("sync", "cloud", "festival"), f("b2b", "cloud", "festival")));

  // Matrix rows grouped by domain.
  private static final List<Group> MATRIX = List.of(
      new Group(
          "license.matrix.group.collection",
          List.of(
              new Row("license.matrix.import", Cell.YES, Cell.YES, Cell.YES),
              new Row("license.matrix.enrich", Cell.YES, Cell.YES, Cell.YES),
              new Row("license.matrix.tidy", Cell.YES, Cell.YES, Cell.YES),
              new Row("license.matrix.chat", Cell.YES, Cell.YES, Cell.YES),
              new Row("license.matrix.assistant", Cell.NO, Cell.NO, Cell.YES))),
      new Group(
          "license.matrix.group.rekordbox",
          List.of(
              new Row("license.matrix.rb_import", Cell.NO, Cell.YES, Cell.YES),
              new Row("license.matrix.rb_sync", Cell.NO, Cell.YES, Cell.YES),
              new Row("license.matrix.rb_keep", Cell.NO, Cell.YES, Cell.YES))),
      new Group(
          "license.matrix.group.cloud",
          List.of(
              new Row("license.matrix.cloud_backup", Cell.NO, Cell.NO, Cell.SOON),
              new Row("license.matrix.cloud_b2b", Cell.NO, Cell.NO, Cell.SOON))));

  /** The display connectors, in card order. */
  public static List<Connector> connectors() {
    return CONNECTORS;
  }

  /** The feature matrix, domain-grouped. Use {@link Row#cells()} for tier-cell rendering order. */
  public static List<Group> matrix() {
    return MATRIX;
  }
}
