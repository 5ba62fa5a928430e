// Stand-in for CameraX's androidx.camera.core.CameraInfo (CameraX is not served). The stand-in
// camera's sensor is mounted like a phone's: 90 degrees for the back lens, 270 for the front.
package androidx.camera.core;

public interface CameraInfo {
    int getSensorRotationDegrees();
}
