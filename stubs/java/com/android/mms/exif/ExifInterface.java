// Stand-in for AOSP's com.android.mms.exif.ExifInterface (outside code not published to a
// registry): hands on to android.media.ExifInterface for the orientation tag.
package com.android.mms.exif;

import java.io.IOException;

public class ExifInterface {

    /** The EXIF tag id of Orientation. */
    public static final int TAG_ORIENTATION = 0x0112;

    private android.media.ExifInterface mExif;

    public void readExif(String path) throws IOException {
        mExif = new android.media.ExifInterface(path);
    }

    /**
     * The tag's value, or null when it is absent or no file was read.
     */
    public Integer getTagIntValue(int tagId) {
        if (tagId != TAG_ORIENTATION || mExif == null
                || mExif.getAttribute(android.media.ExifInterface.TAG_ORIENTATION) == null) {
            return null;
        }
        return mExif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                android.media.ExifInterface.ORIENTATION_UNDEFINED);
    }

    public static int getRotationForOrientationValue(short orientation) {
        switch (orientation) {
            case android.media.ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case android.media.ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case android.media.ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
