// Stand-in for CameraX's androidx.camera.lifecycle.ProcessCameraProvider (CameraX is not served),
// with the device behind it: a phone camera whose lens sees one picture that a run or test supplies.
//
// Hook:  ProcessCameraProvider.setFrameSource(android.graphics.Bitmap picture)
//   The picture is the scene the right way up (it may be set or changed at any time; null stops
//   the frames). While a camera bound by bindToLifecycle has its lifecycle at least STARTED, every
//   FRAME_INTERVAL_MS its ImageAnalysis (if an analyzer is set, and the previous frame is closed)
//   gets a YUV_420_888 frame made from the picture (see impl.SensorFrame: turned to the sensor's
//   orientation, 90 degrees for the back lens and 270 for the front, BT.601 colours), on the
//   analyzer's executor; its Preview gets the picture. No picture, no frames. Frames stop on
//   unbindAll (a frame already queued is then closed, not analysed), clearAnalyzer or the
//   lifecycle's ON_DESTROY. The picture is a static setting: a test sets it back to null when it
//   ends.
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceRequest;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.ImmediateFuture;
import androidx.camera.core.impl.SensorFrame;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    /** Time between two frames of the stand-in camera (about 30 frames a second). */
    public static final long FRAME_INTERVAL_MS = 33;

    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private static volatile Bitmap frameSource;

    private final ScheduledExecutorService sensor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "stand-in camera sensor");
        thread.setDaemon(true);
        return thread;
    });
    private final List<BoundCamera> cameras = new ArrayList<>();

    private ProcessCameraProvider() {
    }

    /** The picture the stand-in camera sees, the right way up; null: no frames. */
    public static void setFrameSource(Bitmap picture) {
        frameSource = picture;
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ImmediateFuture<>(INSTANCE);
    }

    /** Call on the main thread, as with CameraX. */
    public Camera bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, UseCase... useCases) {
        Integer lensFacing = cameraSelector.getLensFacing();
        BoundCamera camera = new BoundCamera(lifecycleOwner,
                lensFacing == null ? CameraSelector.LENS_FACING_BACK : lensFacing, useCases);
        synchronized (cameras) {
            cameras.add(camera);
        }
        for (UseCase useCase : useCases) {
            useCase.setBound(true);
        }
        lifecycleOwner.getLifecycle().addObserver(camera);
        camera.ticker = sensor.scheduleWithFixedDelay(camera::tick, 0, FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS);
        return camera;
    }

    /** Call on the main thread, as with CameraX. */
    public void unbindAll() {
        List<BoundCamera> bound;
        synchronized (cameras) {
            bound = new ArrayList<>(cameras);
        }
        for (BoundCamera camera : bound) {
            camera.unbind();
        }
    }

    /** One bound camera: its use cases, its lifecycle, and the frames it makes. */
    private final class BoundCamera implements Camera, CameraControl, CameraInfo, LifecycleEventObserver {
        private final LifecycleOwner owner;
        private final int lensFacing;
        private final List<UseCase> useCases;
        private final Handler mainThread = new Handler(Looper.getMainLooper());
        private volatile boolean active;
        ScheduledFuture<?> ticker;
        // Touched by the sensor thread only.
        private Bitmap frameOf;
        private SensorFrame frame;

        BoundCamera(LifecycleOwner owner, int lensFacing, UseCase[] useCases) {
            this.owner = owner;
            this.lensFacing = lensFacing;
            this.useCases = new ArrayList<>(Arrays.asList(useCases));
        }

        void tick() {
            try {
                deliver();
            } catch (RuntimeException e) {
                // A failing tick must not end the ticker (the executor would drop it silently).
                Log.e("ProcessCameraProvider", "stand-in camera frame failed", e);
            }
        }

        private void deliver() {
            Bitmap picture = frameSource;
            if (!active || picture == null) {
                return;
            }
            if (picture != frameOf) {
                frameOf = picture;
                frame = SensorFrame.fromBitmap(picture, getSensorRotationDegrees());
                final SurfaceRequest request = new SurfaceRequest(picture, lensFacing == CameraSelector.LENS_FACING_FRONT);
                mainThread.post(() -> {
                    for (UseCase useCase : useCases) {
                        if (active && useCase instanceof Preview) {
                            ((Preview) useCase).requestSurface(request);
                        }
                    }
                });
            }
            for (UseCase useCase : useCases) {
                if (useCase instanceof ImageAnalysis) {
                    ((ImageAnalysis) useCase).offerFrame(frame);
                }
            }
        }

        void unbind() {
            active = false;
            for (UseCase useCase : useCases) {
                useCase.setBound(false);
            }
            ticker.cancel(false);
            synchronized (cameras) {
                cameras.remove(this);
            }
            owner.getLifecycle().removeObserver(this);
        }

        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                unbind();
            } else {
                active = source.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
            }
        }

        @Override
        public CameraControl getCameraControl() {
            return this;
        }

        @Override
        public CameraInfo getCameraInfo() {
            return this;
        }

        @Override
        public int getSensorRotationDegrees() {
            return lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90;
        }

        /** The picture's light does not change, so the torch only answers. */
        @Override
        public ListenableFuture<Void> enableTorch(boolean torch) {
            return new ImmediateFuture<>(null);
        }

        /** The picture is always sharp, so focusing only answers. */
        @Override
        public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
            return new ImmediateFuture<>(new FocusMeteringResult());
        }
    }
}
