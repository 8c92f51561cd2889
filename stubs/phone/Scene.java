/*
 * Stand-in for what the phone's cameras see: the picture file named by -Dphonecam.scene scaled to
 * the frame size, else a generated picture (red, green and blue bands over a grey ramp, with a
 * white square in the middle), turned into YUV as a camera sensor would.
 */
package phone;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Scene {

    /** Y rows and interleaved U,V rows (U first), both with rowStride bytes a row. */
    static final class Yuv {
        final int rowStride;
        final byte[] y, uv;

        Yuv(int rowStride, byte[] y, byte[] uv) {
            this.rowStride = rowStride;
            this.y = y;
            this.uv = uv;
        }
    }

    private static final Map<String, Yuv> CACHE = new HashMap<>();

    private Scene() {}

    /** The scene at w x h as an RGB picture. */
    public static BufferedImage picture(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        String file = System.getProperty("phonecam.scene");
        try {
            if (file != null) {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(ImageIO.read(new File(file)), 0, 0, w, h, null);
                return img;
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("scene " + file + " unreadable, using the generated one: " + e);
        }
        for (int x = 0; x < w; x++) {
            int v = 255 * x / Math.max(1, w - 1);
            g.setColor(new Color(v, v, v));
            g.fillRect(x, h / 2, 1, h - h / 2);
        }
        Color[] bands = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            g.setColor(bands[i]);
            g.fillRect(i * w / 3, 0, (i + 1) * w / 3 - i * w / 3, h / 2);
        }
        g.setColor(Color.WHITE);
        g.fillRect(w * 3 / 8, h * 3 / 8, w / 4, h / 4);
        g.dispose();
        return img;
    }

    static synchronized Yuv yuv(int w, int h) {
        String key = w + "x" + h;
        Yuv yuv = CACHE.get(key);
        if (yuv != null) return yuv;
        BufferedImage img = picture(w, h);
        int stride = w + 64;
        byte[] y = new byte[stride * h];
        byte[] uv = new byte[stride * (h / 2)];
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int p = img.getRGB(c, r);
                int red = (p >> 16) & 255, green = (p >> 8) & 255, blue = p & 255;
                y[r * stride + c] = clamp(0.299 * red + 0.587 * green + 0.114 * blue);
                if ((r & 1) == 0 && (c & 1) == 0) {
                    int i = (r / 2) * stride + c;
                    uv[i] = clamp(128 - 0.168736 * red - 0.331264 * green + 0.5 * blue);
                    uv[i + 1] = clamp(128 + 0.5 * red - 0.418688 * green - 0.081312 * blue);
                }
            }
        }
        yuv = new Yuv(stride, y, uv);
        CACHE.put(key, yuv);
        return yuv;
    }

    static byte clamp(double v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }
}
