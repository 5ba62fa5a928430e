package stubs.device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Stand-in for the device's native graphics under Robolectric (the app's host here), not a test
 * shadow: under Robolectric's legacy graphics, Bitmap.createBitmap with a non-identity
 * Matrix (the capture fragment's rotation and mirror) gives a bitmap of the right size whose
 * pixels are all 0, so every JPEG made from it is black. This one does the transform in Java:
 * each pixel of the result takes the source pixel its centre maps back to through the inverse
 * (affine) matrix, as Android's drawing does without filtering. Everything else stays legacy.
 */
@Implements(Bitmap.class)
public class ShadowBitmapTransform extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap source, int x, int y, int width, int height, Matrix m, boolean filter) {
        if (m == null || m.isIdentity()) {
            return ShadowLegacyBitmap.createBitmap(source, x, y, width, height, m, filter);
        }
        int[] in = new int[width * height];
        source.getPixels(in, 0, width, x, y, width, height);
        RectF bounds = new RectF(0, 0, width, height);
        m.mapRect(bounds);
        int w = Math.round(bounds.width()), h = Math.round(bounds.height());
        Matrix inverse = new Matrix();
        m.invert(inverse);
        float[] v = new float[9];
        inverse.getValues(v);
        int[] out = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                float dx = bounds.left + col + 0.5f, dy = bounds.top + row + 0.5f;
                int sx = (int) Math.floor(v[Matrix.MSCALE_X] * dx + v[Matrix.MSKEW_X] * dy + v[Matrix.MTRANS_X]);
                int sy = (int) Math.floor(v[Matrix.MSKEW_Y] * dx + v[Matrix.MSCALE_Y] * dy + v[Matrix.MTRANS_Y]);
                if (sx >= 0 && sx < width && sy >= 0 && sy < height) {
                    out[row * w + col] = in[sy * width + sx];
                }
            }
        }
        Bitmap result = Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
        result.setDensity(source.getDensity());
        return result;
    }
}
