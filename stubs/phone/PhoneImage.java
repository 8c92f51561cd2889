/*
 * Stand-in for the camera's YUV_420_888 buffers (a Robolectric shadow of ImageReader's images):
 * getPlanes() gives the scene at the image's size laid out as phones do, with a row stride wider
 * than the width and U and V interleaved in one buffer (pixel stride 2).
 */
package phone;

import android.media.Image;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;

@Implements(className = "android.media.ImageReader$SurfaceImage")
public class PhoneImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject private Image image;

    @Implementation
    protected Image.Plane[] getPlanes() {
        int w = image.getWidth(), h = image.getHeight();
        Scene.Yuv yuv = Scene.yuv(w, h);
        int chromaLen = yuv.rowStride * (h / 2 - 1) + w - 1;
        return new Image.Plane[] {
                plane(ByteBuffer.wrap(yuv.y), yuv.rowStride, 1),
                plane(ByteBuffer.wrap(yuv.uv, 0, chromaLen).slice(), yuv.rowStride, 2),
                plane(ByteBuffer.wrap(yuv.uv, 1, chromaLen).slice(), yuv.rowStride, 2),
        };
    }

    private static Image.Plane plane(final ByteBuffer buf, final int rowStride, final int pixelStride) {
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buf; }
        };
    }
}
