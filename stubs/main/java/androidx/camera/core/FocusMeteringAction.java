// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction (CameraX is not served): a focus
// (AF) request at a MeteringPoint, for CameraControl.startFocusAndMetering. The stand-in camera's
// picture is always sharp, so the request carries nothing.
package androidx.camera.core;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;

    private FocusMeteringAction() {
    }

    public static final class Builder {
        public Builder(MeteringPoint point, int meteringMode) {
        }

        public Builder disableAutoCancel() {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction();
        }
    }
}
