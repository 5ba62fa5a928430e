package stubs.device;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the device under Robolectric (the app's host here), not a test shadow:
 * Robolectric's own MediaStore answers every getBitmap with a blank 100x100 bitmap. This one
 * decodes the resolver's stream, as the device does, so a picked image reaches the upload.
 */
@Implements(MediaStore.Images.Media.class)
public class ShadowMediaStoreBitmap {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver cr, Uri url) throws IOException {
        try (InputStream input = cr.openInputStream(url)) {
            return BitmapFactory.decodeStream(input);
        }
    }
}
