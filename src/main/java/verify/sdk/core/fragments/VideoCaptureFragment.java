package verify.sdk.core.fragments;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.camera.CameraPreview;
import app.config.Limits;
import app.webview.SharedPageState;
import sdk.R;
import verify.sdk.core.listeners.UploadHandler;
import verify.sdk.core.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records the video proof of a face (front lens) or a document (back lens) and hands it to the
 * listener as "record". The first press of the record button starts recording to VIDEO_FILE_NAME
 * in the cache dir, the second stops it; a file outside Limits.lowLimit..Limits.highLimit bytes
 * shows a toast and is not reported.
 */
public class VideoCaptureFragment extends Fragment {

    /** The recorder writes here, in getCacheDir(); the file is replaced on every recording. */
    public static final String VIDEO_FILE_NAME = "video_proof.mp4";

    private UploadHandler listener;
    private Camera camera;
    private int cameraId = -1;
    private int cameraOrientation = 90;
    private CameraPreview cameraPreview;
    private MediaRecorder recorder;
    private File videoFile;
    private Button recordButton;
    private boolean face, backside;
    private String supportedType;

    /**
     * step and the last flag are not used by this screen: the activity keeps the step itself.
     */
    public static VideoCaptureFragment newInstance(boolean face, int step, boolean backside, String supportedType, boolean flag) {
        VideoCaptureFragment fragment = new VideoCaptureFragment();
        Bundle args = new Bundle();
        args.putBoolean("face", face);
        args.putBoolean("backside", backside);
        args.putString("supported_type", supportedType);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(UploadHandler listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            face = getArguments().getBoolean("face");
            backside = getArguments().getBoolean("backside");
            supportedType = getArguments().getString("supported_type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_capture, container, false);
        AppUtils.applyInsets(view);
        SharedPageState.state.getHeaderView().setVisibility(View.GONE);
        TextView titleText = view.findViewById(R.id.video_title_text);
        titleText.setText(face ? R.string.video_capture_face_title
                : backside ? R.string.video_capture_back_title : R.string.video_capture_document_title);
        recordButton = view.findViewById(R.id.video_record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (recorder == null) {
                    startRecording();
                } else {
                    stopRecording();
                }
            }
        });
        openCamera();
        if (camera != null) {
            cameraPreview = new CameraPreview(requireActivity(), camera);
            if (cameraId >= 0) {
                cameraPreview.setCameraId(cameraId);
            }
            ((FrameLayout) view.findViewById(R.id.video_preview_container)).addView(cameraPreview);
        }
        return view;
    }

    /** Opens the front lens for a face and the back lens otherwise (the default camera if none faces that way). */
    private void openCamera() {
        int facing = face ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                cameraId = i;
                cameraOrientation = info.orientation;
                break;
            }
        }
        try {
            camera = cameraId >= 0 ? Camera.open(cameraId) : Camera.open();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void startRecording() {
        if (camera == null) {
            return;
        }
        videoFile = new File(requireContext().getCacheDir(), VIDEO_FILE_NAME);
        videoFile.delete();
        try {
            camera.unlock();
            recorder = new MediaRecorder();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            if (cameraId >= 0 && CamcorderProfile.hasProfile(cameraId, CamcorderProfile.QUALITY_480P)) {
                recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_480P));
            } else {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            recorder.setOrientationHint(cameraOrientation);
            recorder.setOutputFile(videoFile.getAbsolutePath());
            recorder.setPreviewDisplay(cameraPreview.getHolder().getSurface());
            recorder.prepare();
            recorder.start();
            recordButton.setText(R.string.video_capture_stop);
        } catch (Exception e) {
            e.printStackTrace();
            releaseRecorder();
        }
    }

    /**
     * Stops the recorder and checks the file: too small or too large gives a toast and the user
     * can record again; otherwise the camera is released and the video is reported as "record".
     */
    private void stopRecording() {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // Stopping right after the start leaves no valid video; the size check rejects it.
            e.printStackTrace();
        }
        releaseRecorder();
        recordButton.setText(R.string.video_capture_record);
        long size = videoFile.length();
        if (size < Limits.lowLimit) {
            Toast.makeText(requireContext(), getString(R.string.video_capture_too_short), Toast.LENGTH_SHORT).show();
            return;
        }
        if (size > Limits.highLimit) {
            Toast.makeText(requireContext(), getString(R.string.video_capture_too_large), Toast.LENGTH_SHORT).show();
            return;
        }
        String data;
        try {
            data = encodeFileToBase64(videoFile);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // The button is disabled and the camera freed before the listener runs, so the next
        // screen (or the back side) can open the camera.
        recordButton.setEnabled(false);
        stopCamera();
        listener.onImageCaptured(videoFile, data, "record", "record", supportedType != null ? supportedType : "",
                backside ? "back" : "front", null, recordButton, null);
    }

    private static String encodeFileToBase64(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = is.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            is.close();
        }
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.reset();
            recorder.release();
            recorder = null;
            if (camera != null) {
                camera.lock();
            }
        }
    }

    /**
     * Stops any recording and releases the recorder and the camera. The preview view is taken off
     * the screen too, so its surface callbacks never reach the released camera.
     */
    public void stopCamera() {
        releaseRecorder();
        if (cameraPreview != null && cameraPreview.getParent() != null) {
            ((ViewGroup) cameraPreview.getParent()).removeView(cameraPreview);
        }
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onDestroyView() {
        stopCamera();
        super.onDestroyView();
    }
}
