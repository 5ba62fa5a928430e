/*
 * Lets the user pick an image, a PDF, a video or any of these, shows a preview, and turns the
 * chosen content into a Base64 payload that is handed to an UploadHandler on submit. newInstance
 * packs the screen state, mode, document type, country and side flag into arguments, and onCreate
 * reads them back. onCreateView binds the views, builds titles and hints from those values, and
 * wires both pick buttons to a system picker whose request code depends on the mode.
 * onActivityResult routes each result by request code, checks its size, decodes a preview bitmap
 * (fixing EXIF orientation or rendering a PDF's first page), and fills the shared bitmap,
 * extension, inputStream and encodedData fields. submitUpload then sends encodedData. setContext
 * must be called before any pick result arrives, and setUploader before submit, since both fields
 * are used without being set elsewhere.
 */
package app.capture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.airbnb.lottie.LottieAnimationView;

import sdk.R;
import app.webview.WebPageState;
import app.webview.SharedPageState;
import verify.sdk.core.listeners.UploadHandler;
import verify.sdk.core.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class UploadFragment extends Fragment {

    /**
     * Screen state from the arguments; values 0 to 4 pick the title, and 0, 3 and the rest pick
     * different hint and description texts.
     */
    private int state;
    /**
     * filePath holds the MediaStore DATA path of the last video or "any" pick, or its URI string
     * when there is none; rawPath holds the URI's own path part.
     */
    String filePath, rawPath;
    ImageView previewImage, playButton, iconView;
    private VideoView videoView;
    private TextView descriptionView;
    TextView titleView, subtitleView, hintView, noteView;
    Button submitButton, galleryButton;
    private RelativeLayout previewLayout,pickerLayout;
    ConstraintLayout previewContainer;
    private ConstraintLayout resultLayout;
    String proofType,labelText;
    LottieAnimationView loadingAnimation;
    WebView webView;
    View overlayView;
    private String country;
    private boolean backside;
    /**
     * Sent as the side of every upload; it becomes "back" only in the branch where a country is
     * given, the state is 1, 2 or 4 and backside is set.
     */
    String side = "front";
    /**
     * The picker uses imageRequestCode or videoRequestCode by mode and anyRequestCode otherwise;
     * onActivityResult sends every code other than the first two down the "any" branch.
     */
    int anyRequestCode = 266, imageRequestCode = 200, videoRequestCode = 265;
    /**
     * mode is matched by substring ("image", then "video", else any); supportedType is replaced in
     * onCreateView by its display name and becomes a slug at submit, e.g. "Driving License" gives
     * "driving_license".
     */
    private String mode, supportedType;
    Context context;
    UploadHandler uploader;
    /**
     * Last decoded preview; in image mode it is what gets JPEG-encoded at submit, and null for a
     * PDF that rendered nothing.
     */
    Bitmap bitmap;
    /**
     * Extension sent as the upload kind in "any" mode; it is also set, but unused by submit, in
     * image mode.
     */
    private String extension;
    /**
     * Base64 payload handed to the uploader; null until a pick succeeds.
     */
    String encodedData = null;
    /**
     * Stream over the last image-mode pick, kept open so encodeBitmapToBase64 can read raw bytes
     * when there is no bitmap.
     */
    private InputStream inputStream;
    /**
     * Builds a new bitmap through a rotation matrix with filtering on; for 90 or 270 degrees the
     * width and height swap, so a 400×300 input gives 300×400.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return rotatedBitmap;
    }
    /**
     * Replaces the upload icon with the Lottie animation; only the backside paths call this.
     */
    private void showLoadingAnimation(){
        iconView.setVisibility(View.GONE);
        loadingAnimation.setVisibility(View.VISIBLE);
        // A hardware layer lets the animation frames be drawn from a cached GPU layer.
        loadingAnimation.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        String classicLayoutIndex = (SharedPageState.state.getIconTintMode());
        // Icon tint mode "1" swaps in the dark animation file; any other value keeps the animation
        // set in the layout.
        if(classicLayoutIndex.equals("1")){
            loadingAnimation.setAnimation("flip_dark.json");
        }
        loadingAnimation.playAnimation();

    }

   /**
    * Reads the whole content into memory and returns it as one Base64 string, so the payload is
    * the file's exact bytes, not a re-encoded preview. If the stream cannot be opened, nothing is
    * read and the result encodes zero bytes; a read error mid-way leaves only the bytes read so
    * far.
    */
   private String encodeUriToBase64(Uri uri) {
        String encodedVideo = "";
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reads in 8 KB chunks; the loop ends when read returns -1.
        byte[] buffer = new byte[8192]; // specify the size to allow
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (is != null) {
            try {
                while ((bytesRead = is.read(buffer)) != -1) {
                    output.write(buffer, 0, bytesRead);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    // Closing in finally releases the stream even when a read fails.
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        byte[] videoBytes = output.toByteArray();
        // NO_WRAP gives a single line with no line breaks; the text is about 4/3 of the input, so
        // 3 MB of video becomes about 4 MB of text.
        encodedVideo = Base64.encodeToString(videoBytes, Base64.NO_WRAP);
        return encodedVideo;
    }


    /**
     * Accepts the video when its length in whole KB is under 20000: 20,479,999 bytes gives 19999
     * and passes, 20,480,000 gives 20000 and is refused. File.length returns 0 for a path that is
     * not a real file, so a URI-string path passes this check.
     */
    private void loadVideo(File file, String filePath,Uri uri) {
        if ((file.length() / 1024) < 20000) {
            updateDescription();
            setDefaultTitle();
            // Encoding happens before the view changes, so the payload is ready once the preview
            // shows.
            encodedData = encodeUriToBase64(uri);
            pickerLayout.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.GONE);
            previewContainer.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
            resultLayout.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
            // Plays from the filePath argument, which is either a MediaStore path or a URI string.
            videoView.setVideoURI(Uri.parse(filePath));
            videoView.requestFocus();
            videoView.setZOrderOnTop(false);
            videoView.start();
            // After the first playback ends, the player restarts and loops, so the preview keeps
            // playing.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.start();
                    mp.setLooping(true);
                }
            });
            // Each touch toggles between pause, which shows the play icon, and resume; returning
            // false leaves the event unconsumed.
            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if(videoView.isPlaying()){
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.ic_play);
                        videoView.pause();
                    }else if(videoView.canPause()){
                        playButton.setVisibility(View.INVISIBLE);
                        videoView.start();
                    }
                    return false;
                }
            });

        } else {
            // On a refused video, a video already in the view from an earlier pick is resumed
            // before the size message shows.
            if(videoView.canPause()){
                videoView.start();
                playButton.setVisibility(View.GONE);
            }

            Toast.makeText(context, getString(R.string.video_size_limit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the provider for the size; when it gives none, fileSize stays 0 and the check passes.
     * The limit is 20 MiB: 20,971,520 bytes passes, one byte more shows the toast and returns
     * false.
     */
    private boolean checkFileSize(Uri data) {
        long fileSize = 0;
        Cursor returnCursor = requireActivity().getContentResolver().query(data, new String[]{OpenableColumns.SIZE}, null, null, null);
        if (returnCursor != null && returnCursor.moveToFirst()) {
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            if (sizeIndex != -1) {
                fileSize = returnCursor.getLong(sizeIndex);
            }
        }
        // Closes the cursor whether or not a row was found.
        if (returnCursor != null) returnCursor.close();
        if (fileSize > 20 * 1024 * 1024) {
            Toast.makeText(requireActivity(), requireActivity().getString(R.string.file_size_limit), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * preScale by -1 on an axis mirrors across it; the size stays the same.
     */
    public static Bitmap flipBitmap(Bitmap bitmap, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /**
     * Opens a read-only descriptor; PdfRenderer takes ownership of it and closes it when the
     * renderer is closed in renderPdfPage.
     */
    private Bitmap loadPdfBitmap(Uri uri) throws FileNotFoundException {
        ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
        return renderPdfPage(pfd);
    }
    /**
     * Same KB check as the image branch, with a 16000 KB limit (16,384,000 bytes is refused); used
     * only by the "any" branch.
     */
    private void showImagePreview(File file, Bitmap bitmap) {
        if ((file.length() / 1024) < 16000) {

            updateDescription();
            setDefaultTitle();
            // The preview's encoding is replaced at submit time for image mode, and by the file's
            // own bytes for a PDF in "any" mode; it remains the payload for an image in "any" mode.
            encodedData = encodeBitmapToBase64(bitmap);
            previewImage.setImageBitmap(bitmap);
            videoView.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            resultLayout.setVisibility(View.VISIBLE);
            hintView.setVisibility(View.GONE);
            previewLayout.setVisibility(View.VISIBLE);
            pickerLayout.setVisibility(View.GONE);
            previewContainer.setVisibility(View.VISIBLE);
        } else {
            Toast.makeText(context, getString(R.string.image_size_limit), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons are disabled first and passed to the uploader together with the payload. The
     * overlay and web view are registered on the shared page state before the call. Branches check
     * mode in the same order as the picker, so the kind sent matches how encodedData was made.
     */
    private void submitUpload(View view){
        try{
            submitButton.setEnabled(false);
            galleryButton.setEnabled(false);
            WebPageState pageState = SharedPageState.state;
            pageState.setRootView(overlayView);
            pageState.setWebView(webView);
            if (mode.contains("image")) {
                // Re-encodes the current bitmap at quality 30; with no bitmap, as for a PDF that
                // rendered nothing, this falls back to the raw bytes left in inputStream.
                encodedData = encodeBitmapToBase64(bitmap);
                uploader.onImageCaptured(new File(""), encodedData, "upload", "capture", supportedType.replace(" ", "_").toLowerCase(),
                        side, null, submitButton, galleryButton);

            } else if (mode.contains("video")) {
                // Video playback stops and the view is disabled before upload, so touches no
                // longer toggle it.
                videoView.setEnabled(false);
                videoView.pause();
                playButton.setVisibility(View.GONE);
                uploader.onImageCaptured(new File(""), encodedData, "upload", "record", supportedType.replace(" ", "_").toLowerCase(),
                        side, null, submitButton, galleryButton);
            } else {
                videoView.setEnabled(false);
                videoView.pause();
                playButton.setVisibility(View.GONE);
                // For "any" mode, extension is a named video's own extension, else the one the
                // picked file's MIME type gives, else its name's own, or jpg for an image.
                uploader.onImageCaptured(new File(""), encodedData, "upload", extension, supportedType.replace(" ", "_").toLowerCase(),
                        side, null, submitButton, galleryButton);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the EXIF orientation and undoes it. Above Marshmallow it uses the stream constructor,
     * below it uses the path. Rotations of 90, 180 and 270 and the two flips are applied; any
     * other tag, including a missing one, read as normal, returns the input bitmap itself.
     */
    public static Bitmap fixOrientation(Bitmap bitmap, InputStream inputStream, String pathName) throws IOException {
        ExifInterface ei;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ei = new ExifInterface(inputStream);
        } else {
            ei = new ExifInterface(pathName);
        }
        int orientation = ei.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateBitmap(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateBitmap(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateBitmap(bitmap, 270);
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return flipBitmap(bitmap, true, false);
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return flipBitmap(bitmap, false, true);
            default:
                return bitmap;
        }
    }

    /**
     * Argument keys must match those read in onCreate, including the capital B in "Backside".
     */
    public static UploadFragment newInstance(int state, String mode, String supportedType, String country, boolean backside) {
        UploadFragment uploadFragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putInt("state", state);
        args.putString("mode", mode);
        args.putString("supported_type", supportedType);
        args.putString("country", country);
        args.putBoolean("Backside", backside);
        uploadFragment.setArguments(args);
        return uploadFragment;
    }

    /**
     * Renders only page 0, at one pixel per PDF point, so an A4 page of 595×842 points becomes a
     * 595×842 bitmap. Returns null when the file has no pages or fails to open or render. The page
     * is closed before the renderer, and the renderer is closed in finally.
     */
    private Bitmap renderPdfPage(ParcelFileDescriptor pdfFileDescriptor) {
        Bitmap bitmap = null;
        PdfRenderer pdfRenderer = null;
        try {
            pdfRenderer = new PdfRenderer(pdfFileDescriptor);
            if(pdfRenderer.getPageCount() >0){
                final PdfRenderer.Page currentPage = pdfRenderer.openPage(0);
                bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(), Bitmap.Config.ARGB_8888);
                // A page that paints no background of its own shows on white, not on the black
                // that its transparent pixels become in a JPEG.
                bitmap.eraseColor(Color.WHITE);
                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                currentPage.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pdfRenderer != null) pdfRenderer.close();
        }
        return bitmap;
    }

    /**
     * Drains the stream in 16 KB chunks without closing it; on an error, including a null stream,
     * it returns what was read so far.
     */
    private byte[] readStreamBytes(InputStream inputStream) {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 16;
        byte[] buffer = new byte[bufferSize];
        int len;
        try {
            while ((len = inputStream.read(buffer, 0, bufferSize)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteArray = null;
        byteArray = byteBuffer.toByteArray();
        return byteArray;
    }

    /**
     * context is used for every content resolver call in the pick paths.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Receives the payload in submitUpload.
     */
    public void setUploader(UploadHandler uploader){
        this.uploader=uploader;
    }

    /**
     * Only RESULT_OK results are handled; a cancelled pick leaves the previous preview and payload
     * as they were.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
                if (resultCode == Activity.RESULT_OK) {
                    // Image branch: content URIs take their size from the provider and their
                    // extension from the MIME type; other URIs take the size from the DATA path's
                    // file length.
                    if (requestCode == imageRequestCode) {
                        try {
                        Uri uri = null;
                        uri = data.getData();
                        // This stream stays open in the field until the next pick. For a PDF it is
                        // not read here, so encodeBitmapToBase64 can fall back to its raw bytes when
                        // rendering gives no bitmap.
                        if (inputStream != null) inputStream.close();
                        inputStream = context.getContentResolver().openInputStream(uri);
                        long size;
                        if(uri.toString().startsWith("content://")){
                            // The size comes from the provider's OpenableColumns.SIZE, as in
                            // checkFileSize.
                            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
                            // Index 0 works because SIZE is the only projected column; an empty
                            // result gives size 0, which passes the limit.
                            size = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0;
                            if (cursor != null) cursor.close();
                            // MimeTypeMap maps the provider's MIME type to an extension, e.g.
                            // application/pdf gives "pdf".
                            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                            if("pdf".equalsIgnoreCase(extension)){
                                bitmap = loadPdfBitmap(uri);
                            }
                            else{
                                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                // Orientation is read from the field stream; on older devices the
                                // URI string is passed as the path.
                                bitmap = fixOrientation(bitmap, inputStream, uri.toString());
                            }
                        }
                        else{
                            String filePath = getRealPathFromUri(uri);
                            size = new File(filePath).length();
                            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                            bitmap = fixOrientation(bitmap, inputStream, filePath);
                        }
                            // Same 16000 KB limit as showImagePreview; no encodedData is made here
                            // because image mode encodes at submit.
                            if ((size / 1024) < 16000) {
                                updateDescription();
                                setDefaultTitle();
                                // A PDF that rendered no bitmap shows a generic file placeholder
                                // instead of a preview.
                                if(bitmap==null)
                                    previewImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_file_placeholder));
                                else
                                    previewImage.setImageBitmap(bitmap);
                                previewImage.setVisibility(View.VISIBLE);
                                resultLayout.setVisibility(View.VISIBLE);
                                hintView.setVisibility(View.GONE);
                                previewLayout.setVisibility(View.VISIBLE);
                                pickerLayout.setVisibility(View.GONE);
                                previewContainer.setVisibility(View.VISIBLE);
                            } else {
                                Toast.makeText(context, getString(R.string.image_size_limit), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else if (requestCode == videoRequestCode){
                        Uri uri = data.getData();
                        rawPath = uri.getPath();
                        // The MediaStore DATA path is used both for the size check and as the
                        // playback URI; without one, the picked URI is played.
                        filePath = getRealPathFromUri(uri);
                        // A provider with no DATA column still plays, through its URI string, but
                        // File.length on that string gives 0.
                        if (filePath == null) filePath = uri.toString();
                        File file = new File(filePath);
                        if ((file.length() / 1024) < 20000) {
                            updateDescription();
                            setDefaultTitle();
                            encodedData = encodeUriToBase64(uri);
                            pickerLayout.setVisibility(View.GONE);
                            videoView.setVisibility(View.VISIBLE);
                            previewContainer.setVisibility(View.VISIBLE);
                            playButton.setVisibility(View.GONE);
                            resultLayout.setVisibility(View.VISIBLE);
                            hintView.setVisibility(View.GONE);
                            previewLayout.setVisibility(View.VISIBLE);
                            videoView.setVideoURI(Uri.parse(filePath));
                            videoView.requestFocus();
                            videoView.setZOrderOnTop(false);
                            videoView.start();
                            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.start();
                                    mp.setLooping(true);
                                }
                            });
                            videoView.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View view, MotionEvent motionEvent) {
                                    if(videoView.isPlaying()){
                                        playButton.setVisibility(View.VISIBLE);
                                        playButton.setImageResource(R.drawable.ic_play);
                                        videoView.pause();
                                    }else if(videoView.canPause()){
                                        playButton.setVisibility(View.INVISIBLE);
                                        videoView.start();
                                    }
                                    return false;
                                }
                            });
                        } else {
                            if(videoView.canPause()) {
                                videoView.start();
                                playButton.setVisibility(View.GONE);
                            }
                            Toast.makeText(context, getString(R.string.video_size_limit), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        // Checks the provider's size first, with the 20 MiB limit; an oversized
                        // pick returns before any field changes.
                        if (!checkFileSize(data.getData())) {
                            return;
                        }
                        Uri uri = data.getData();
                        rawPath = uri.getPath();

                        File file;
                        filePath = getRealPathFromUri(uri);
                        if(filePath == null) {
                            // With no DATA path, the URI's path part gives the file name used for
                            // the extension.
                            file = new File(rawPath);
                        }
                        else {
                            file = new File(filePath);
                        }
                        String[] name = file.getName().split("\\.");
                        // the last part of a dotted file name is its extension
                        String fileExtension = name.length > 1 ? name[name.length - 1] : "";
                        // A name ending in mp4 or mov, in any case, keeps that extension as the
                        // upload kind and plays from the DATA path or the URI string.
                        if(fileExtension.equalsIgnoreCase("mp4") || fileExtension.equalsIgnoreCase("mov")){
                            extension = fileExtension;
                            loadVideo(file, filePath == null ? uri.toString() : filePath, uri);
                        }
                        else {
                            // Any other file goes by the MIME type reported by the provider to
                            // choose between video, PDF and image. Without one, the name's own
                            // extension counts, and a name without a dot is read as an image.
                            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
                            // E.g. with no MIME type, "id.PNG" gives "PNG", and "scan" gives
                            // "jpg".
                            if (extension == null) extension = fileExtension.isEmpty() ? "jpg" : fileExtension;
                            if(extension.equalsIgnoreCase("mov") || extension.equalsIgnoreCase("mp4")){
                                loadVideo(file,uri.toString(),uri);
                            }
                            else if(extension.equalsIgnoreCase("pdf")){
                                try {
                                    // showImagePreview stores the preview JPEG in encodedData
                                    // first; the line after it overwrites that with the PDF's own
                                    // bytes, so the order matters.
                                    bitmap = loadPdfBitmap(uri);
                                    showImagePreview(file,bitmap);
                                    encodedData = encodeUriToBase64(uri);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            else {
                                try {
                                    // A separate stream feeds the EXIF reader and is closed once
                                    // orientation is fixed.
                                    InputStream is = context.getContentResolver().openInputStream(uri);
                                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                                    bitmap = fixOrientation(bitmap, is, filePath);
                                    is.close();
                                    showImagePreview(file, bitmap);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Reads the arguments and names the screen "UploadScreen", prefixed by
     * AppUtils.getScreenPrefix(state) when arguments exist; the shared page state gets the
     * category either way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        String screenName = "UploadScreen";
        WebPageState pageState;
        if (args != null) {
            state = getArguments().getInt("state");
            mode = getArguments().getString("mode");
            supportedType = getArguments().getString("supported_type");
            country = getArguments().getString("country");
            backside = getArguments().getBoolean("Backside");
            pageState = SharedPageState.state;
            screenName = AppUtils.getScreenPrefix(state) + "UploadScreen";
        } else {
            pageState = SharedPageState.state;
        }
        pageState.setCategory(screenName);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The shared header is made visible each time the view is built.
        View view = inflater.inflate(R.layout.fragment_upload, container, false);
        AppUtils.applyInsets(view);
        SharedPageState.state.getHeaderView().setVisibility(View.VISIBLE);
        titleView = view.findViewById(R.id.title_text);
        subtitleView = view.findViewById(R.id.subtitle_text);
        loadingAnimation =  view.findViewById(R.id.loading_animation);
        hintView = view.findViewById(R.id.hint_text);
        previewContainer = view.findViewById(R.id.preview_container);
        iconView = view.findViewById(R.id.icon_image);
        previewImage = view.findViewById(R.id.preview_image);
        galleryButton = view.findViewById(R.id.gallery_button);
        descriptionView = view.findViewById(R.id.description_text);
        webView = view.findViewById(R.id.web_view);
        overlayView = view.findViewById(R.id.overlay_view);
        // A transparent background lets the views beneath show through the web view.
        webView.setBackgroundColor(Color.TRANSPARENT);
        submitButton = view.findViewById(R.id.submit_button);
        videoView = view.findViewById(R.id.video_view);
        pickerLayout = view.findViewById(R.id.picker_layout);
        playButton = view.findViewById(R.id.play_button);
        playButton.setImageTintList( getContext().getResources().getColorStateList(R.color.play_button_tint));
        noteView = view.findViewById(R.id.note_text);
        previewLayout = view.findViewById(R.id.preview_layout);
        resultLayout = view.findViewById(R.id.result_layout);
        // The size note follows the same mode order as the picker.
        if(mode.contains("image")) noteView.setText(R.string.image_size_limit);
        else if(mode.contains("video")) noteView.setText(R.string.video_size_limit);
        else noteView.setText(R.string.file_size_limit);
        updateTitle();
        pickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                if (mode.contains("image")) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                    startActivityForResult(intent,imageRequestCode);
                }
                else if (mode.contains("video")){
                    intent.setType("video/*");
                    startActivityForResult(intent,videoRequestCode);
                }
                else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "video/*"});
                    startActivityForResult(intent,anyRequestCode);
                }
            }
        });
        // Does the same as the picker area, so both controls start the same pick.
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                if (mode.contains("image")) {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                    startActivityForResult(intent,imageRequestCode);
                }
                else if (mode.contains("video")){
                    intent.setType("video/*");
                    startActivityForResult(intent,videoRequestCode);
                }
                else {
                    intent.setAction(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf", "video/*"});
                    startActivityForResult(intent,anyRequestCode);
                }
            }
        });

      submitButton.setOnClickListener(this::submitUpload);
        // Must run before the labels below, which use the display name.
        supportedType = AppUtils.getDocumentName(getContext(),supportedType);
        if (state == 3) {
            iconView.setImageResource(R.drawable.ic_upload);
            String uploadString = getString(R.string.upload_hint_state3);
            hintView.setText(Html.fromHtml(uploadString));
        }  else {
            if (state == 0) {
                String ImageUploadString = "" + getText(R.string.image_upload_hint);
                String AnyUploadString = "" + getText(R.string.any_upload_hint);
                String otherUploadString = "" + getText(R.string.other_upload_hint);
                iconView.setImageResource(R.drawable.ic_upload);
                // The "any" check runs second, so a mode containing "any" always gets the any
                // hint.
                hintView.setText(mode.contains("image") ? ImageUploadString : otherUploadString);
                if (mode.contains("any")) {
                    hintView.setText(AnyUploadString);
                }
            } else {
                iconView.setImageResource(R.drawable.ic_id_document);
                // With a country and state 1, 2 or 4, side, proofType and the label follow
                // backside, e.g. front side, type "Passport" and country X gives the passport
                // prefix, then " X Passport". Other states set a label only for passport.
                if(!country.isEmpty()) {
                    if(state == 1 || state == 4 ||state == 2) {
                        if (backside) {
                            showLoadingAnimation();
                            side = "back";
                            proofType = "additional_proof";
                            labelText = getText(R.string.back_side_prefix) + " " + country + " " + supportedType;
                        } else {
                            side = "front";
                            proofType = "proof";
                            if(supportedType.equalsIgnoreCase("passport")) labelText = getString(R.string.passport_prefix) + " " + country + " " + supportedType;
                            else labelText = getText(R.string.front_side_prefix) + " " + country + " " + supportedType;
                        }
                    }
                    else if(supportedType.equalsIgnoreCase("passport")) labelText = getString(R.string.passport_prefix) + " " + country + " " + supportedType;
                }
                else {
                    if (backside){
                        showLoadingAnimation();
                        proofType = "additional_proof";
                        labelText = getText(R.string.back_side_prefix) + " " + supportedType;
                    }
                    else {
                        proofType = "proof";
                        labelText = getText(R.string.front_side_prefix) + " " + supportedType;
                    }
                }
                // Html.fromHtml lets the label strings carry simple markup.
                hintView.setText(Html.fromHtml(labelText));
            }
        }
        // The subtitle follows the same rule: image or video first, then "any" overrides.
        subtitleView.setText(mode.contains("image") ? getText(R.string.image_subtitle) : getText(R.string.video_subtitle));
        if (mode.contains("any")) {
            subtitleView.setText(getText(R.string.any_subtitle));
        }
        return view;
    }
    /**
     * Called after a successful pick, replacing the state-specific title.
     */
    public void setDefaultTitle() {
        titleView.setText(getString(R.string.default_title));
    }
    /**
     * States outside 0 to 4 keep the title text from the layout.
     */
    public void updateTitle() {
        if (state == 0) titleView.setText(getString(R.string.title_state0));
        else if (state == 1) titleView.setText(getString(R.string.title_state1));
        else if (state == 2) titleView.setText(getString(R.string.title_state2));
        else if (state == 3) titleView.setText(getString(R.string.title_state3));
        else if (state == 4) titleView.setText(getString(R.string.title_state4));
    }
    /**
     * Repeats the onCreateView hint rules but writes into descriptionView and starts no animation;
     * it also recomputes side, proofType and labelText on each pick.
     */
    public void updateDescription() {
        if (state == 3) {
            String uploadString = getString(R.string.upload_hint_state3);
            descriptionView.setText(Html.fromHtml(uploadString));
        }
            else if (state == 0){
            String ImageUploadString = "" + getText(R.string.image_upload_hint);
            String AnyUploadString = "" + getText(R.string.any_upload_hint);
            String otherUploadString = "" + getText(R.string.other_upload_hint);
                descriptionView.setText(mode.contains("image") ? Html.fromHtml(ImageUploadString) : Html.fromHtml(otherUploadString));
                if (mode.contains("any")){
                    descriptionView.setText(Html.fromHtml(AnyUploadString));
                }
        }else{
            if(!country.isEmpty()) {
                if(state == 1 || state == 4 ||state == 2) {
                    if (backside) {
                        side = "back";
                        proofType = "additional_proof";
                        labelText = getText(R.string.back_side_prefix) + " " + country + " " + supportedType;
                    } else {
                        side = "front";
                        proofType = "proof";
                        if(supportedType.equalsIgnoreCase("passport")) labelText = getString(R.string.passport_prefix) + " " + country + " " + supportedType;
                        else labelText = getText(R.string.front_side_prefix) + " " + country + " " + supportedType;
                    }
                }
                else if(supportedType.equalsIgnoreCase("passport")) labelText = getString(R.string.passport_prefix) + " " + country + " " + supportedType;
            }
            else {
                if (backside){
                    proofType = "additional_proof";
                    labelText = getText(R.string.back_side_prefix) + " " + supportedType;
                }
                else {
                    proofType = "proof";
                    labelText = getText(R.string.front_side_prefix) + " " + supportedType;
                }
            }
            descriptionView.setText(Html.fromHtml(labelText));
        }

    }

    /**
     * A bitmap becomes a JPEG; without one, the raw bytes still unread in inputStream are encoded
     * instead.
     */
    public String encodeBitmapToBase64(Bitmap immagex) {
        String imageEncoded;
        if (immagex != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 30 keeps the payload small at the cost of detail, and JPEG drops any
            // transparency.
            immagex.compress(Bitmap.CompressFormat.JPEG, 30, baos);
            byte[] b = baos.toByteArray();
            imageEncoded = Base64.encodeToString(b, Base64.NO_WRAP);
        } else {
            imageEncoded = Base64.encodeToString(readStreamBytes(inputStream), Base64.NO_WRAP);
        }
        return imageEncoded;
    }
    /**
     * Returns the MediaStore DATA column, or null when the provider has no such path.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        String path = null;
        if (cursor != null) {
            int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // moveToFirst must succeed before reading; an empty cursor or a missing DATA column
            // leaves the path null.
            if (column_index != -1 && cursor.moveToFirst()) path = cursor.getString(column_index);
            cursor.close();
        }
        return path;
    }

}
