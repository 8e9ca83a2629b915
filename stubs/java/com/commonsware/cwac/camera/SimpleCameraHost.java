// Stand-in for the CommonsWare CWAC camera library (device camera), which no registry serves: a
// CameraHost with simple defaults for the app's host to override.
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.File;

/**
 * Every hook keeps what the camera already has: parameters pass through unchanged, sizes are the
 * current preview and picture sizes, recordings use the high-quality profile, and a picture handed
 * to saveImage is only logged, never written anywhere.
 */
public class SimpleCameraHost implements CameraHost {

    private static final String TAG = "SimpleCameraHost";

    private final Context mContext;

    public SimpleCameraHost(Context context) {
        mContext = context.getApplicationContext();
    }

    protected boolean useFrontFacingCamera() {
        return false;
    }

    public boolean useSingleShotMode() {
        return false;
    }

    public boolean cropSquare() {
        return false;
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
        Log.d(TAG, "Picture " + bitmap.getWidth() + "x" + bitmap.getHeight() + " not saved");
    }

    public void autoFocusAvailable() {
    }

    public void autoFocusUnavailable() {
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters;
    }

    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return parameters.getPreviewSize();
    }

    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters.getPictureSize();
    }

    public void configureRecorderProfile(int cameraId, MediaRecorder recorder) {
        recorder.setProfile(CamcorderProfile.get(cameraId, CamcorderProfile.QUALITY_HIGH));
    }

    protected File getVideoPath() {
        File dir = mContext.getExternalCacheDir();
        if (dir == null) {
            dir = mContext.getCacheDir();
        }
        return new File(dir, "video-" + System.currentTimeMillis() + ".mp4");
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }
}
