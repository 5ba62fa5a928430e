// Stand-in for CameraX's androidx.camera.core.FocusMeteringResult (CameraX is not served): what
// CameraControl.startFocusAndMetering answers.
package androidx.camera.core;

public final class FocusMeteringResult {
}
