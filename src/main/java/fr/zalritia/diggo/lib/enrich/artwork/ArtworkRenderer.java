package fr.zalritia.diggo.lib.enrich.artwork;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Renders a cover image as half-block ANSI art for terminal display.
 *
 * Uses the {@code ▄} (lower half block, U+2584) character, which packs two
 * image rows into each terminal row: background colour covers the top half,
 * foreground colour covers the bottom half — giving 2× vertical resolution.
 *
 * Default output: 40 columns × 20 terminal rows = 40 image columns × 40 image rows.
 */
public final class ArtworkRenderer {

    private final int widthChars;
    private final int heightChars;

    public ArtworkRenderer() {
        this(40, 20);
    }

    public ArtworkRenderer(int widthChars, int heightChars) {
        this.widthChars = widthChars;
        this.heightChars = heightChars;
    }

    /**
     * Decode {@code imageBytes} (JPEG/PNG) and return an ANSI half-block string
     * suitable for {@code System.out.print}.
     *
     * @throws IOException if the image bytes cannot be decoded
     */
    public String render(byte[] imageBytes) throws IOException {
        // ImageIO returns null rather than throwing when no reader recognises the bytes, hence the
        // explicit check below.
        BufferedImage original = ImageIO.read(new ByteArrayInputStream(imageBytes));
        if (original == null) {
            throw new IOException("Could not decode image bytes");
        }

        // Scale to widthChars columns and heightChars*2 image rows
        BufferedImage scaled = new BufferedImage(widthChars, heightChars * 2, BufferedImage.TYPE_INT_RGB);
        // Drawing into a fixed-size RGB image both rescales and drops alpha, ignoring the source
        // aspect ratio. With the defaults, any cover becomes 40×40 pixels.
        Graphics2D g2 = scaled.createGraphics();
        g2.drawImage(original, 0, 0, widthChars, heightChars * 2, null);
        g2.dispose();

        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < heightChars; r++) {
            for (int c = 0; c < widthChars; c++) {
                // Top pixel → background
                int topArgb = scaled.getRGB(c, r * 2);
                // Extracts 8-bit channels from packed ARGB; the alpha byte is discarded.
                int topR = (topArgb >> 16) & 0xFF;
                int topG = (topArgb >>  8) & 0xFF;
                int topB =  topArgb        & 0xFF;
                // Bottom pixel → foreground
                int botArgb = scaled.getRGB(c, r * 2 + 1);
                int botR = (botArgb >> 16) & 0xFF;
                int botG = (botArgb >>  8) & 0xFF;
                int botB =  botArgb        & 0xFF;
                // 24-bit truecolour SGR escapes: 48;2 sets background (top pixel), 38;2 sets
                // foreground (bottom pixel, drawn by the lower half block).
                sb.append("\033[48;2;").append(topR).append(';').append(topG).append(';').append(topB).append('m');
                sb.append("\033[38;2;").append(botR).append(';').append(botG).append(';').append(botB).append('m');
                sb.append('▄');
            }
            // Resets colours at the end of each row so the colouring does not bleed into the rest
            // of the line or into later output.
            sb.append("\033[0m\n");
        }
        return sb.toString();
    }

    /**
     * Same as {@link #render} but returns an empty string on any error,
     * so callers never need to handle exceptions.
     */
    public String renderOrEmpty(byte[] imageBytes) {
        // Null and empty input return "" before ImageIO is reached; every other failure, including
        // runtime exceptions, is also swallowed.
        if (imageBytes == null || imageBytes.length == 0) return "";
        try {
            return render(imageBytes);
        } catch (Exception e) {
            return "";
        }
    }
}
