package com.bellato.idlok.liveness;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Runs a camera (android.hardware.Camera) with a preview and hands the preview frames to a
 * detector on a thread of its own. The newest frame wins: frames that arrive while the detector is
 * busy are dropped. Focus mode, white balance and scene mode are applied when the camera opens,
 * each only if the camera supports it.
 */
public class CameraSource {

    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;
    public static final int CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT;

    private static final String TAG = "CameraSource";

    /**
     * Preview buffers handed to the camera: one being detected, one pending, the rest filling.
     */
    private static final int PREVIEW_BUFFERS = 4;

    private Context mContext;

    /**
     * Guards mCamera: start, stop, release and takePicture may come from different threads.
     */
    private final Object mCameraLock = new Object();
    private Camera mCamera;

    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedPreviewWidth = 1024;
    private int mRequestedPreviewHeight = 768;
    private float mRequestedFps = 30.0f;
    private String mFocusMode;
    private String mWhiteBalance;
    private String mSceneMode;

    /**
     * Set when the camera opens: the chosen preview size, and the rotation of its frames in
     * Frame.ROTATION_* steps of 90 degrees.
     */
    private Size mPreviewSize;
    private int mRotation;

    private Thread mProcessingThread;
    private FrameProcessingRunnable mFrameProcessor;

    public static class Builder {
        private final Detector<?> mDetector;
        private CameraSource mCameraSource = new CameraSource();

        public Builder(Context context, Detector<?> detector) {
            if (context == null) {
                throw new IllegalArgumentException("No context supplied.");
            }
            if (detector == null) {
                throw new IllegalArgumentException("No detector supplied.");
            }
            mDetector = detector;
            mCameraSource.mContext = context;
        }

        public Builder setFacing(int facing) {
            if ((facing != CAMERA_FACING_BACK) && (facing != CAMERA_FACING_FRONT)) {
                throw new IllegalArgumentException("Invalid camera: " + facing);
            }
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            if ((width <= 0) || (height <= 0)) {
                throw new IllegalArgumentException("Invalid preview size: " + width + "x" + height);
            }
            mCameraSource.mRequestedPreviewWidth = width;
            mCameraSource.mRequestedPreviewHeight = height;
            return this;
        }

        public Builder setRequestedFps(float fps) {
            if (fps <= 0) {
                throw new IllegalArgumentException("Invalid fps: " + fps);
            }
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public CameraSource build() {
            mCameraSource.mFrameProcessor = mCameraSource.new FrameProcessingRunnable(mDetector);
            return mCameraSource;
        }
    }

    public interface ShutterCallback {
        void onShutter();
    }

    public interface PictureCallback {
        void onPictureTaken(byte[] data);
    }

    private CameraSource() {
    }

    public void setFocusMode(String mode) {
        mFocusMode = mode;
    }

    public void setWhiteBalance(String mode) {
        mWhiteBalance = mode;
    }

    public void setSceneMode(String mode) {
        mSceneMode = mode;
    }

    /**
     * Opens the camera, shows its preview on the surface and starts sending frames to the
     * detector. Does nothing when already started.
     *
     * @throws IOException if there is no such camera or it cannot show on the surface
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (mCameraLock) {
            if (mCamera != null) {
                return this;
            }

            mCamera = createCamera();
            try {
                mCamera.setPreviewDisplay(surfaceHolder);
                mCamera.startPreview();
            } catch (IOException | RuntimeException e) {
                mCamera.release();
                mCamera = null;
                throw e;
            }

            mFrameProcessor.setActive(true);
            mProcessingThread = new Thread(mFrameProcessor, TAG);
            mProcessingThread.start();
        }
        return this;
    }

    /**
     * Stops the frames and closes the camera. It can be started again; the detector is kept.
     */
    public void stop() {
        synchronized (mCameraLock) {
            mFrameProcessor.setActive(false);
            if (mProcessingThread != null) {
                try {
                    mProcessingThread.join();
                } catch (InterruptedException e) {
                    Log.d(TAG, "Frame processing thread interrupted on stop.");
                }
                mProcessingThread = null;
            }

            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setPreviewCallbackWithBuffer(null);
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                    Log.e(TAG, "Failed to clear camera preview: " + e);
                }
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * Stops the camera and releases the detector. The source cannot be started again.
     */
    public void release() {
        synchronized (mCameraLock) {
            stop();
            mFrameProcessor.release();
        }
    }

    /**
     * Takes a JPEG picture; the callbacks run on the main thread. The shutter callback may be null.
     * Does nothing when the camera is not started.
     */
    public void takePicture(final ShutterCallback shutter, final PictureCallback jpeg) {
        synchronized (mCameraLock) {
            if (mCamera == null) {
                return;
            }
            Camera.ShutterCallback cameraShutter = null;
            if (shutter != null) {
                cameraShutter = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        shutter.onShutter();
                    }
                };
            }
            mCamera.takePicture(cameraShutter, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (jpeg != null) {
                        jpeg.onPictureTaken(data);
                    }
                    // Taking a picture stops the preview; it goes on unless the callback stopped us
                    synchronized (mCameraLock) {
                        if (mCamera != null) {
                            mCamera.startPreview();
                        }
                    }
                }
            });
        }
    }

    /**
     * The preview size chosen when the camera opened, in the camera's own orientation; null before.
     */
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public int getCameraFacing() {
        return mFacing;
    }

    private Camera createCamera() throws IOException {
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == mFacing) {
                cameraId = i;
                break;
            }
        }
        if (cameraId == -1) {
            throw new IOException("Could not find requested camera.");
        }

        Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            throw new IOException("Could not open camera " + cameraId, e);
        }
        if (camera == null) {
            throw new IOException("Could not open camera " + cameraId);
        }

        Camera.Parameters parameters = camera.getParameters();

        Camera.Size previewSize = selectPreviewSize(parameters.getSupportedPreviewSizes());
        if (previewSize == null) {
            camera.release();
            throw new IOException("Could not find suitable preview size.");
        }
        mPreviewSize = new Size(previewSize.width, previewSize.height);
        parameters.setPreviewSize(previewSize.width, previewSize.height);

        int[] fpsRange = selectPreviewFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[Camera.Parameters.PREVIEW_FPS_MIN_INDEX],
                    fpsRange[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);

        setRotation(camera, parameters, info);

        if (isSupported(mFocusMode, parameters.getSupportedFocusModes())) {
            parameters.setFocusMode(mFocusMode);
        }
        if (isSupported(mWhiteBalance, parameters.getSupportedWhiteBalance())) {
            parameters.setWhiteBalance(mWhiteBalance);
        }
        if (isSupported(mSceneMode, parameters.getSupportedSceneModes())) {
            parameters.setSceneMode(mSceneMode);
        }

        camera.setParameters(parameters);

        camera.setPreviewCallbackWithBuffer(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                mFrameProcessor.setNextFrame(data, camera);
            }
        });
        int bufferSize = mPreviewSize.getWidth() * mPreviewSize.getHeight()
                * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8 + 1;
        for (int i = 0; i < PREVIEW_BUFFERS; i++) {
            camera.addCallbackBuffer(new byte[bufferSize]);
        }

        return camera;
    }

    private static boolean isSupported(String value, List<String> supported) {
        return value != null && supported != null && supported.contains(value);
    }

    /**
     * The supported size nearest to the requested one.
     */
    private Camera.Size selectPreviewSize(List<Camera.Size> sizes) {
        Camera.Size selected = null;
        int minDiff = Integer.MAX_VALUE;
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                int diff = Math.abs(size.width - mRequestedPreviewWidth)
                        + Math.abs(size.height - mRequestedPreviewHeight);
                if (diff < minDiff) {
                    selected = size;
                    minDiff = diff;
                }
            }
        }
        return selected;
    }

    /**
     * The supported range (in frames per 1000 s) nearest to the requested rate.
     */
    private int[] selectPreviewFpsRange(List<int[]> ranges) {
        int requested = (int) (mRequestedFps * 1000.0f);
        int[] selected = null;
        int minDiff = Integer.MAX_VALUE;
        if (ranges != null) {
            for (int[] range : ranges) {
                int diff = Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MIN_INDEX])
                        + Math.abs(requested - range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                if (diff < minDiff) {
                    selected = range;
                    minDiff = diff;
                }
            }
        }
        return selected;
    }

    /**
     * Turns the preview to the screen's orientation, tells the detector how its frames are turned
     * and has the camera write that turn into the EXIF of the pictures it takes.
     */
    private void setRotation(Camera camera, Camera.Parameters parameters, Camera.CameraInfo info) {
        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        int degrees = 0;
        switch (windowManager.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                break;
        }

        int angle;
        int displayAngle;
        if (info.facing == CAMERA_FACING_FRONT) {
            angle = (info.orientation + degrees) % 360;
            // The front preview is mirrored, so it turns the other way
            displayAngle = (360 - angle) % 360;
        } else {
            angle = (info.orientation - degrees + 360) % 360;
            displayAngle = angle;
        }

        mRotation = angle / 90;
        camera.setDisplayOrientation(displayAngle);
        parameters.setRotation(angle);
    }

    /**
     * Hands the newest preview frame to the detector on the processing thread and gives each
     * buffer back to the camera once it is done with.
     */
    private class FrameProcessingRunnable implements Runnable {
        private Detector<?> mDetector;
        private long mStartTimeMillis = SystemClock.elapsedRealtime();

        private final Object mLock = new Object();
        private boolean mActive = true;
        private byte[] mPendingFrameData;
        private Camera mPendingCamera;
        private long mPendingTimeMillis;
        private int mPendingFrameId = 0;

        FrameProcessingRunnable(Detector<?> detector) {
            mDetector = detector;
        }

        /**
         * Only after the processing thread has ended.
         */
        void release() {
            if (mDetector != null) {
                mDetector.release();
                mDetector = null;
            }
        }

        void setActive(boolean active) {
            synchronized (mLock) {
                mActive = active;
                if (!active) {
                    mPendingFrameData = null;
                }
                mLock.notifyAll();
            }
        }

        void setNextFrame(byte[] data, Camera camera) {
            synchronized (mLock) {
                if (mPendingFrameData != null) {
                    // Not detected in time: the buffer goes back to the camera
                    camera.addCallbackBuffer(mPendingFrameData);
                }
                mPendingTimeMillis = SystemClock.elapsedRealtime() - mStartTimeMillis;
                mPendingFrameId++;
                mPendingFrameData = data;
                mPendingCamera = camera;
                mLock.notifyAll();
            }
        }

        @Override
        public void run() {
            while (true) {
                Frame frame;
                byte[] data;
                Camera camera;
                synchronized (mLock) {
                    while (mActive && mPendingFrameData == null) {
                        try {
                            mLock.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "Frame processing loop terminated.", e);
                            return;
                        }
                    }
                    if (!mActive) {
                        return;
                    }

                    data = mPendingFrameData;
                    camera = mPendingCamera;
                    mPendingFrameData = null;
                    frame = new Frame.Builder()
                            .setImageData(ByteBuffer.wrap(data), mPreviewSize.getWidth(),
                                    mPreviewSize.getHeight(), ImageFormat.NV21)
                            .setId(mPendingFrameId)
                            .setTimestampMillis(mPendingTimeMillis)
                            .setRotation(mRotation)
                            .build();
                }

                // Outside the lock, so that the camera can hand over the next frame meanwhile
                try {
                    mDetector.receiveFrame(frame);
                } catch (Throwable t) {
                    Log.e(TAG, "Exception thrown from receiver.", t);
                } finally {
                    camera.addCallbackBuffer(data);
                }
            }
        }
    }
}
