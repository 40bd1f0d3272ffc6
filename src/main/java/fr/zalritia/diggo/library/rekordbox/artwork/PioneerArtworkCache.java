/*
 * Stores cover art for one track as JPEG files in a folder next to the database file, at
 * share/PIONEER/Artwork/<first two UUID characters, lowercased>/<trimmed UUID>. write converts the
 * input bytes with CoverImage.toSquareJpeg, saves them as artwork.jpg, decodes that same JPEG and
 * hands it to writeResizedJpeg twice to produce artwork_m.jpg and artwork_s.jpg. directoryFor
 * alone decides the folder, and isCachePath recognises paths under that layout by text matching.
 */
package fr.zalritia.diggo.library.rekordbox.artwork;

import fr.zalritia.diggo.lib.artwork.CoverImage;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes artwork bytes into the Pioneer artwork folder layout, keyed by track UUID.
 */
public final class PioneerArtworkCache {
  /**
   * Longest-edge limits in pixels for artwork_m.jpg and artwork_s.jpg respectively.
   */
  static final int MEDIUM_SIZE = 240;
  static final int SMALL_SIZE = 80;

  private PioneerArtworkCache() {}

  public static Path directoryFor(Path dbPath, String uuid) {
    Objects.requireNonNull(dbPath, "dbPath");
    Objects.requireNonNull(uuid, "uuid");
    String id = uuid.trim();
    // Trimming comes first, so a blank or one-character UUID such as " a " is rejected here.
    if (id.length() < 2) {
      throw new IllegalArgumentException("Track UUID is required for Pioneer artwork cache");
    }
    // Only the prefix is lowercased; the leaf folder keeps the UUID's case, so dbPath
    // /lib/master.db with UUID "AB12" gives /lib/share/PIONEER/Artwork/ab/AB12.
    String prefix = id.substring(0, 2).toLowerCase(Locale.ROOT);
    Path parent = dbPath.toAbsolutePath().getParent();
    if (parent == null) {
      throw new IllegalArgumentException("dbPath has no parent: " + dbPath);
    }
    return parent
        .resolve("share")
        .resolve("PIONEER")
        .resolve("Artwork")
        .resolve(prefix)
        .resolve(id);
  }

  /** Stores the full-size square JPEG plus m/s thumbnails. Returns the path to {@code artwork.jpg}. */
  public static Path write(Path dbPath, String uuid, byte[] imageBytes) throws IOException {
    // Blank UUIDs fail here as IOException before any decoding; a one-character UUID passes and
    // instead fails in directoryFor with IllegalArgumentException.
    if (uuid == null || uuid.isBlank()) {
      throw new IOException("Track UUID is required for Pioneer artwork cache");
    }
    byte[] squareJpeg = CoverImage.toSquareJpeg(imageBytes);
    // Thumbnails are scaled from the decoded stored JPEG, so all three files come from the same
    // pixels.
    BufferedImage square = ImageIO.read(new ByteArrayInputStream(squareJpeg));
    if (square == null) {
      throw new IOException("Could not decode square JPEG");
    }
    Path dir = directoryFor(dbPath, uuid);
    Files.createDirectories(dir);
    Path full = dir.resolve("artwork.jpg");
    // The full image is written before the thumbnails, so a failure in either resize leaves
    // artwork.jpg already on disk.
    Files.write(full, squareJpeg);
    writeResizedJpeg(dir.resolve("artwork_m.jpg"), square, MEDIUM_SIZE);
    writeResizedJpeg(dir.resolve("artwork_s.jpg"), square, SMALL_SIZE);
    return full.toAbsolutePath().normalize();
  }

  public static boolean isCachePath(Path path) {
    if (path == null) {
      return false;
    }
    // Backslashes and case are folded so Windows paths and any casing match; the segment needs a
    // slash after Artwork, so the Artwork folder path on its own does not match.
    String n = path.toString().replace('\\', '/').toLowerCase(Locale.ROOT);
    return n.contains("/share/pioneer/artwork/");
  }

  private static void writeResizedJpeg(Path target, BufferedImage source, int maxEdge)
      throws IOException {
    int w = source.getWidth();
    int h = source.getHeight();
    // Scaling keeps aspect ratio and never enlarges: 1000x600 with maxEdge 240 gives scale 0.24
    // and 240x144, while a 200x200 source stays 200x200 under the 240 limit.
    int edge = Math.max(w, h);
    int nw = w;
    int nh = h;
    if (edge > maxEdge) {
      double scale = (double) maxEdge / edge;
      nw = Math.max(1, (int) Math.round(w * scale));
      nh = Math.max(1, (int) Math.round(h * scale));
    }
    // RGB without alpha, matching what JPEG can store.
    BufferedImage scaled =
        new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
    Graphics2D g2 = scaled.createGraphics();
    g2.setRenderingHint(
        RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(source, 0, 0, nw, nh, null);
    g2.dispose();

    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
    if (!writers.hasNext()) {
      throw new IOException("No JPEG writer available");
    }
    ImageWriter writer = writers.next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    if (param.canWriteCompressed()) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(0.90f);
    }
    // The finally also runs if the stream cannot be created, so the writer is always disposed.
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(target.toFile())) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(scaled, null, null), param);
    } finally {
      writer.dispose();
    }
  }
}
