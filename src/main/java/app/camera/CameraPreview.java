package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.utils.DisplayUtils;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    int cameraId;
    private String flashMode = "off";
    private SurfaceHolder holder;
    private Camera camera;
    private Context context;

    public CameraPreview(Context context, Camera camera) {
        super(context);
        this.cameraId = -1;
        this.camera = camera;
        this.context = context;
        this.holder = getHolder();
        holder.addCallback(this);
        // Older platform versions need this push-buffer type for camera preview; newer ones ignore
        // it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /** Choose Optimal Camera Size at runtime based on device orientation and resolution**/
    private Camera.Size chooseOptimalSize(List<Camera.Size> camSizes, int w, int h) {
        // Targets are always long side over short side, so the ratio is at least 1 in either
        // orientation. For example, 1080x1920 gives 1.778.
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) h / w;
        if (w > h) {
            targetRatio = (double) w / h;
        }
        if (camSizes == null) return null;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        int targetHeight = h;

        // Try to find an size which support the aspect ratio and have the smallest difference
        // with target height
        for (Camera.Size size : camSizes) {
            double ratio = (double) size.width / size.height;
            if (size.height >= size.width) {
                ratio = (float) size.height / size.width;
            }
            // With a tolerance of 0.1, 800x480 (1.667) is rejected for a 1.778 target because the
            // difference is about 0.111.
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
            if (Math.abs(size.height - targetHeight) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.height - targetHeight);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : camSizes) {
                if (Math.abs(size.height - targetHeight) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - targetHeight);
                }
            }
        }

        return optimalSize;
    }

    // set parameters for camera and preview
    private void configureParameters(Camera camera){
        int width = DisplayUtils.getScreenWidth(context);
        int height = DisplayUtils.getScreenHeight(context);
        Camera.Parameters parameters = camera.getParameters();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();

        if (sizes != null) {
            Camera.Size optimalSize = chooseOptimalSize(sizes, width, height);
            // For a 1920x1080 size, the ratio is 1.778; at a screen width of 1080 this gives a
            // measured height of 1920.
            float ratio=optimalSize.height >= optimalSize.width ? (float) optimalSize.height / optimalSize.width : (float)optimalSize.width / optimalSize.height;
            int l_newHeight=(int) ((width)*ratio);
            //set parameters for preview
            this.setMeasuredDimension(width,l_newHeight);
            // The chosen size only sets this view's measured height. Only the flash mode is
            // written back to the camera, and only where the camera has it: many front cameras
            // have no flash and refuse the parameters.
            parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(flashMode)) {
                parameters.setFlashMode(flashMode);
            }
            camera.setParameters(parameters);
        }
    }

    /** Set camera display orientation to match the display rotation.
     * For back facing camera: 0 and 180, 90 and 270 are symmetric.
     * For front facing camera: 0 and 180, 90 and 270 are asymmetric since camera preview is mirror image to us.**/
    private void setCameraDisplayOrientation(Camera camera) {
        android.hardware.Camera.CameraInfo rearabove22=new android.hardware.Camera.CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, rearabove22);
        int rotation = ((Activity)context).getWindowManager().getDefaultDisplay()
                .getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int result;
        if (rearabove22.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For a front camera with orientation 270 at display rotation 90: (270+90)%360 = 0,
            // then (360-0)%360 = 0. The outer %360 turns 360 into 0.
            result = (rearabove22.orientation + degrees) % 360;
            result =(360-result)%360;  // compensate the mirror
        } else {  // back-facing
            // Adding 360 keeps the value non-negative before the modulo. Orientation 90 at
            // rotation 270 gives (90-270+360)%360 = 180.
            result = (rearabove22.orientation - degrees + 360) % 360;
        }
        Log.d("CameraPreview", "cameraOrientation: " + rearabove22.orientation + "  displayOrientation: " + getResources().getConfiguration().orientation + " Degree: "+degrees +" cameraId :"+cameraId+"  rotation:  "+result);
        camera.setDisplayOrientation(result);
    }

    /** Set Focus on camera **/
    private void setFocus(String focusMode){
        Camera.Parameters parameters = camera.getParameters();

        //check autofocus modes
        List<String> FocusModes = parameters.getSupportedFocusModes();
        // An unsupported mode is skipped, but the parameters are still written back.
        if (FocusModes.contains(focusMode)) {
            parameters.setFocusMode(focusMode);
        }
        camera.setParameters(parameters);
    }

    /** Restart the preview with the given camera **/
    public void restartPreview(Camera camera) {
        // Without a surface, nothing is stopped or swapped. The old camera stays current.
        if (this.holder.getSurface() == null){
            // preview surface does not exist
            return;
        }

        // stop preview before making changes
        try {
            // This stops the previously held camera before setCamera replaces it.
            this.camera.stopPreview();
        } catch (Exception e){
            // ignore: tried to stop a non-existent preview
        }

        Configuration configuration = getResources().getConfiguration();
        int orientation = configuration.orientation;
        // 1 is Configuration.ORIENTATION_PORTRAIT. When a camera id is set, this fixed 90 is
        // overwritten below.
        if (orientation==1 && camera!=null){
            camera.setDisplayOrientation(90);
        }

        // cameraId stays -1 until setCameraId is called, so the exact orientation is only computed
        // after that.
        if (cameraId >= 0) {
            setCameraDisplayOrientation(camera);
        }

        setCamera(camera);

        // start preview with new settings
        try {
            this.camera.setPreviewDisplay(this.holder);

            configureParameters(this.camera);
            this.camera.startPreview();
            setFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        } catch (Exception e){
            // Failures are only logged, so the preview may stay stopped.
            Log.d("View", "Error starting camera preview: " + e.getMessage());
        }
    }

    /** Set camera for preview **/
    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setCameraId(int id){
        this.cameraId = id;
    }

    /** sets flash mode **/
    public void setFlashMode(String flashMode){
        this.flashMode = flashMode;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        restartPreview(camera);
        setFocus(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The Surface has been created, now tell the camera where to draw the preview
        try {
            // With no camera, the surface is left unused until restartPreview supplies one.
            if (camera != null) {
                camera.setPreviewDisplay(holder);
                configureParameters(camera);
                camera.startPreview();
            }
        }
        catch (IOException e) {
            Log.d("View", "Error setting camera preview: " + e.getMessage());
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
