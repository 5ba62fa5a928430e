// Stand-in for CameraX's androidx.camera.core.MeteringPoint (CameraX is not served): a point of
// the camera frame to focus on, made by a MeteringPointFactory. The stand-in camera's picture is
// always sharp, so the point is not kept.
package androidx.camera.core;

public class MeteringPoint {
    MeteringPoint() {
    }
}
