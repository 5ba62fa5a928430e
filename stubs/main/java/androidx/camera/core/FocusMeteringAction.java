// Stand-in for CameraX's androidx.camera.core.FocusMeteringAction (CameraX is not served): a focus
// (AF) request at a MeteringPoint, for CameraControl.startFocusAndMetering; the stand-in camera's
// focus never cancels itself, so disableAutoCancel changes nothing.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FocusMeteringAction {
    public static final int FLAG_AF = 1;

    private final List<MeteringPoint> pointsAf;

    private FocusMeteringAction(List<MeteringPoint> pointsAf) {
        this.pointsAf = Collections.unmodifiableList(pointsAf);
    }

    public List<MeteringPoint> getMeteringPointsAf() {
        return pointsAf;
    }

    public static final class Builder {
        private final List<MeteringPoint> pointsAf = new ArrayList<>();

        public Builder(MeteringPoint point, int meteringMode) {
            if ((meteringMode & FLAG_AF) != 0) {
                pointsAf.add(point);
            }
        }

        public Builder disableAutoCancel() {
            return this;
        }

        public FocusMeteringAction build() {
            return new FocusMeteringAction(new ArrayList<>(pointsAf));
        }
    }
}
