/*
 * Runs LivenessActivity under Robolectric with shadow cameras and checks which camera opens and
 * whether overlay coordinates are mirrored, before and after the flip button. A second test feeds
 * LivenessTracker a face directly and checks how an uncomputed smile probability is reported. A
 * back camera is registered as id 0 and a front camera as id 1 before the activity is built.
 */
package com.bellato.idlok.liveness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.bellato.idlok.R;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LivenessActivityTest {

    @Test
    public void startsTheFrontCameraWhenTheSurfaceExistsAndFlipsToTheBackOne() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        ActivityController<LivenessActivity> controller = Robolectric.buildActivity(LivenessActivity.class).setup();
        LivenessActivity activity = controller.get();
        LivenessCameraPreview preview = activity.findViewById(R.id.liveness_preview);
        LivenessGraphicOverlay overlay = activity.findViewById(R.id.liveness_overlay);
        // An empty Graphic is enough, because only its coordinate mapping through translateX is
        // under test.
        LivenessGraphicOverlay.Graphic graphic = new LivenessGraphicOverlay.Graphic(overlay) {
            @Override
            public void draw(Canvas canvas) {
            }
        };
        // No camera before the surface exists, so nothing is mirrored yet
        assertTrue(overlay.getWidth() > 0);
        assertEquals(0, graphic.translateX(0), 0.001);

        SurfaceView surface = (SurfaceView) preview.getChildAt(0);
        // Iterates over a copy of the registered callbacks, so a callback that adds or removes one
        // does not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(surface.getHolder());
        }
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The front camera's frames are drawn mirrored
        assertEquals(overlay.getWidth(), graphic.translateX(0), 0.001);

        activity.findViewById(R.id.flipButton).performClick();
        // After the flip, the back camera (id 0) is open and x = 0 maps to 0 again, so mirroring
        // follows the camera in use.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(0, graphic.translateX(0), 0.001);
        // Runs the rest of the lifecycle, so the activity's teardown also runs within the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void aSmileNotYetComputedIsNoSmile() {
        // A one-element array lets the lambda keep the last status for the assertions.
        LivenessTracker.LivenessStatus[] shown = new LivenessTracker.LivenessStatus[1];
        LivenessTracker tracker = new LivenessTracker(status -> shown[0] = status,
                new LivenessGraphicOverlay(RuntimeEnvironment.getApplication(), null));
        // Both eye-open probabilities are 0.9 and the smiling probability is
        // Face.UNCOMPUTED_PROBABILITY, so the status must show eyes open and no smile.
        Face face = new Face(1, new PointF(), 100, 100, 0, 0, 0, new Landmark[0], new Contour[0],
                0.9f, 0.9f, Face.UNCOMPUTED_PROBABILITY, 1);
        // Called in the order a tracked face arrives, onNewItem and then onUpdate; null is passed
        // for the detections argument.
        tracker.onNewItem(1, face);
        tracker.onUpdate(null, face);
        assertTrue(shown[0].getEye());
        assertFalse(shown[0].getSmile());
    }

    /**
     * Registers a camera with ShadowCamera under the given id and facing; both cameras report an
     * orientation of 90.
     */
    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }
}
