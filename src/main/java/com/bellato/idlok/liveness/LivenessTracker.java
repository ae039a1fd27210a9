/*
 * Turns per-face detection callbacks into a liveness check. Each update draws the face on the
 * overlay, converts the detector's eye and smile probabilities into booleans, and advances a
 * shared LivenessStatus. That status is reported to the listener after every callback. The check
 * completes only once a face is present, both eyes have been seen open and then both closed, and a
 * smile has been seen. Losing the face through onMissing or onDone clears all progress.
 */
package com.bellato.idlok.liveness;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;

/**
 * 0. No face
 * 1. Blink
 * 2. Smile
 */

class LivenessTracker extends Tracker<Face> {
    /**
     * Only probabilities strictly above a threshold count as smiling or open, so an eye at exactly
     * 0.45 is treated as closed and one at 0.46 as open.
     */
    private static final float SMILE_THRESHOLD = 0.4f;
    private static final float EYE_CLOSED_THRESHOLD = 0.45f;

    private OnLandmarkDetectedListener mListener;
    private LivenessGraphicOverlay mOverlay;
    private LivenessFaceGraphic mFaceGraphic;
    /**
     * One instance lives for the whole tracker, and the same object is passed to the listener on
     * every report, so its flags accumulate across frames.
     */
    private LivenessStatus mStatus;
    /**
     * Last computed result, reused when the detector reports UNCOMPUTED_PROBABILITY; the initial
     * value (eyes open, no smile) applies until a probability is computed.
     */
    private boolean mPreviousIsLeftOpen = true;
    private boolean mPreviousIsRightOpen = true;
    private boolean mPreviousIsSmile = false;

    LivenessTracker(OnLandmarkDetectedListener listener,
            LivenessGraphicOverlay overlay) {
        this.mListener = listener;
        this.mOverlay = overlay;
        this.mFaceGraphic = new LivenessFaceGraphic(overlay);
        this.mStatus = new LivenessStatus();
    }

    /**
     * Marks a face as present when a new one is detected.
     */
    @Override
    public void onNewItem(int faceId, Face item) {
        mStatus.setFace(true);
        updateStatus(mStatus);
    }

    /**
     * Update the position/characteristics of the face within the overlay.
     */
    @Override
    public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
        mOverlay.add(mFaceGraphic);
        mFaceGraphic.updateFace(face);

        float probEyeLeftOpen = face.getIsLeftEyeOpenProbability();
        boolean isLeftOpen;
        if (probEyeLeftOpen == Face.UNCOMPUTED_PROBABILITY) {
            isLeftOpen = mPreviousIsLeftOpen;
        } else {
            isLeftOpen = probEyeLeftOpen > EYE_CLOSED_THRESHOLD;
            mPreviousIsLeftOpen = isLeftOpen;
        }

        float probEyeRightOpen = face.getIsRightEyeOpenProbability();
        boolean isRightOpen;
        if (probEyeRightOpen == Face.UNCOMPUTED_PROBABILITY) {
            isRightOpen = mPreviousIsRightOpen;
        } else {
            isRightOpen = probEyeRightOpen > EYE_CLOSED_THRESHOLD;
            mPreviousIsRightOpen = isRightOpen;
        }

        // Blink detection has two stages: first both eyes open, then both closed. For example,
        // (0.9, 0.9) sets the eye flag and a later (0.1, 0.1) sets the off flag, while (0.9, 0.1)
        // leaves the off flag unset because one closed eye is not enough.
        if (!mStatus.getEye()) {
            mStatus.setEye(isLeftOpen && isRightOpen);
        } else if (!mStatus.getEyeOff()) {
            mStatus.setEyeOff(!isLeftOpen && !isRightOpen);
        }

        float probSmiling = face.getIsSmilingProbability();
        boolean isSmile;
        if (probSmiling == Face.UNCOMPUTED_PROBABILITY) {
            isSmile = mPreviousIsSmile;
        } else {
            isSmile = probSmiling > SMILE_THRESHOLD;
            mPreviousIsSmile = isSmile;
        }
        // setSmile only ever sets the flag, so one smiling frame is enough and later neutral
        // frames do not undo it.
        mStatus.setSmile(isSmile);

        updateStatus(mStatus);
    }

    /**
     * Hide the graphic when the corresponding face was not detected.  This can happen for
     * intermediate frames temporarily (e.g., if the face was momentarily blocked from
     * view).
     */
    @Override
    public void onMissing(Detector.Detections<Face> detectionResults) {
        mOverlay.remove(mFaceGraphic);
        mStatus.setFace(false);
        updateStatus(mStatus);
    }

    /**
     * Called when the face is assumed to be gone for good. Remove the graphic annotation from
     * the overlay.
     */
    @Override
    public void onDone() {
        mOverlay.remove(mFaceGraphic);
        mStatus.setFace(false);
        updateStatus(mStatus);
    }

    private void updateStatus(final LivenessStatus status) {
        // With a null listener the status is still updated but not reported.
        if (mListener != null) mListener.onUpdateStatus(status);
    }

    public interface OnLandmarkDetectedListener {
        void onUpdateStatus(LivenessStatus status);
    }

    /**
     * Progress flags that only move forward while a face is present; clearing the face flag resets
     * every stage at once.
     */
    public class LivenessStatus {
        private boolean mFace = false;
        private boolean mEye = false;
        private boolean mEyeOff = false;
        private boolean mSmile = false;

        public void setFace(boolean isFace) {
            if (isFace) {
                mFace = true;
            } else {
                mFace = mEye = mEyeOff = mSmile = false;
            }
        }

        public boolean getFace() {
            return mFace;
        }

        /**
         * Ignored while no face is present; a false value also clears the closed-eyes stage, so
         * the open-then-closed order restarts.
         */
        public void setEye(boolean isEye) {
            if (mFace) {
                if (isEye) {
                    mEye = true;
                } else {
                    mEye = mEyeOff = false;
                }
            }
        }

        public boolean getEye() {
            return mEye;
        }

        /**
         * Accepted only after the open-eyes stage has been reached, which enforces the blink
         * order.
         */
        public void setEyeOff(boolean isEyeOff) {
            if (mEye) {
                mEyeOff = isEyeOff;
            }
        }

        public boolean getEyeOff() {
            return mEyeOff;
        }

        /**
         * Unlike setEye, this does not check the face flag.
         */
        public void setSmile(boolean isSmile) {
            if (isSmile) {
                mSmile = true;
            }
        }

        public boolean getSmile() {
            return mSmile;
        }

        /**
         * True only when all four stages have been reached.
         */
        public boolean isAllDone() {
            return (mFace & mEye & mEyeOff & mSmile);
        }
    }

}
