// Stand-in for CameraX's androidx.camera.core.Preview (CameraX is not served): the use case that
// shows the camera stream through a SurfaceProvider (PreviewView's). The stand-in camera bound by
// ProcessCameraProvider asks the provider for a surface whenever it gets a new picture.
package androidx.camera.core;

public final class Preview extends UseCase {
    private volatile SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public interface SurfaceProvider {
        void onSurfaceRequested(SurfaceRequest request);
    }

    public void setSurfaceProvider(SurfaceProvider provider) {
        surfaceProvider = provider;
    }

    /** Stand-in only (called by the stand-in camera, on the main thread). */
    public void requestSurface(SurfaceRequest request) {
        SurfaceProvider provider = surfaceProvider;
        if (provider != null) {
            provider.onSurfaceRequested(request);
        }
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
