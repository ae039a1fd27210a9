package com.bellato.idlok.liveness;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;

import java.util.List;

/**
 * Graphic instance for rendering face position, orientation, and landmarks within an associated
 * graphic overlay view.
 */
class LivenessFaceGraphic extends LivenessGraphicOverlay.Graphic {

    private static final float BOX_STROKE_WIDTH = 3.0f;
    private static final float FACE_POSITION_RADIUS = 5.0f;
    private static final float ID_TEXT_SIZE = 40.0f;
    private static final float ID_Y_OFFSET = 50;
    private static final float ID_X_OFFSET = -50;

    /**
     * The three paints copy this colour when constructed, so changing the field afterwards does
     * not recolour anything already built.
     */
    private int mFrameColor = Color.GREEN;
    private Paint mFacePositionPaint;
    private Paint mIdPaint;
    private Paint mBoxPaint;

    /**
     * Written by updateFace and read by draw, which may run on different threads; volatile makes
     * draw see the latest Face.
     */
    private volatile Face mFace;
    private int mFaceId;
    private float mFaceHappiness;

    LivenessFaceGraphic(LivenessGraphicOverlay overlay) {
        super(overlay);
        mFacePositionPaint = new Paint();
        mFacePositionPaint.setColor(mFrameColor);

        mIdPaint = new Paint();
        mIdPaint.setColor(mFrameColor);
        mIdPaint.setTextSize(ID_TEXT_SIZE);

        mBoxPaint = new Paint();
        mBoxPaint.setColor(mFrameColor);
        mBoxPaint.setStyle(Paint.Style.STROKE);
        mBoxPaint.setStrokeWidth(BOX_STROKE_WIDTH);
        // Dash pattern is 10 px drawn, then 20 px skipped, starting at phase 0.
        mBoxPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
    }

    void setId(int id) {
        mFaceId = id;
    }

    /**
     * Updates the face instance from the detection of the most recent frame.  Invalidates the
     * relevant portions of the overlay to trigger a redraw.
     */
    void updateFace(Face face) {
        mFace = face;
        postInvalidate();
    }

    /**
     * Draws the face annotations for position on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        // Read once into a local so that the null check and all drawing below use the same Face,
        // even if updateFace replaces it mid-draw.
        Face face = mFace;
        if (face == null) {
            return;
        }

        // Draws a circle at each detected eye and a dashed box around the face.
        float x = translateX(face.getPosition().x + face.getWidth() / 2);
        float y = translateY(face.getPosition().y + face.getHeight() / 2);

        List<Landmark> landmarks = face.getLandmarks();
        for (int i = 0; i < landmarks.size(); i++) {
            Landmark landmark = landmarks.get(i);
            // Only the two eye landmarks are marked; other landmark types are ignored.
            if (landmark.getType() == Landmark.LEFT_EYE || landmark.getType() == Landmark.RIGHT_EYE) {
                float cx = translateX(landmark.getPosition().x);
                float cy = translateY(landmark.getPosition().y);
                canvas.drawCircle(cx, cy, FACE_POSITION_RADIUS, mFacePositionPaint);
            }
        }

        // The box is centred on the face centre and extends half the scaled size each way; e.g.
        // width 200 gives left = x - scaleX(100) and right = x + scaleX(100).
        float xOffset = scaleX(face.getWidth() / 2.0f);
        float yOffset = scaleY(face.getHeight() / 2.0f);
        float left = x - xOffset;
        float top = y - yOffset;
        float right = x + xOffset;
        float bottom = y + yOffset;
        canvas.drawRect(left, top, right, bottom, mBoxPaint);
    }
}
