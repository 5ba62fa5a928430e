// Stand-in for CameraX's androidx.camera.core.UseCase (CameraX is not served): the common type of
// Preview and ImageAnalysis that ProcessCameraProvider.bindToLifecycle takes, and whether a camera
// has it bound (set by ProcessCameraProvider).
package androidx.camera.core;

public abstract class UseCase {
    private volatile boolean bound;

    UseCase() {
    }

    /** Stand-in only (called by ProcessCameraProvider on bind and unbind). */
    public void setBound(boolean bound) {
        this.bound = bound;
    }

    boolean isBound() {
        return bound;
    }
}
