package fr.zalritia.diggo.lib.artwork;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Normalises cover art for writing: any image ImageIO can decode becomes a
 * square RGB JPEG (centre crop), scaled down to at most {@value #MAX_EDGE}
 * pixels a side. Smaller images are never scaled up.
 */
public final class CoverImage {

    /** Largest edge of a written cover, in pixels. */
    static final int MAX_EDGE = 1000;
    private static final float JPEG_QUALITY = 0.9f;

    private CoverImage() {}

    /**
     * Decodes {@code bytes}, crops the centre square, scales it down to {@value #MAX_EDGE}
     * pixels at most and encodes it as JPEG.
     *
     * @throws IOException when the bytes are empty or not a decodable image
     */
    public static byte[] toSquareJpeg(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length == 0) {
            throw new IOException("Empty image");
        }
        BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
        if (source == null) {
            throw new IOException("Unsupported or corrupt image");
        }
        int w = source.getWidth();
        int h = source.getHeight();
        int side = Math.min(w, h);
        int x = (w - side) / 2;
        int y = (h - side) / 2;
        int edge = Math.min(side, MAX_EDGE);

        BufferedImage square = new BufferedImage(edge, edge, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = square.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // White under transparent pixels, since JPEG has no alpha channel.
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, edge, edge);
            g.drawImage(source, 0, 0, edge, edge, x, y, x + side, y + side, null);
        } finally {
            g.dispose();
        }
        return encodeJpeg(square);
    }

    private static byte[] encodeJpeg(BufferedImage image) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(JPEG_QUALITY);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
