package com.bellato.idlok.liveness;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.google.android.gms.vision.face.LargestFaceFocusingProcessor;
import com.bellato.idlok.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Face liveness screen. Once LivenessStatus reports every cue done, it takes a photo automatically
 * and returns it as JPEG bytes under INTENT_PHOTO with RESULT_OK.
 */
public class LivenessActivity extends Activity implements LivenessTracker.OnLandmarkDetectedListener {

    public static final String INTENT_PHOTO = "PHOTO";
    public static final String INTENT_SELFIE = "SELFIE";

    private static final String TAG = "LivenessActivity";

    private LivenessCameraPreview mPreview;
    private LivenessGraphicOverlay mOverlay;
    private FrameLayout mDummyPicture;
    private CameraSource mCameraSource = null;
    private ImageView mFaceIcon;
    private ImageView mEyeIcon;
    private ImageView mEyeOffIcon;
    private ImageView mSmileIcon;

    int mIconDetectedColor;
    int mIconNotDetectedColor;

    /**
     * The front camera is the default. The choice survives recreation through onSaveInstanceState.
     */
    private boolean mIsFrontFacing = true;
    /**
     * Ensures at most one capture is scheduled. onResume resets it so a new capture can happen.
     */
    private boolean mIsPictured = false;
    private boolean mSelfieMode = false;
    private static final int RC_HANDLE_GMS = 9001;
    // permission request codes need to be < 256
    private static final int RC_HANDLE_CAMERA_PERM = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liveness);
        // Selfie mode only controls whether the placeholder frame is visible.
        mSelfieMode = getIntent().getBooleanExtra(INTENT_SELFIE, false);

        mPreview = findViewById(R.id.liveness_preview);
        mOverlay = findViewById(R.id.liveness_overlay);
        mDummyPicture = findViewById(R.id.liveness_dummy_picture);
        mDummyPicture.setVisibility(mSelfieMode ? View.VISIBLE : View.INVISIBLE);
        mFaceIcon = findViewById((R.id.liveness_face_icon));
        mEyeIcon = findViewById((R.id.liveness_eye_icon));
        mEyeOffIcon = findViewById((R.id.liveness_eye_off_icon));
        mSmileIcon = findViewById((R.id.liveness_smile_icon));
        mIconDetectedColor = getResources().getColor(R.color.liveness_detected_color);
        mIconNotDetectedColor = getResources().getColor(R.color.liveness_not_detected_color);

        Button flipButton = findViewById(R.id.flipButton);
        flipButton.setOnClickListener(mFlipButtonListener);

        if(savedInstanceState != null){
            mIsFrontFacing = savedInstanceState.getBoolean("IsFrontFacing");
        }

        // Check for the camera permission before accessing the camera.  If the
        // permission is not granted yet, request permission.
        int cameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        int storagePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Both camera and storage permissions must be granted. If either is missing, both are
        // requested together.
        if (cameraPermission == PackageManager.PERMISSION_GRANTED && storagePermission ==PackageManager.PERMISSION_GRANTED) {
            createCameraSource();
        } else {
            requestCameraPermission();
        }
    }

    /**
     * Handles the requesting of the camera permission.  This includes
     * showing a dialog explaining why the permission is needed then
     * sending the request.
     */
    private void requestCameraPermission() {
        Log.w(TAG, "Camera and storage permission is not granted. Requesting permission");

        final String[] permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

        // we may need to show a dialog explaining the permissions
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA) &&
                ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            final Activity activity = this;
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    ActivityCompat.requestPermissions(activity, permissions, RC_HANDLE_CAMERA_PERM);
                }
            };
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.app_name)
                    .setMessage(R.string.permission_camera_rationale)
                    .setPositiveButton(R.string.text_ok, listener)
                    .show();
        } else {
            // camera permission has not been granted yet, request it.
            ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If permission is still pending, mCameraSource is null and starting the camera source
        // does nothing.
        mIsPictured = false;
        startCameraSource();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the preview stops here. The camera source itself is released in onDestroy.
        mPreview.stop();
    }

    /**
     * Releases the resources associated with the camera source, the associated detectors, and the
     * rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mCameraSource != null) {
            mCameraSource.release();
        }
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #requestPermissions(String[], int)}.
     * <p>
     * <strong>Note:</strong> It is possible that the permissions request interaction
     * with the user is interrupted. In this case you will receive empty permissions
     * and results arrays which should be treated as a cancellation.
     * </p>
     *
     * @param requestCode  The request code passed in {@link #requestPermissions(String[], int)}.
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     * @see #requestPermissions(String[], int)
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode != RC_HANDLE_CAMERA_PERM) {
            Log.d(TAG, "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Only the first result, which is the camera permission, decides. The storage result is
        // not checked here.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Camera permission granted - initialize the camera source");
            createCameraSource();
            return;
        }

        Log.e(TAG, "Permission not granted: results len = " + grantResults.length +
                " Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        };


        new AlertDialog.Builder(this).setTitle(R.string.app_name)
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(R.string.text_ok, listener)
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("IsFrontFacing", mIsFrontFacing);
    }

    @NonNull
    private FaceDetector createFaceDetector(Context context) {
        // Front camera: track only the prominent face and require it to be at least 35% of the
        // image width. Back camera: track all faces and accept faces down to 15%, so smaller, more
        // distant faces count.
        FaceDetector detector = new FaceDetector.Builder(context)
                .setLandmarkType(FaceDetector.ALL_LANDMARKS)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .setTrackingEnabled(true)
                .setMode(FaceDetector.FAST_MODE)
                .setProminentFaceOnly(mIsFrontFacing)
                .setMinFaceSize(mIsFrontFacing ? 0.35f : 0.15f)
                .build();

        Tracker<Face> livenessTracker = new LivenessTracker(this, mOverlay);
        // Only the largest detected face is passed on to the liveness tracker.
        Detector.Processor<Face> processor = new LargestFaceFocusingProcessor.Builder(detector, livenessTracker).build();
        detector.setProcessor(processor);

        if (!detector.isOperational()) {
            // Note: The first time that an app using face API is installed on a device, GMS will
            // download a native library to the device in order to do detection.  Usually this
            // completes before the app is run for the first time.  But if that download has not yet
            // completed, then the above call will not detect any faces.
            //
            // isOperational() can be used to check if the required native library is currently
            // available.  The detector will automatically become operational once the library
            // download completes on device.
            Log.w(TAG, "Face detector dependencies are not yet available.");

            // Check for low storage.  If there is low storage, the native library will not be
            // downloaded, so detection will not become operational.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver for this sticky broadcast returns the last low-storage
            // intent while that condition holds. Nothing is actually registered.
            boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;
            if (hasLowStorage) {
                Toast.makeText(this, R.string.low_storage_error, Toast.LENGTH_LONG).show();
                Log.w(TAG, getString(R.string.low_storage_error));
            }
        }
        return detector;
    }

    /**
     * Creates the camera source for the selected camera, feeding frames to the face detector.
     */
    private void createCameraSource() {

        Context context = getApplicationContext();
        FaceDetector detector = createFaceDetector(context);

        int facing = CameraSource.CAMERA_FACING_FRONT;
        if(!mIsFrontFacing) facing = CameraSource.CAMERA_FACING_BACK;

        mCameraSource = new CameraSource.Builder(context, detector)
                .setFacing(facing)
                .setRequestedPreviewSize(1024, 768)
                .setRequestedFps(30.0f)
                .build();

        mCameraSource.setFocusMode("auto");
        mCameraSource.setWhiteBalance("auto");
        mCameraSource.setSceneMode("hdr");
    }

    private void startCameraSource() {

        // check that the device has play services available.
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        // After showing the Play services error dialog, the method still goes on to start the
        // preview.
        if (code != ConnectionResult.SUCCESS) {
            Dialog dlg =
                    GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
            dlg.show();
        }

        if (mCameraSource != null) {
            try {
                mPreview.start(mCameraSource, mOverlay);
            } catch (IOException e) {
                Log.e(TAG, "Unable to start camera source.", e);
                // After a start failure the source is released and cleared, so later starts do
                // nothing until the flip button creates a new source.
                mCameraSource.release();
                mCameraSource = null;
            }
        }
    }

    @Override
    public void onUpdateStatus(final LivenessTracker.LivenessStatus status) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mFaceIcon.setColorFilter(status.getFace() ? mIconDetectedColor : mIconNotDetectedColor);
                mEyeIcon.setColorFilter((status.getEye() ? mIconDetectedColor : mIconNotDetectedColor));
                mEyeOffIcon.setColorFilter((status.getEyeOff() ? mIconDetectedColor : mIconNotDetectedColor));
                mSmileIcon.setColorFilter((status.getSmile() ? mIconDetectedColor : mIconNotDetectedColor));

                // When all cues are done, one capture is scheduled for 800 ms later. The Handler
                // is built inside the UI-thread runnable, so it posts to the main thread.
                if(!mIsPictured && status.isAllDone()) {
                    mIsPictured = true;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            takePicture();
                        }
                    }, 800);
                }
            }
        });
    }

    private void takePicture() {
        mCameraSource.takePicture(null, new CameraSource.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] bytes) {

                mPreview.stop();
                // orientation in degrees
                int orientation = CameraExif.getOrientation(bytes);
                Bitmap original = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                Bitmap corrected;
                // Only 90, 180 and 270 cause a rotation by that angle. Any other value leaves the
                // bitmap as decoded.
                switch (orientation) {
                    case 90:
                        corrected = correctImage(original, 90f);
                        break;
                    case 180:
                        corrected = correctImage(original, 180f);
                        break;
                    case 270:
                        corrected = correctImage(original, 270f);
                        break;
                    default:
                        corrected = original;
                        break;
                }

                // Front-camera shots are mirrored horizontally after the rotation has been
                // applied.
                Bitmap flipped = mIsFrontFacing ? flipImage(corrected) : corrected;
                Bitmap resized = resizeImage(flipped);

                ByteArrayOutputStream jpegByteArrayOutputStream = new ByteArrayOutputStream();
                // JPEG at quality 80. This byte array is the activity's result.
                resized.compress(Bitmap.CompressFormat.JPEG, 80, jpegByteArrayOutputStream);
                byte[] jpegByteArray = jpegByteArrayOutputStream.toByteArray();

                Intent intent = new Intent();
                intent.putExtra(INTENT_PHOTO, jpegByteArray);
                LivenessActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private static Bitmap correctImage(Bitmap source, float angle){

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private static Bitmap flipImage(Bitmap source){
        Matrix matrix = new Matrix();
        matrix.setScale(-1f, 1f);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Scales the image down so its height is at most 1024 while keeping the aspect ratio. For
     * example, 3000x4000 scales by 0.256 to 768x1024. Images 1024 high or less are returned
     * unchanged.
     */
    private static Bitmap resizeImage(Bitmap source) {

        int height = source.getHeight();
        int desiredSize = 1024;
        if (height > desiredSize) {
            float scale = (float) desiredSize / height;
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);

            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, false);
        }

        return source;
    }

    /**
     * Switching cameras rebuilds the source and detector, so the prominent-face and minimum-size
     * settings follow the new facing.
     */
    private View.OnClickListener mFlipButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            mIsFrontFacing = !mIsFrontFacing;

            if (mCameraSource != null) {
                mCameraSource.release();
                mCameraSource = null;
            }

            createCameraSource();
            startCameraSource();
        }
    };
}
