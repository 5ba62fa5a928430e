// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory (CameraX is not served): turns a
// point of a view into a MeteringPoint.
package androidx.camera.core;

public class MeteringPointFactory {
    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
