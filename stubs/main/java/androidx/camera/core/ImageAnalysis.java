// Stand-in for CameraX's androidx.camera.core.ImageAnalysis (CameraX is not served): the use case
// that hands camera frames to an Analyzer on the analyzer's executor, one at a time (the next only
// after the previous ImageProxy is closed, as with CameraX's keep-only-latest strategy); a frame
// still queued when the use case is unbound or its analyzer changes is closed, not analysed. The
// frames come from the stand-in camera bound by ProcessCameraProvider, through offerFrame. They
// have the size of the supplied picture (turned to the sensor's orientation), whatever the target
// resolution.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;
import android.util.Size;

import androidx.camera.core.impl.SensorFrame;

import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {
    private Executor executor;
    private Analyzer analyzer;
    private boolean frameOpen;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    public synchronized void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public synchronized void clearAnalyzer() {
        executor = null;
        analyzer = null;
    }

    /**
     * Stand-in only (called by the stand-in camera): hands the frame to the analyzer on its
     * executor. Returns false, delivering nothing, when no analyzer is set or the previous frame
     * is still open.
     */
    public boolean offerFrame(SensorFrame frame) {
        final Executor target;
        final Analyzer receiver;
        synchronized (this) {
            if (analyzer == null || frameOpen) {
                return false;
            }
            frameOpen = true;
            target = executor;
            receiver = analyzer;
        }
        final FrameProxy proxy = new FrameProxy(frame, System.nanoTime());
        target.execute(new Runnable() {
            @Override
            public void run() {
                boolean current;
                synchronized (ImageAnalysis.this) {
                    current = analyzer == receiver && isBound();
                }
                if (current) {
                    receiver.analyze(proxy);
                } else {
                    proxy.close();
                }
            }
        });
        return true;
    }

    private synchronized void frameClosed() {
        frameOpen = false;
    }

    /** The settings are not honoured: the stand-in camera has one size (that of the supplied
     * picture) and one rotation (the sensor's), and keeps only the latest frame. */
    public static final class Builder {
        public Builder setTargetResolution(Size resolution) {
            return this;
        }

        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setTargetRotation(int rotation) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }

    /** A delivered frame; closing it lets the next one through. */
    private final class FrameProxy implements ImageProxy {
        private final FrameImage image;
        private boolean closed;

        FrameProxy(SensorFrame frame, long timestamp) {
            image = new FrameImage(frame, timestamp);
        }

        @Override
        public Image getImage() {
            return image;
        }

        @Override
        public void close() {
            synchronized (this) {
                if (closed) {
                    return;
                }
                closed = true;
            }
            image.invalidate();
            frameClosed();
        }
    }

    /** The frame as an android.media.Image in YUV_420_888. */
    private static final class FrameImage extends Image {
        private final SensorFrame frame;
        private final long timestamp;
        private final Plane[] planes = new Plane[3];

        FrameImage(SensorFrame frame, long timestamp) {
            this.frame = frame;
            this.timestamp = timestamp;
            for (int index = 0; index < 3; index++) {
                planes[index] = new FramePlane(ByteBuffer.wrap(frame.getPlane(index)).asReadOnlyBuffer(),
                        frame.getRowStride(index));
            }
            mIsImageValid = true;
        }

        void invalidate() {
            mIsImageValid = false;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return frame.getWidth();
        }

        @Override
        public int getHeight() {
            return frame.getHeight();
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        public int getTransform() {
            return 0;
        }

        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes.clone();
        }

        @Override
        public void close() {
            invalidate();
        }
    }

    private static final class FramePlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;

        FramePlane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
