package com.ixretro.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.Toast;

import com.android.mms.exif.ExifInterface;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.OnTaskCompleted;
import com.ixretro.utils.SYUtils;
import com.ixretro.utils.StorageWatcher;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.IOException;

/**
 * Custom photo action helper class.
 *
 */
public class Photographer {

    private static final String TAG = Photographer.class.getSimpleName();

    /**
     * Request code for picking an image to attach.
     */
    public static final int ACTIVITY_ATTACH_IMAGE = 998;
    /**
     * Request code for cropping an image.
     */
    public static final int CROP_IMAGE = 999;

    /*
     * Maximum dimension of the decoded image, in pixels, used to compute the sample size.
     */
    private static final int MAX_IMAGE_SIZE = 640;

    /**
     * Open an intent to select a photo from the gallery.
     * @param context Context must be an Activity.
     */
    public static void openImageIntent(final Context context) {
        // Picks from the user's shared storage images. EXTRA_LOCAL_ONLY also asks pickers to skip
        // remote content.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        // Checks for a handler first, because starting an intent with no handler throws
        // ActivityNotFoundException.
        if (galleryIntent.resolveActivity(context.getPackageManager()) != null) {
            ((Activity) context).startActivityForResult(galleryIntent, ACTIVITY_ATTACH_IMAGE);
        } else {
            Toast.makeText(context, "No gallery app found.", Toast.LENGTH_LONG).show();
        }
    }

    public interface AutocorrectCallback {
        public void onCompleted(Bitmap resultBitmap);
    }

    /**
     * Take a file path of a photo and try to correct it into correct orientation.
     * @param path Image file path.
     * @param callback Callback for when we complete correcting the photo.
     */
    public static void autocorrectPicture(@NonNull final String path, @NonNull final AutocorrectCallback callback) {
        // EXIF reading and decoding run off the main thread. The callback runs on the main thread,
        // and its bitmap is null if decoding fails.
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                ExifInterface ei = new ExifInterface();
                int angle = 0;
                try {
                    ei.readExif(path);
                    Integer orientation = ei.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                    // An EXIF read failure or a missing tag leaves the angle at 0, so no rotation
                    // is applied.
                    angle = (orientation != null) ? ei.getRotationForOrientationValue(orientation.shortValue()) : 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                Matrix matrix = null;
                if (angle != 0) {
                    matrix = new Matrix();
                    matrix.setRotate(angle);
                    LogUtils.i(TAG, "Setting rotation to " + angle);
                }

                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // Only fills outWidth and outHeight; no pixels are allocated.
                BitmapFactory.decodeFile(path, options);

                int outWidth = options.outWidth;
                int outHeight = options.outHeight;
                // Integer division happens before floor. A 2000x1500 image gives 2000/640 = 3.
                // Images up to 1279 px give 0 or 1, which BitmapFactory treats as no subsampling.
                options.inSampleSize = (int) Math.floor(Math.max(outWidth, outHeight) / MAX_IMAGE_SIZE);

                LogUtils.i(TAG, "sampleSize: " + options.inSampleSize);
                options.inJustDecodeBounds = false;
                Bitmap resultBitmap = BitmapFactory.decodeFile(path, options);

                if (resultBitmap != null) {
                    if (matrix != null) {
                        // Rotation is applied after the downsampled decode, so the rotated copy is
                        // built from the smaller bitmap.
                        resultBitmap = Bitmap.createBitmap(resultBitmap, 0, 0, resultBitmap.getWidth(), resultBitmap.getHeight(), matrix, true);
                    }

                    LogUtils.i(TAG, String.format("Final size: %dx%d", resultBitmap.getWidth(), resultBitmap.getHeight()));
                }

                return resultBitmap;
            }

            @Override
            protected void onPostExecute(Bitmap resultBitmap) {
                callback.onCompleted(resultBitmap);
            }
        }.execute();
    }

    /**
    	   * Crop a picture chosen from gallery.
    	   * @param context Context of request.
    	   * @param data On activity result data.
    	   */
    public static void cropPicture(final Context context, final Intent data) {
    	Uri selectedImgUri = null;
    	String selectedImagePath = null;
    	try {
    		LogUtils.i(TAG,"get path from URI");
    		// The intent or its data may be null. The resulting exception is caught below and
    		// shows no toast.
    		selectedImgUri = (data == null) ? null : data.getData();
    		selectedImagePath = SYUtils.getRealPathFromURI(context, selectedImgUri);
    		LogUtils.i(TAG,"selectedPath: " + selectedImagePath);
    		// Any failure, such as a remote image with no local file path, ends in the catch
    		// block. A toast appears only when a URI was present.
    		startCropping(context, selectedImagePath);
    	} catch (Exception e) {
    		LogUtils.e(TAG,"Couldn't load selected image!");

    		if (selectedImgUri != null) {
    			LogUtils.e(TAG,"Couldn't load selected image! URI: " + selectedImgUri.toString() + " / path: " + selectedImagePath);
    			Toast.makeText(context, "Sorry, we don't currently support remote images, please select one that is stored on your device.", Toast.LENGTH_LONG).show();
    		}
    	}
    }

	private static void startCropping(final Context context, final String selectedImagePath) {
		// Cropping waits for the storage check, since the cropped file is written to the app's
		// output image file.
		final StorageWatcher sw = new StorageWatcher(context, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(final Object result) {
				StorageWatcher res = (StorageWatcher) result;
				// only crop if external storage is available and writable:
				if (res.isExternalStorageAvailable() && res.isExternalStorageWriteable()) {
					// start the cropping intent now that we know we have a place to put it:
					// start cropping activity for pre-acquired image saved on the device
					final Intent intent = new Intent(context, CropImage.class);
					intent.putExtra("image-path", selectedImagePath);
					intent.putExtra("scale", true);
					intent.putExtra("aspectX", 1);
					intent.putExtra("aspectY", 1);
					// A square 640x640 output, matching MAX_IMAGE_SIZE.
					intent.putExtra("outputX", 640);
					intent.putExtra("outputY", 640);
					
					
					// save the cropped image to the app's output image file
					intent.putExtra("save-image-path", SYUtils.getOutputImageFile(context).toString());

					// stop watching external storage
					res.stopWatchingExternalStorage();
					
					((Activity) context).startActivityForResult(intent, CROP_IMAGE);
				} else {
				    // Builds "available", "writable" or "available or writable" depending on which
				    // checks failed.
				    final StringBuilder error = new StringBuilder("Your SD card isn't ");

				    if (!res.isExternalStorageAvailable()) {
				        error.append("available");
				        if (!res.isExternalStorageWriteable()) error.append(" or ");
                    }

                    if (!res.isExternalStorageWriteable()) error.append("writable");
                    error.append(". Try fixing this and then upload again.");

					Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				}
			}
		});
		// start watching external storage
		sw.startWatchingExternalStorage();
	}

    /**
     * Retrieve the file path of a cropped image from the successful result of an activity.
     * @param data Result intent from activity.
     * @return Path to cropped image otherwise null if none found.
     */
    @Nullable
    public static String getCroppedImagePath(@Nullable final Intent data) {
        // The crop activity returns its saved file path under "image-path".
        return (data != null) ? data.getStringExtra("image-path") : null;
    }
}
