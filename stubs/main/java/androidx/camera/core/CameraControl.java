// Stand-in for CameraX's androidx.camera.core.CameraControl (CameraX is not served): torch and
// tap-to-focus of the stand-in camera bound by ProcessCameraProvider.
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> enableTorch(boolean torch);

    ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action);
}
