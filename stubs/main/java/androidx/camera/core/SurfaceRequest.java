// Stand-in for CameraX's androidx.camera.core.SurfaceRequest (CameraX is not served): a bound
// Preview's request to its SurfaceProvider. A real request asks for a Surface to draw the camera
// stream into; the stand-in camera's stream is one still picture, so the request carries it.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class SurfaceRequest {
    private final Bitmap picture;
    private final boolean frontFacing;

    /** Stand-in only: made by the stand-in camera. */
    public SurfaceRequest(Bitmap picture, boolean frontFacing) {
        this.picture = picture;
        this.frontFacing = frontFacing;
    }

    /** Stand-in only: what the camera sees, the right way up. */
    public Bitmap getPicture() {
        return picture;
    }

    /** Stand-in only: whether it comes from the front lens (previews of it are mirrored). */
    public boolean isFrontFacing() {
        return frontFacing;
    }
}
