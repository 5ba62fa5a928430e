package verify.sdk.core.listeners;

import android.widget.Button;

import java.io.File;

// Takes a proof that a capture, record or upload screen produced: the Base64 data, how it was
// made, its kind, the document type and side, the capture source, and the screen's two buttons.
public interface UploadHandler {

    void onImageCaptured(File file, String data, String uploadMethod, String mimeType, String type,
                         String side, String source, Button submitButton, Button secondButton);
}
