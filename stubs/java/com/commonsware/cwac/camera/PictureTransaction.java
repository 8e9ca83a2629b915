// Stand-in for the CommonsWare CWAC camera library (device camera), which no registry serves: one
// picture taken by CameraFragment.
package com.commonsware.cwac.camera;

public final class PictureTransaction {

    PictureTransaction() {
    }
}
