// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory (CameraX is not served): turns a
// point of a view into a MeteringPoint; PreviewView supplies the conversion.
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {
    /** CameraX's default size of a metering area, as a share of the frame. */
    public static float getDefaultPointSize() {
        return 0.15f;
    }

    public final MeteringPoint createPoint(float x, float y) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y, getDefaultPointSize());
    }

    /** The point in normalized frame coordinates (0..1). */
    protected abstract PointF convertPoint(float x, float y);
}
