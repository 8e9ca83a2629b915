/*
 * Runs a camera screen with a square preview: a tap takes a square photo, holding the shutter
 * records a short video, and the gallery button imports an image instead. Once something is
 * captured, a preview appears, and Done returns the file as a result extra. Retake deletes the
 * file and builds a new camera fragment. checkPermissions sets the button listeners for whichever
 * permissions are granted, and setupFragment installs a new CameraFragment driven by the inner
 * NotSoSimpleCameraHost. The host writes what it learns from the camera (focus support, flash
 * modes, the chosen size, the video file) into fields that the activity's listeners read later.
 */
package com.ixretro.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.commonsware.cwac.camera.CameraFragment;
import com.commonsware.cwac.camera.CameraHost;
import com.commonsware.cwac.camera.CameraUtils;
import com.commonsware.cwac.camera.PictureTransaction;
import com.commonsware.cwac.camera.SimpleCameraHost;
import com.ixretro.ActivitySkin;
import com.ixretro.controls.CheckableTintableImageButton;
import com.ixretro.controls.VideoTextureView;
import com.ixretro.helpers.Photographer;
import com.ixretro.ui.ToolTip;
import com.ixretro.utils.LogUtils;
import com.ixretro.utils.SYUIUtils;
import com.ixretro.utils.SYUtils;
import com.ixretro.utils.VisualLogUtils;
import com.ixretro.v2.BuildConfig;
import com.ixretro.v2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Needed because the code uses the deprecated android.hardware.Camera API and its Parameters
 * constants throughout.
 */
@SuppressWarnings("deprecation")
public class CameraActivity extends SYBaseActivity {

    private static final String TAG = CameraActivity.class.getSimpleName();

    /**
     * Result extra key. Done puts the captured image File here as a Serializable extra.
     */
    public static final String EXTRA_IMAGE_FILE = "image_path";
    public static final String EXTRA_VIDEO_FILE = "video_path";
    /**
     * Intent flag. When true, no long-press recording listener is installed and the tooltip is not
     * shown.
     */
    public static final String EXTRA_IMAGES_ONLY = "images_only";
    /**
     * Intent flag. When true, a gallery pick is sent to cropping before review instead of
     * autocorrection.
     */
    public static final String EXTRA_CROP_GALLERY_IMAGES = "crop_gallery_images";

    /**
     * Used as the seek bar maximum, the delay of the automatic stop timer and the MediaRecorder
     * maximum duration, so all three agree. 10200 ms lets the elapsed-time text reach "00:10"
     * before the stop.
     */
    private static final int MAX_VIDEO_LENGTH = 10200; //ms
    private static final int REQUEST_CODE_PERMISSIONS = 1;

    private VideoTextureView mPreviewVideo;
    private Button mGalleryBtn;
    private TextView mSeekText;
    private SeekBar mSeekBar;
    private ImageView mPreviewImage;
    private View mGridView;
    private ImageButton mTakePhotoBtn, mRetakeBtn, mDoneBtn;

    private CheckableTintableImageButton mGridToggleBtn;
    private CheckableTintableImageButton mCameraToggleBtn;
    private CheckableTintableImageButton mFlashToggleBtn;

    /**
     * Replaced with a new instance on every setupFragment call, so host callbacks and listeners
     * always reach the current fragment through this field.
     */
    private CameraFragment mCameraFragment;

    /**
     * Created on the UI thread and shared by the recording ticker, the automatic stop timer and
     * the playback ticker. Clearing all its callbacks stops all three at once.
     */
    private Handler mRecordingHandler;
    /**
     * Assigned by the host's getVideoPath for each new video file. Watching starts when recording
     * begins, and the observer clears itself once the file is closed.
     */
    private FileObserver mVideoFileObserver;

    /**
     * Files of the current capture. Retake and back delete them; Done returns whichever one is
     * set.
     */
    private File mImageFile, mVideoFile;
    /**
     * Set when the shutter is tapped on a camera with autofocus. onAutoFocus takes the picture on
     * the next focus result and clears the flag.
     */
    private boolean mFocusingToTakePhoto = false;
    private boolean mImagesOnly, mCropGalleryImages;
    private ToolTip mToolTip;

    /**
     * Filled by adjustPreviewParameters from the open camera. It stays null before that, or when
     * the camera reports no flash modes.
     */
    private List<String> mSupportedFlashModes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ActivitySkin.defaultSystemBarTint(this);

        // Both flags are read once here and later steer checkPermissions and onActivityResult.
        mImagesOnly = getIntent().getBooleanExtra(EXTRA_IMAGES_ONLY, false);
        mCropGalleryImages = getIntent().getBooleanExtra(EXTRA_CROP_GALLERY_IMAGES, false);

        //Resize container to make it square
        View cameraFragmentContainer = findViewById(R.id.camera_fragment_container);
        ViewGroup.LayoutParams params = cameraFragmentContainer.getLayoutParams();
        params.height = SYUIUtils.getScreenWidth(this);
        cameraFragmentContainer.setLayoutParams(params);

        mPreviewImage = (ImageView) findViewById(R.id.preview_image);
        mPreviewVideo = (VideoTextureView) findViewById(R.id.preview_video);
        mGridView = findViewById(R.id.grid);
        mSeekText = (TextView) findViewById(R.id.seek_text);
        mGridToggleBtn = (CheckableTintableImageButton) findViewById(R.id.grid_toggle_btn);
        mCameraToggleBtn = (CheckableTintableImageButton) findViewById(R.id.camera_toggle_btn);
        mFlashToggleBtn = (CheckableTintableImageButton) findViewById(R.id.flash_toggle_btn);
        mSeekBar = (SeekBar) findViewById(R.id.seek_bar);
        mTakePhotoBtn = (ImageButton) findViewById(R.id.take_photo_btn);
        mRetakeBtn = (ImageButton) findViewById(R.id.retake_btn);
        mGalleryBtn = (Button) findViewById(R.id.gallery_btn);
        mDoneBtn = (ImageButton) findViewById(R.id.done_btn);

        // Created on the main thread, so posted runnables can update views directly.
        mRecordingHandler = new Handler();

        mGridToggleBtn.setOnCheckedChangeListener(new CheckableTintableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableTintableImageButton button, boolean checked) {
                if (checked) {
                    mGridView.setVisibility(View.VISIBLE);
                } else {
                    mGridView.setVisibility(View.GONE);
                }
            }
        });

        // Any change rebuilds the camera fragment. setupFragment passes the negated checked state
        // as useFrontFacingCamera, so the unchecked state selects the front camera.
        mCameraToggleBtn.setOnCheckedChangeListener(new CheckableTintableImageButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CheckableTintableImageButton button, boolean checked) {
                setupFragment();
            }
        });

        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        };

        // Asks first for permissions without a pending rationale, then wires the buttons for the
        // current grant state. onRequestPermissionsResult rewires them after the user answers.
        requestPermissions(true, permissions);
        checkPermissions();
        mRetakeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retake();
            }
        });
        // The image is checked before the video. With neither file, the result is set to cancelled
        // but the activity stays open.
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                if (mImageFile != null) {
                    intent.putExtra(EXTRA_IMAGE_FILE, mImageFile);
                } else if (mVideoFile != null) {
                    intent.putExtra(EXTRA_VIDEO_FILE, mVideoFile);
                } else {
                    setResult(RESULT_CANCELED);
                    return;
                }

                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Installs the first camera fragment, using the toggle's initial state.
        setupFragment();


        // The tooltip appears only when video recording is offered. It is shown at most five
        // times, counted in private preferences and incremented on each showing.
        if (!mImagesOnly) {
            SharedPreferences prefsStore = getSharedPreferences("PrefFile", MODE_PRIVATE);
            int tipAppearedCount = prefsStore.getInt("camera_tooltip_count", 0);
            if (tipAppearedCount < 5) {
                mToolTip = new ToolTip(this, R.string.camera_take_photo_tooltip).setDuration(0).show(mTakePhotoBtn, true, 0, -60);
                prefsStore.edit()
                        .putInt("camera_tooltip_count", tipAppearedCount + 1)
                        .apply();
            }
        }
    }

    /**
     * Grants are chained: camera only counts if writing is granted, and audio only counts if
     * camera counted. For example, camera granted but storage denied leaves cameraAllowed false,
     * so a shutter tap requests both again. Each call replaces the previous listeners on the
     * gallery and shutter buttons.
     */
    private void checkPermissions() {
        boolean writingAllowed = false;
        boolean cameraAllowed = false;
        boolean recordAudioAllowed = false;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            // We can write to external storage.
            writingAllowed = true;
        }

        if (writingAllowed && ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED) {
            // We can use the camera.
            cameraAllowed = true;
        }

        if (cameraAllowed && ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            // We can record video with audio.
            recordAudioAllowed = true;
        }

        if (writingAllowed) {
            mGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Photographer.openImageIntent(CameraActivity.this);
                }
            });
        } else {
            mGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(false, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }
            });
        }
        if (cameraAllowed) {
            mTakePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The shutter stays disabled through capture. setImage keeps it disabled, and
                    // only retake enables it again.
                    mTakePhotoBtn.setEnabled(false);
                    // setupFragment always installs a NotSoSimpleCameraHost. Its mAutoFocus and
                    // mContinuousFocus were filled in by adjustPreviewParameters.
                    NotSoSimpleCameraHost host = (NotSoSimpleCameraHost) mCameraFragment.getCameraHost();
                    // Without autofocus the picture is taken at once. Otherwise the flag defers it
                    // to onAutoFocus. With continuous focus one focus pass is started here.
                    // Without it, the host's repeating focus loop delivers the next onAutoFocus.
                    if (!host.mAutoFocus) {
                        mCameraFragment.takePicture(true, false);
                    } else {
                        mFocusingToTakePhoto = true;
                        if (host.mContinuousFocus) {
                            mCameraFragment.autoFocus();
                        }
                    }
                }
            });
        } else {
            mTakePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    requestPermissions(false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
                }
            });
        }
        // In images-only mode no long-click or touch listener is set, so holding the shutter does
        // nothing special.
        if (!mImagesOnly) {
            if (recordAudioAllowed) {
                mTakePhotoBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        try {
                            LogUtils.i(TAG, "Starting recording");
                            // Torch is used for video only if the user enabled flash and the
                            // camera lists FLASH_MODE_ON, because a still flash gives no
                            // continuous light while recording.
                            if (mFlashToggleBtn.isChecked() && mSupportedFlashModes != null && mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                                mCameraFragment.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }
                            mCameraFragment.record();
                            mSeekText.setText("");
                            mSeekText.setVisibility(View.VISIBLE);
                            mSeekBar.setMax(MAX_VIDEO_LENGTH);
                            mSeekBar.setProgress(0);
                            mSeekBar.setVisibility(View.VISIBLE);
                            mTakePhotoBtn.setImageResource(R.drawable.btn_camera_video_recording);
                            // mVideoFileObserver is assigned in the host's getVideoPath, so it
                            // must exist by this call after record().
                            mVideoFileObserver.startWatching();
                            // The ticker refreshes about every 33 ms and shows whole seconds. For
                            // example, 4500 ms elapsed gives 4500 / 1000 = 4, shown as "00:04".
                            final long recordingStartTime = System.currentTimeMillis();
                            mRecordingHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSeekText.setText(String.format("00:%02d", ((int) Math.floor((System.currentTimeMillis() - recordingStartTime) / 1000))));
                                    mSeekBar.setProgress((int) (System.currentTimeMillis() - recordingStartTime));
                                    mRecordingHandler.postDelayed(this, 33);
                                }
                            });
                            // Stops recording after MAX_VIDEO_LENGTH even if the finger is still
                            // down.
                            mRecordingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    //Stop recording when recording exceeds maximum allowed length
                                    stopRecording();
                                }
                            }, MAX_VIDEO_LENGTH);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The long click is always consumed, even when starting the recording
                        // threw, so no plain click follows it.
                        return true;
                    }
                });
                // Returns false so click and long-click detection still run. Every release or
                // cancel calls stopRecording, which only touches the recorder if one is running.
                mTakePhotoBtn.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        //Stop video recording on touch up
                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            stopRecording();
                        }
                        return false;
                    }
                });
            } else {
                // Without audio, a long press asks for all three permissions, and any earlier
                // touch listener is removed.
                mTakePhotoBtn.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        requestPermissions(false, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
                        return true;
                    }
                });
                mTakePhotoBtn.setOnTouchListener(null);
            }
        }
    }

    /**
     * Collects ungranted permissions. When showRationale is true, it skips those the system flags
     * for a rationale. For example, camera denied once is left out of the startup request but
     * included when a button calls this with false. No request is made when nothing is left.
     */
    private void requestPermissions(boolean showRationale, String ...permissions) {
        List<String> permissionsToRequest = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!showRationale || !ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    permissionsToRequest.add(permission);
                }
            }
        }
        if (permissionsToRequest.size() > 0) {
            String[] permissionsToRequestArray = new String[permissionsToRequest.size()];
            permissionsToRequestArray = permissionsToRequest.toArray(permissionsToRequestArray);
            ActivityCompat.requestPermissions(this, permissionsToRequestArray, REQUEST_CODE_PERMISSIONS);
        }
    }

    /**
     * The request code and results are ignored. Grant state is read again, listeners are rewired
     * and a new fragment is built so a newly granted camera can open.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        checkPermissions();
        setupFragment();
    }

    /**
     * Timers are cleared first so neither the ticker nor the automatic stop runs again. A
     * successful stop leads to the video file's CLOSE_WRITE event, which opens the preview. If
     * stopping throws, retake resets the screen and deletes the partial file.
     */
    private void stopRecording() {
        mRecordingHandler.removeCallbacksAndMessages(null);
        if (mCameraFragment.isRecording()) {
            if (Camera.Parameters.FLASH_MODE_TORCH.equals(mCameraFragment.getFlashMode())) {
                mCameraFragment.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            mTakePhotoBtn.setEnabled(false);
            mTakePhotoBtn.setImageResource(R.drawable.btn_camera_take_photo);
            try {
                LogUtils.i(TAG, "Stopping recording");
                mCameraFragment.stopRecording();
            } catch (Exception e) {
                retake(); //Video file deleted by retake()
            }
        }
    }

    /**
     * A null bitmap is ignored entirely. Otherwise the screen switches to review and the camera
     * fragment is removed. saveToFile is false when the caller already set mImageFile to an
     * existing file.
     */
    private void setImage(Bitmap bitmap, boolean saveToFile) {
        if (bitmap != null) {
            mCameraToggleBtn.setEnabled(false);
            mTakePhotoBtn.setEnabled(false);
            mDoneBtn.setVisibility(View.VISIBLE);
            mGalleryBtn.setVisibility(View.GONE);
            mPreviewImage.setImageBitmap(bitmap);
            mRetakeBtn.setVisibility(View.VISIBLE);
            getFragmentManager().beginTransaction().remove(mCameraFragment).commit();

            if (saveToFile) {
                mImageFile = SYUtils.getOutputImageFile(this);

                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(mImageFile);
                    // Writes a JPEG at quality 100. A false return from compress goes through the
                    // same failure path as an I/O error.
                    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        throw new IOException("JPEG compression failed");
                    }
                    out.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                    // On failure the partial file is removed and the field cleared, so Done finds
                    // no image.
                    mImageFile.delete();
                    mImageFile = null;
                } finally {
                    if (out != null) {
                        // Close errors are ignored here, after the data has already been flushed.
                        try {
                            out.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes any captured files, stops every handler callback and hides the review views. A new
     * camera fragment then returns the screen to capture mode.
     */
    private void retake() {
        if (mImageFile != null) {
            mImageFile.delete();
            mImageFile = null;
        }
        if (mVideoFile != null) {
            mVideoFile.delete();
            mVideoFile = null;
        }
        mRecordingHandler.removeCallbacksAndMessages(null);
        mTakePhotoBtn.setEnabled(true);
        mRetakeBtn.setVisibility(View.INVISIBLE);
        mPreviewImage.setImageBitmap(null);
        // Stopping and resetting the player lets a later recording set a fresh data source.
        mPreviewVideo.stop();
        mPreviewVideo.reset();
        mPreviewVideo.setVisibility(View.GONE);
        mSeekText.setVisibility(View.GONE);
        mSeekBar.setVisibility(View.GONE);
        setupFragment();
    }

    /**
     * Each call builds a new fragment and host, and replace swaps out any previous fragment. It
     * also undoes what setImage and the video observer changed: the toggle is enabled again, Done
     * is hidden and the gallery button is shown.
     */
    private void setupFragment() {
        mCameraToggleBtn.setEnabled(true);
        mDoneBtn.setVisibility(View.GONE);
        mGalleryBtn.setVisibility(View.VISIBLE);

        mCameraFragment = new CameraFragment();
        mCameraFragment.setCameraHost(new NotSoSimpleCameraHost(this, !mCameraToggleBtn.isChecked()));
        getFragmentManager().beginTransaction()
                .replace(R.id.camera_fragment_container, mCameraFragment)
                .commit();
    }

    /**
     * Cancelled results and unresolved paths are ignored. An uncropped pick is autocorrected and
     * written to a new file. A cropped result is used directly as mImageFile, so setImage does not
     * write it again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == Photographer.ACTIVITY_ATTACH_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                if (mCropGalleryImages) {
                    Photographer.cropPicture(this, intent);
                } else if (intent != null) {
                    String path = SYUtils.getRealPathFromURI(CameraActivity.this, intent.getData());
                    if (path != null) {
                        Photographer.autocorrectPicture(path, new Photographer.AutocorrectCallback() {
                            @Override
                            public void onCompleted(Bitmap bitmap) {
                                setImage(bitmap, true);
                            }
                        });
                    }
                }
            }
        } else if (requestCode == Photographer.CROP_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
                String path = Photographer.getCroppedImagePath(intent);
                if (path != null) {
                    mImageFile = new File(path);
                    // setImage ignores a null bitmap, which is what decodeFile returns for an
                    // unreadable file.
                    setImage(BitmapFactory.decodeFile(path), false);
                }
            }
        }
    }

    /**
     * Resumes the looping preview only once a recorded video has been loaded into the player.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mPreviewVideo.isDataSourceSet()) {
            mPreviewVideo.play();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPreviewVideo.isPlaying()) {
            mPreviewVideo.stop();
        }
    }

    /**
     * super finishes the activity without setting RESULT_OK, so any captured file is deleted here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mImageFile != null) {
            mImageFile.delete();
            mImageFile = null;
        }
        if (mVideoFile != null) {
            mVideoFile.delete();
            mVideoFile = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player and stops all handler callbacks so no ticker touches views after
        // destruction.
        mPreviewVideo.release();
        mRecordingHandler.removeCallbacksAndMessages(null);
        if (mToolTip != null && mToolTip.isShowing()) {
            mToolTip.dismiss();
        }
    }

    /**
     * Camera host configuring focus, flash, preview/picture sizes and video recording.
     */
    private class NotSoSimpleCameraHost extends SimpleCameraHost {

        /**
         * The two focus flags are set by adjustPreviewParameters and read by the shutter listener
         * and the focus callbacks.
         */
        private boolean mUseFrontFacingCamera, mContinuousFocus, mAutoFocus;
        /**
         * Chosen in getPreviewSize and reused as the picture size and the recorded video size, so
         * all three match.
         */
        private Camera.Size mSize;
        /**
         * Bound to the main looper so image saving and auto-focus retries run on the UI thread.
         */
        private Handler mHandler;
        /**
         * Each run starts a focus pass. onAutoFocus reposts it to keep refocusing on cameras
         * without continuous focus.
         */
        private Runnable mAutoFocusRunnable;

        public NotSoSimpleCameraHost(CameraActivity ctxt, boolean useFrontFacingCamera) {
            super(ctxt);
            mUseFrontFacingCamera = useFrontFacingCamera;
            mHandler = new Handler(ctxt.getMainLooper());
            mAutoFocusRunnable = new Runnable() {
                @Override
                public void run() {
                    mCameraFragment.autoFocus();
                }
            };
        }

        @Override
        protected boolean useFrontFacingCamera() {
            return mUseFrontFacingCamera;
        }

        @Override
        public boolean useSingleShotMode() {
            return true;
        }

        @Override
        public boolean cropSquare() {
            return true;
        }

        /**
         * Posts to the main thread, where setImage shows the bitmap and writes it as a JPEG.
         */
        @Override public void saveImage(PictureTransaction xact, final Bitmap bitmap){
            LogUtils.i(TAG, "saveImage bitmap");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setImage(bitmap, true);
                }
            });
        }

        /**
         * Any pending retry is dropped first so only one focus loop runs. The loop starts only for
         * cameras that support AUTO focus but no continuous mode.
         */
        @Override
        public void autoFocusAvailable() {
            mHandler.removeCallbacks(mAutoFocusRunnable);
            if (!mContinuousFocus && mAutoFocus) {
                LogUtils.i(TAG, "Starting manual autofocus");
                mCameraFragment.autoFocus();
            }
        }

        /**
         * Drops the pending retry, which ends the manual focus loop.
         */
        @Override
        public void autoFocusUnavailable() {
            mHandler.removeCallbacks(mAutoFocusRunnable);
        }

        /**
         * A pending shot is taken whether focus succeeded or not. Otherwise, without continuous
         * focus, another pass is scheduled after 800 ms. With continuous focus nothing is
         * reposted.
         */
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            LogUtils.i(TAG, "onAutoFocus; success: " + success);
            if (mFocusingToTakePhoto) {
                LogUtils.i(TAG, "taking photo");
                mFocusingToTakePhoto = false;
                mCameraFragment.takePicture(true, false);
            } else if (!mContinuousFocus) {
                mHandler.postDelayed(mAutoFocusRunnable, 800);
            }
        }

        /**
         * Continuous-picture focus is preferred, then continuous-video. mAutoFocus separately
         * records AUTO support. For example, a camera offering auto and continuous-video gets
         * continuous-video, and both flags become true. The flash toggle is enabled only for
         * FLASH_MODE_ON. Otherwise it is also unchecked, so adjustPictureParameters turns the
         * flash off.
         */
        @Override
        public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
            String focusMode = CameraUtils.findBestFocusModeMatch(parameters,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            LogUtils.i(TAG, "focusMode: " + focusMode);
            if (focusMode != null) {
                mContinuousFocus = true;
                parameters.setFocusMode(focusMode);
            } else {
                mContinuousFocus = false;
            }
            List<String> focusModeList = parameters.getSupportedFocusModes();
            mAutoFocus = focusModeList != null && focusModeList.contains(Camera.Parameters.FOCUS_MODE_AUTO);
            LogUtils.i(TAG, "AutoFocus available: " + mAutoFocus);

            mSupportedFlashModes = parameters.getSupportedFlashModes();
            if (mSupportedFlashModes != null && mSupportedFlashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                mFlashToggleBtn.setEnabled(true);
            } else {
                mFlashToggleBtn.setEnabled(false);
                mFlashToggleBtn.setChecked(false);
            }
            return parameters;
        }

        /**
         * With flash checked, one device model matched by name asks for torch instead of flash-on,
         * and either falls back to off if unsupported. Unchecked always means off.
         */
        @Override
        public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
            if (mFlashToggleBtn.isChecked()) {
                parameters.setFlashMode(CameraUtils.findBestFlashModeMatch(parameters,
                        "Nexus 4".equals(android.os.Build.MODEL) ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_ON,
                        Camera.Parameters.FLASH_MODE_OFF));
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            return parameters;
        }

        /**
         * Keeps preview sizes that are also video and picture sizes. With none, it drops the video
         * rule, then the picture rule. A null video list counts as empty, so the first pass finds
         * nothing. For example, preview {1280x720, 640x480}, picture {640x480} and video
         * {1280x720} fail pass one, and pass two picks 640x480.
         */
        @Override
        public Camera.Size getPreviewSize(int displayOrientation, int width, int height,
                                          Camera.Parameters parameters) {
            List<Camera.Size> pictureSizeList = parameters.getSupportedPictureSizes();
            List<Camera.Size> videoSizeList = parameters.getSupportedVideoSizes();
            if (videoSizeList == null) {
                videoSizeList = new ArrayList<Camera.Size>();
            }

            List<Camera.Size> matchedSizes = new ArrayList<>();
            boolean checkInVideoSizes = true;
            boolean checkInPictureSizes = true;
            // The loop ends once any size matches, or after the third pass when the camera reports
            // no preview sizes at all.
            while (matchedSizes.size() == 0) {
                for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                    if ((checkInVideoSizes && !videoSizeList.contains(size))
                            || (checkInPictureSizes && !pictureSizeList.contains(size))) {
                        continue;
                    }
                    matchedSizes.add(size);
                    LogUtils.i(TAG,
                            String.format("Found preview size: %d x %d; matches picture? %b, video? %b",
                                    size.width, size.height, checkInPictureSizes, checkInVideoSizes));
                }

                //If no matching sizes were found, relax the constraints: first drop the video size match, then the picture size match
                if (matchedSizes.size() == 0) {
                    if (checkInVideoSizes) {
                        checkInVideoSizes = false;
                        continue;
                    } else if (checkInPictureSizes) {
                        checkInPictureSizes = false;
                        continue;
                    } else {
                        //Weird situation when 0 supported preview sizes were reported.
                        break;
                    }
                }
            }
            // Reset so no size from an earlier camera survives. It stays null when nothing
            // matched, otherwise the match with the largest width times height wins.
            mSize = null;
            for (Camera.Size size : matchedSizes) {
                if (mSize == null || (size.width * size.height > mSize.width * mSize.height))
                    mSize = size;
            }
            return mSize;
        }

        @Override
        public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
            //Picture size is the same as preview size.
            return mSize;
        }

        /**
         * Must run after getPreviewSize, because mSize sets the video dimensions over the
         * profile's own. Profiles are tried in the order 480p, CIF, then high. Bit rate is logged
         * in kbps, so 2,000,000 bps shows as 2000.
         */
        @Override
        public void configureRecorderProfile(int cameraId, MediaRecorder recorder) {
            recorder.setMaxDuration(MAX_VIDEO_LENGTH);
            //Prefer 480p, then CIF, then high quality
            CamcorderProfile profile = CameraUtils.findBestCamcorderProfileMatch(cameraId, CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_CIF, CamcorderProfile.QUALITY_HIGH);
            final String profileLog = String.format("Camcorder profile: %dx%d, %d fps, %d kbps",
                    profile.videoFrameWidth, profile.videoFrameHeight, profile.videoFrameRate, profile.videoBitRate / 1000);
            if (BuildConfig.VISUAL_LOG) {
                VisualLogUtils.i(CameraActivity.this, profileLog);
            } else {
                LogUtils.i(TAG, profileLog);
            }
            recorder.setProfile(profile);
            recorder.setVideoSize(mSize.width, mSize.height);
        }

        /**
         * Each recording gets a new file and a new observer on that path. FileObserver delivers
         * events on its own thread, so the review setup is posted to mHandler.
         */
        @Override
        protected File getVideoPath() {
            mVideoFile = SYUtils.getOutputVideoFile(CameraActivity.this);
            LogUtils.i(TAG, "Video path: " + mVideoFile.getPath());

            mVideoFileObserver = new FileObserver(mVideoFile.getAbsolutePath()) {
                @Override
                public void onEvent(int event, String file) {
                    // Only an exact CLOSE_WRITE, sent when the recorder finishes the file,
                    // triggers the preview. The observer stops itself so it fires once.
                    if (event == CLOSE_WRITE) {
                        stopWatching();
                        mVideoFileObserver = null;
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Clears the recording ticker and the automatic stop before the
                                // playback ticker takes over the same handler.
                                mRecordingHandler.removeCallbacksAndMessages(null);
                                // A failed stop calls retake, which nulls mVideoFile, so no
                                // preview is shown in that case.
                                if (mVideoFile != null) {
                                    mCameraToggleBtn.setEnabled(false);
                                    mDoneBtn.setVisibility(View.VISIBLE);
                                    mGalleryBtn.setVisibility(View.GONE);
                                    mPreviewVideo.setDataSource(mVideoFile.getAbsolutePath());
                                    mPreviewVideo.setVisibility(View.VISIBLE);
                                    mPreviewVideo.setLooping(true);
                                    mPreviewVideo.setListener(new VideoTextureView.MediaPlayerListener() {
                                        @Override
                                        public void onVideoPrepared() {
                                            // The seek bar maximum changes from the recording
                                            // limit to the actual clip length once playback is
                                            // prepared.
                                            mSeekBar.setMax(mPreviewVideo.getDuration());
                                        }

                                        @Override
                                        public void onVideoEnd() {
                                        }
                                    });
                                    mPreviewVideo.play();
                                    mRetakeBtn.setVisibility(View.VISIBLE);
                                    // Uses the recording handler, so retake and onDestroy stop
                                    // this ticker with the same call.
                                    mRecordingHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mSeekText.setText(String.format("00:%02d", (int) Math.floor(mPreviewVideo.getCurrentPosition() / 1000)));
                                            mSeekBar.setProgress(mPreviewVideo.getCurrentPosition());
                                            mRecordingHandler.postDelayed(this, 33);
                                        }
                                    });
                                    getFragmentManager().beginTransaction().remove(mCameraFragment).commit();
                                    // Size in MiB. For example, 3,145,728 bytes is logged as
                                    // 3.000000 MB.
                                    final String fileSizeLog = String.format("Video file size: %f MB", (float) mVideoFile.length() / (1024 * 1024));
                                    if (BuildConfig.VISUAL_LOG) {
                                        VisualLogUtils.i(CameraActivity.this, fileSizeLog);
                                    } else {
                                        LogUtils.i(TAG, fileSizeLog);
                                    }
                                }
                            }
                        });
                    }
                }
            };
            return mVideoFile;
        }

        /**
         * Devices from one manufacturer, matched case-insensitively, get STILL_ONLY. All others
         * use the library default.
         */
        @Override
        public RecordingHint getRecordingHint() {
            RecordingHint hint;
            if ("samsung".equals(Build.MANUFACTURER.toLowerCase(Locale.US))) {
                LogUtils.i(TAG, "Samsung device. Setting STILL_ONLY recording hint.");
                hint = RecordingHint.STILL_ONLY;
            } else {
                hint = super.getRecordingHint();
            }
            return hint;
        }
    }
}
