// Stand-in for CameraX's androidx.camera.core.ImageProxy (CameraX is not served): one frame handed
// to an ImageAnalysis.Analyzer. getImage() is the frame as an android.media.Image in YUV_420_888
// (three planes: Y, then U, then V, each with its row and pixel stride). The next frame comes only
// once this one is closed.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    Image getImage();
}
