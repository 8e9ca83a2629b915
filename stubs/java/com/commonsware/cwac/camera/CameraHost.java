// Stand-in for the CommonsWare CWAC camera library (device camera), which no registry serves: what
// CameraFragment hands its pictures and focus results to.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost {

    enum RecordingHint {
        STILL_ONLY,
        ANY
    }

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void onAutoFocus(boolean success, Camera camera);

    RecordingHint getRecordingHint();
}
