/*
 * Stand-in for the JPEG encoder's native part, which Robolectric lacks (a shadow of
 * android.graphics.YuvImage): compressToJpeg turns the NV21 data inside the rectangle into RGB and
 * writes it as a JPEG at the given quality with javax.imageio.
 */
package phone;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(YuvImage.class)
public class PhoneJpeg {

    @RealObject private YuvImage yuv;

    @Implementation
    protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
        // YUY2 data gives false in this stub, whereas the platform's YuvImage also compresses
        // YUY2.
        if (yuv.getYuvFormat() != ImageFormat.NV21) return false;
        byte[] d = yuv.getYuvData();
        int[] strides = yuv.getStrides();
        int chroma = strides[0] * yuv.getHeight();
        BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
        for (int row = r.top; row < r.bottom; row++) {
            for (int col = r.left; col < r.right; col++) {
                int y = d[row * strides[0] + col] & 255;
                int i = chroma + (row / 2) * strides[1] + (col & ~1);
                int v = (d[i] & 255) - 128, u = (d[i + 1] & 255) - 128;
                int red = Scene.clamp(y + 1.402 * v) & 255;
                int green = Scene.clamp(y - 0.344136 * u - 0.714136 * v) & 255;
                int blue = Scene.clamp(y + 1.772 * u) & 255;
                img.setRGB(col - r.left, row - r.top, (red << 16) | (green << 8) | blue);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            ImageWriteParam p = writer.getDefaultWriteParam();
            p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            p.setCompressionQuality(quality / 100f);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), p);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }
}
