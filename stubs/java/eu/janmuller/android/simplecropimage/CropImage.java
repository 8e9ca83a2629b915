// Stand-in for simple-crop-image's CropImage activity (outside code no registry serves): a small
// working replacement with no UI. It crops the centred region of the asked aspect from "image-path",
// scales it to outputX x outputY when "scale" is set, writes it as JPEG to "save-image-path" and
// returns RESULT_OK with "image-path" = the saved path (RESULT_CANCELED when that fails).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

public class CropImage extends Activity {

    private static final String TAG = "CropImage";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String imagePath = intent.getStringExtra("image-path");
        String savePath = intent.getStringExtra("save-image-path");
        boolean scale = intent.getBooleanExtra("scale", false);
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);

        if (imagePath != null && savePath != null
                && crop(imagePath, savePath, scale, aspectX, aspectY, outputX, outputY)) {
            setResult(RESULT_OK, new Intent().putExtra("image-path", savePath));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private boolean crop(String imagePath, String savePath, boolean scale, int aspectX, int aspectY,
                         int outputX, int outputY) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        // Decode at a lower sample size as long as the shorter side still covers the output.
        int wanted = Math.max(outputX, outputY);
        int shorter = Math.min(options.outWidth, options.outHeight);
        options.inSampleSize = 1;
        while (scale && wanted > 0 && shorter / (options.inSampleSize * 2) >= wanted) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap source = BitmapFactory.decodeFile(imagePath, options);
        if (source == null) {
            Log.e(TAG, "Couldn't decode " + imagePath);
            return false;
        }

        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth = width;
        int cropHeight = height;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) width * aspectY > (long) height * aspectX) {
                cropWidth = height * aspectX / aspectY;
            } else {
                cropHeight = width * aspectY / aspectX;
            }
        }
        Bitmap result = Bitmap.createBitmap(source, (width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight);
        if (scale && outputX > 0 && outputY > 0) {
            result = Bitmap.createScaledBitmap(result, outputX, outputY, true);
        }

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(savePath);
            return result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "Couldn't save " + savePath, e);
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
