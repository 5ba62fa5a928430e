package stubs.device;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;

/**
 * Stand-in for the device's native graphics under Robolectric (the app's host here), not a test
 * shadow: under Robolectric PdfRenderer has no native renderer behind it. Opening a document
 * fails as it does on a device for a file the renderer cannot read, so the upload screen takes
 * its path for a PDF that yields no page.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        throw new IOException("no native PDF renderer under Robolectric");
    }
}
