package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.OutputStream;

/**
 * Stand-in for the device's native graphics under Robolectric (the app's host here), not a test
 * shadow: under Robolectric YuvImage.compressToJpeg is native and writes nothing. This one
 * turns the NV21 data back to ARGB with the inverse BT.601 full-range formulas and compresses
 * that bitmap, so the capture fragment's own YUV conversion runs on real frames.
 */
@Implements(YuvImage.class)
public class ShadowYuvImageJpeg {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        byte[] data = real.getYuvData();
        int yStride = real.getStrides()[0], uvStride = real.getStrides()[1];
        int chroma = yStride * real.getHeight();
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = 0; y < rect.height(); y++) {
            for (int x = 0; x < rect.width(); x++) {
                int px = rect.left + x, py = rect.top + y;
                int uv = chroma + (py / 2) * uvStride + (px & ~1);
                float luma = data[py * yStride + px] & 0xff;
                int v = (data[uv] & 0xff) - 128, u = (data[uv + 1] & 0xff) - 128;
                argb[y * rect.width() + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344136f * u - 0.714136f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
