// Stand-in for CameraX's androidx.camera.core.FocusMeteringResult (CameraX is not served): what
// CameraControl.startFocusAndMetering answers.
package androidx.camera.core;

public final class FocusMeteringResult {
    private final boolean focusSuccessful;

    public FocusMeteringResult(boolean focusSuccessful) {
        this.focusSuccessful = focusSuccessful;
    }

    public boolean isFocusSuccessful() {
        return focusSuccessful;
    }
}
