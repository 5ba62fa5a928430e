// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction (CameraX is not served): a focus
// (AF), exposure (AE) or white-balance (AWB) request at a MeteringPoint, for
// CameraControl.startFocusAndMetering.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;
    public static final int FLAG_AE = 1 << 1;
    public static final int FLAG_AWB = 1 << 2;

    private final List<MeteringPoint> pointsAf;
    private final boolean autoCancel;

    private FocusMeteringAction(List<MeteringPoint> pointsAf, boolean autoCancel) {
        this.pointsAf = Collections.unmodifiableList(pointsAf);
        this.autoCancel = autoCancel;
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return pointsAf;
    }

    public boolean isAutoCancelEnabled() {
        return autoCancel;
    }

    public static final class Builder {
        private final List<MeteringPoint> pointsAf = new ArrayList<>();
        private boolean autoCancel = true;

        public Builder(MeteringPoint point, int meteringMode) {
            if ((meteringMode & FLAG_AF) != 0) {
                pointsAf.add(point);
            }
        }

        public Builder disableAutoCancel() {
            autoCancel = false;
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(new ArrayList<>(pointsAf), autoCancel);
        }
    }
}
