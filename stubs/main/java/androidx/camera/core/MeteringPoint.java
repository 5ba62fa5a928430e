// Stand-in for CameraX's androidx.camera.core.MeteringPoint (CameraX is not served): a point of
// the camera frame in normalized coordinates (0..1), made by a MeteringPointFactory.
package androidx.camera.core;

public class MeteringPoint {
    private final float x;
    private final float y;
    private final float size;

    MeteringPoint(float x, float y, float size) {
        this.x = x;
        this.y = y;
        this.size = size;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getSize() {
        return size;
    }
}
