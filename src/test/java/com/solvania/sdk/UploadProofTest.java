/*
 * Tests proofs picked from device files on the upload screen, from the proof-type selector through
 * preview to submission. A content provider registered before each test serves the files a test
 * puts in it, each with its own type, reported size and an optional file path. The pick helper
 * taps the picker, answers its intent with the file's URI and runs the main looper. Each test then
 * reads the size toast, the preview state and the picker intent, submits the proof, and checks the
 * proof the service received. The files written are short, and the reported size is set apart from
 * the bytes, so size limits can be hit without large content.
 */
package com.solvania.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solvania.sdk.activities.ShuftiVerifyActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

import sdk.R;

/** A proof picked from the device's files, previewed and submitted. */
@RunWith(RobolectricTestRunner.class)
public class UploadProofTest extends FlowTest {

    /** The device's document provider: files the test puts there, with their type and size. */
    public static class Files extends ContentProvider {
        /**
         * Keyed by the id in the content URI; each value holds the file, its MIME type, its
         * reported size and its path or null. The map is static and only grows, so ids stay unique
         * across tests.
         */
        static final Map<String, Object[]> FILES = new HashMap<>();

        static Uri put(String name, String mime, byte[] bytes, long size, boolean withPath) throws Exception {
            // Written to the app's files directory, so the provider can open it later by path.
            File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                out.write(bytes);
                // Sets the file's length to the reported size, whatever the byte count: 3 written
                // bytes with size 17,000,000 give a 17 MB file, while a size shorter than the
                // bytes cuts them off.
                out.setLength(size);
            }
            // The id is the map size before the insert, so the first file gets doc0, the next
            // doc1, and so on.
            String id = "doc" + FILES.size();
            FILES.put(id, new Object[]{file, mime, size, withPath ? file.getPath() : null});
            // The authority test.files matches the one under which the provider is registered
            // before each test.
            return Uri.parse("content://test.files/" + id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            Object[] f = FILES.get(uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                row[i] = projection[i].equals(OpenableColumns.SIZE) ? f[2]
                        : projection[i].equals(MediaStore.MediaColumns.DATA) ? f[3] : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // May return null, which is how a file of no type is offered.
            return (String) FILES.get(uri.getLastPathSegment())[1];
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opened read-only; the upload screen reads the proof's bytes through this descriptor.
            return ParcelFileDescriptor.open((File) FILES.get(uri.getLastPathSegment())[0], ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void device() {
        // Grants camera, audio and video-read permissions up front, so no permission prompt stands
        // between the selector and the upload screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        // Registers the provider under test.files, so URIs from put resolve to it.
        Robolectric.setupContentProvider(Files.class, "test.files");
    }

    @Test
    public void documentImagesFrontAndBackAreUploaded() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"u1\",\"verification_mode\":\"image_only\",\"country\":\"DE\","
                + "\"document\":{\"supported_types\":[\"id_card\"],\"backside_proof_required\":\"1\"}}");
        View selector = screen(activity, "tag_prof_sel_frag");
        // In image-only mode, the selector hides the option to record.
        assertEquals(View.GONE, selector.findViewById(R.id.record_container).getVisibility());
        selector.findViewById(R.id.upload_container).performClick();
        View upload = screen(activity, "tag_upload_frag");
        // The country code DE is shown as Germany, and the document type id_card as Id Card.
        assertEquals("Upload the front side of your Germany Id Card",
                ((TextView) upload.findViewById(R.id.hint_text)).getText().toString());
        // 17,000,000 bytes is over the image limit, so a toast is shown and no preview opens.
        pick(activity, upload, Files.put("big.jpg", "image/jpeg", new byte[]{1, 2, 3}, 17 * 1000 * 1000, false));
        assertEquals(activity.getString(R.string.image_size_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, upload.findViewById(R.id.preview_layout).getVisibility());
        // The front is a real picture whose size the stored proof keeps.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 40 by 24 PNG, so the stored proof can be decoded and its size checked.
        Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Intent picker = pick(activity, upload, Files.put("front.png", "image/png", png.toByteArray(), png.size(), false));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // In image-only mode the picker offers images and PDFs but no video.
        assertArrayEquals(new String[]{"image/*", "application/pdf"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.preview_image).getVisibility());
        assertEquals("Preview", ((TextView) upload.findViewById(R.id.title_text)).getText().toString());
        upload.findViewById(R.id.submit_button).performClick();
        // The back side opens as a new upload screen, so the wait is for a view other than the
        // front's.
        waitFor(() -> view(activity, "tag_upload_frag") != upload);
        View back = screen(activity, "tag_upload_frag");
        assertEquals("Upload the back side of your Germany Id Card",
                ((TextView) back.findViewById(R.id.hint_text)).getText().toString());
        pick(activity, back, Files.put("back.jpg", "image/jpeg", new byte[]{4, 5, 6}, 3, false));
        back.findViewById(R.id.submit_button).performClick();
        JSONObject document = answered(activity, "u1").getJSONObject("document");
        String proof = document.getString("proof");
        // The PNG comes back as JPEG: the Base64 of the JPEG start bytes FF D8 FF begins with
        // /9j/.
        assertTrue(proof.startsWith("data:image/jpg;base64,/9j/"));
        // The re-encoded image keeps the picked width and height of 40 by 24.
        Bitmap stored = decode(proof);
        assertEquals(40, stored.getWidth());
        assertEquals(24, stored.getHeight());
        // The back-side pick is stored as the additional proof, also as a JPEG.
        assertTrue(document.getString("additional_proof").startsWith("data:image/jpg;base64,/9j/"));
    }

    @Test
    public void faceVideoIsUploadedInVideoMode() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"u2\",\"verification_mode\":\"video_only\",\"face\":{}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.upload_container).performClick();
        View upload = screen(activity, "tag_upload_frag");
        // 20000 × 1024 = 20,480,000 bytes is over the video limit; this file has a path, so the
        // size check does not depend on a missing path.
        pick(activity, upload, Files.put("long.mp4", "video/mp4", new byte[0], 20000 * 1024, true));
        assertEquals(activity.getString(R.string.video_size_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, upload.findViewById(R.id.preview_layout).getVisibility());
        // A provider without a file path for the video: the picked URI is played.
        pick(activity, upload, Files.put("clip.mp4", "video/mp4", new byte[]{5}, 1, false));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.preview_layout).getVisibility());
        byte[] video = new byte[30000];
        // One nonzero byte, so the Base64 comparison checks the real content and not just its
        // length.
        video[7] = 42;
        Intent picker = pick(activity, upload, Files.put("face.mp4", "video/mp4", video, video.length, true));
        // In video-only mode the picker is a video pick, not a document open.
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals("video/*", picker.getType());
        assertEquals(View.VISIBLE, upload.findViewById(R.id.video_view).getVisibility());
        upload.findViewById(R.id.submit_button).performClick();
        answered(activity, "u2");
        // A video proof is sent as its bytes in Base64 without re-encoding.
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(video, Base64.NO_WRAP),
                service.request("u2").getJSONObject("face").getString("proof"));
    }

    @Test
    public void anyFileOverTheLimitIsRefusedAndAPdfIsUploaded() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"u3\",\"verification_mode\":\"any\",\"country\":\"DE\","
                + "\"document\":{\"supported_types\":[\"passport\"]}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.upload_container).performClick();
        View upload = screen(activity, "tag_upload_frag");
        // For a passport, the hint asks for the photo page instead of a front side.
        assertEquals("Upload the photo page of your Germany Passport",
                ((TextView) upload.findViewById(R.id.hint_text)).getText().toString());
        // One byte past 20 × 1024 × 1024, that is 20,971,521 bytes, is refused with the general
        // file size toast.
        pick(activity, upload, Files.put("big.pdf", "application/pdf", PDF, 20 * 1024 * 1024 + 1, false));
        assertEquals(activity.getString(R.string.file_size_limit), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, upload.findViewById(R.id.preview_layout).getVisibility());
        Intent picker = pick(activity, upload, Files.put("doc.pdf", "application/pdf", PDF, PDF.length, false));
        // In any mode the picker offers images, PDFs and videos.
        assertArrayEquals(new String[]{"image/*", "application/pdf", "video/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.preview_layout).getVisibility());
        upload.findViewById(R.id.submit_button).performClick();
        String proof = answered(activity, "u3").getJSONObject("document").getString("proof");
        // The PDF is passed on byte for byte as Base64 with its own MIME type.
        assertEquals("data:application/pdf;base64," + Base64.encodeToString(PDF, Base64.NO_WRAP), proof);
    }

    @Test
    public void namedVideoInAnyModeIsUploadedAsVideo() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"u4\",\"verification_mode\":\"any\",\"face\":{}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.upload_container).performClick();
        View upload = screen(activity, "tag_upload_frag");
        // 300,000 bytes with one nonzero byte, so the Base64 check covers the content.
        byte[] video = new byte[300000];
        video[9] = 7;
        pick(activity, upload, Files.put("selfie-clip.mp4", "video/mp4", video, video.length, true));
        upload.findViewById(R.id.submit_button).performClick();
        answered(activity, "u4");
        assertEquals("data:video/mp4;base64," + Base64.encodeToString(video, Base64.NO_WRAP),
                service.request("u4").getJSONObject("face").getString("proof"));
    }

    @Test
    public void namedImageAndFileOfNoTypeInAnyModeAreShownAndUploaded() throws Exception {
        ShuftiVerifyActivity activity = open("{\"reference\":\"u5\",\"verification_mode\":\"any\",\"face\":{}}");
        screen(activity, "tag_prof_sel_frag").findViewById(R.id.upload_container).performClick();
        View upload = screen(activity, "tag_upload_frag");
        // A JPEG file with a path opens the preview.
        pick(activity, upload, Files.put("selfie.jpg", "image/jpeg", new byte[]{1, 2, 3}, 3, true));
        assertEquals(View.VISIBLE, upload.findViewById(R.id.preview_layout).getVisibility());
        // The provider reports no type and the name has no dot: it is read as an image.
        pick(activity, upload, Files.put("selfie", null, new byte[]{4, 5, 6}, 3, false));
        upload.findViewById(R.id.submit_button).performClick();
        assertTrue(answered(activity, "u5").getJSONObject("face").getString("proof").startsWith("data:image/jpg;base64,/9j/"));
    }

    /**
     * A small PDF document as bytes; its upload is expected to be these bytes unchanged.
     */
    private static final byte[] PDF = ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
            + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n").getBytes();

    /**
     * Builds the activity from the intent that start returns for this request.
     */
    private ShuftiVerifyActivity open(String request) throws Exception {
        return Robolectric.buildActivity(ShuftiVerifyActivity.class, start(request, false)).setup().get();
    }

    private static View screen(ShuftiVerifyActivity activity, String tag) throws InterruptedException {
        // Fragments appear after posted work runs, so this waits until the tagged screen has a
        // view.
        waitFor(() -> view(activity, tag) != null);
        return view(activity, tag);
    }

    private static View view(ShuftiVerifyActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment has the tag and when it has no view yet.
        return fragment == null ? null : fragment.getView();
    }

    /** Taps the picker and answers it with the file as the device's picker does; returns the picker's intent. */
    private static Intent pick(ShuftiVerifyActivity activity, View upload, Uri file) {
        // Tapping the picker area starts the picker activity for a result.
        upload.findViewById(R.id.picker_layout).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        // Replies as the device's picker would, with RESULT_OK and the file's URI as data.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
        // The upload screen handles the result on the main looper, so idling it runs that handling
        // before the test checks toasts or previews.
        shadowOf(Looper.getMainLooper()).idle();
        return asked.intent;
    }
}
