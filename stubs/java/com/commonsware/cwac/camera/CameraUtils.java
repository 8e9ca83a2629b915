// Stand-in for the CommonsWare CWAC camera library (device camera), which no registry serves: picks
// the first of the wanted modes or profiles that the camera offers.
package com.commonsware.cwac.camera;

import android.hardware.Camera;
import android.media.CamcorderProfile;

import java.util.List;

public class CameraUtils {

    public static String findBestFocusModeMatch(Camera.Parameters parameters, String... modes) {
        return firstOffered(parameters.getSupportedFocusModes(), modes);
    }

    public static String findBestFlashModeMatch(Camera.Parameters parameters, String... modes) {
        return firstOffered(parameters.getSupportedFlashModes(), modes);
    }

    public static CamcorderProfile findBestCamcorderProfileMatch(int cameraId, int... qualities) {
        for (int quality : qualities) {
            if (CamcorderProfile.hasProfile(cameraId, quality)) {
                return CamcorderProfile.get(cameraId, quality);
            }
        }
        return null;
    }

    private static String firstOffered(List<String> offered, String... modes) {
        if (offered != null) {
            for (String mode : modes) {
                if (offered.contains(mode)) {
                    return mode;
                }
            }
        }
        return null;
    }
}
