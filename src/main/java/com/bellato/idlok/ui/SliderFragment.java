/*
 * Drives a slide-to-answer control: a bar made of a left cap, a middle piece stretched to the
 * screen width and a right cap, with a draggable button resting at its centre. Dragging left shows
 * a red overlay and dragging right a green one, while the plain button fades with distance.
 * Releasing near an edge animates that overlay and reports cancel or OK to the host, after which
 * touches are ignored; releasing elsewhere bounces the button back to centre. newInstance stores
 * the texts and an exit flag as arguments, onCreateView computes the geometry and installs touch
 * handling, and onViewCreated copies the arguments into the views. The hosting activity must
 * implement the listener interface, which onAttach enforces.
 */
package com.bellato.idlok.ui;

import android.animation.Animator;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellato.idlok.R;

/**
 * "Slider" control which user uses to agree or reject a message.
 */
@SuppressWarnings("unused")
public class SliderFragment extends Fragment {
    /**
     * Gate for all touch handling. onCancel and onOK set it to false and nothing in this class
     * sets it back, so after a decision later touches do nothing.
     */
    private boolean mEnabled = true;
    /**
     * Resting x of the button and both overlays, which setInitialPos restores. The drag colours
     * and the fade are both measured from this value.
     */
    private float mButtonCenterX;
    private float mButtonCenterY;

    private ImageView mLeftImage;
    private ImageView mMiddleImage;
    private ImageView mRightImage;
    private ImageView mButtonImage;
    private ImageView mButtonRedImage;
    private ImageView mButtonGreenImage;

    /**
     * Raw screen x of the last accepted touch. Each move is applied as the change from this point,
     * and it is updated only when that move is accepted.
     */
    private float mLastTouchX;
    /**
     * X of the right cap, placed using the left cap's width.
     */
    private float mRightX;
    /**
     * Top of the bar, set at 40% of the usable screen height.
     */
    private float mTopY;
    /**
     * Vertical middle of the bar, which the button is centred on.
     */
    private float mCenterY;

    Animation mShake;

    private RelativeLayout mMainLayout;

    private View fragment;

    private TextView mOnMessageTitle;
    private TextView mOnMessageAmount;
    private TextView mOnMessageInfo1;
    private TextView mOnMessageInfo2;
    private TextView mOnMessageInfo3;

    /**
     * Filled from the "exit" argument in onViewCreated. When true, touching the button counts as
     * OK at once and the bar images are hidden.
     */
    private boolean exitOnTouch = false;

    /**
     * Required interface for hosting activities
     */
    OnSliderFragmentInteractionListener mListener;

    /**
     * Interface with listener callbacks to users implementations of this interface.
     */
    public interface OnSliderFragmentInteractionListener {
        void onSliderCancel();
        void onSliderOK();
    }

    /**
     * Any null text is replaced with an empty string before it is stored, so onViewCreated always
     * finds a string under each key.
     */
    public static SliderFragment newInstance(
                                             boolean exit,
                                             String title,
                                             String amount,
                                             String info1,
                                             String info2,
                                             String info3) {
        SliderFragment fragment = new SliderFragment();
        Bundle args = new Bundle();
        args.putBoolean("exit", exit);

        if (title == null) {
            title = "";
        }
        args.putString("title", title);

        if (amount == null) {
            amount = "";
        }
        args.putString("amount", amount);

        if (info1 == null) {
            info1 = "";
        }
        args.putString("info1", info1);

        if (info2 == null) {
            info2 = "";
        }
        args.putString("info2", info2);

        if (info3 == null) {
            info3 = "";
        }
        args.putString("info3", info3);

        fragment.setArguments(args);
        return fragment;
    }

    public SliderFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_slider, container, false);

        mMainLayout = fragment.findViewById(R.id.OnMessageScreen);

        mLeftImage = fragment.findViewById(R.id.OnMessageLeftImage);
        mMiddleImage = fragment.findViewById(R.id.OnMessageCenterImage);
        mRightImage = fragment.findViewById(R.id.OnMessageRightImage);

        mButtonImage = fragment.findViewById(R.id.OnMessageButtonImage);
        mButtonRedImage = fragment.findViewById(R.id.OnMessageButtonRedImage);
        mButtonGreenImage = fragment.findViewById(R.id.OnMessageButtonGreenImage);

        mOnMessageTitle = fragment.findViewById(R.id.OnMessageTitle);
        mOnMessageAmount = fragment.findViewById(R.id.OnMessageAmount);
        mOnMessageInfo1 = fragment.findViewById(R.id.OnMessageInfo1);
        mOnMessageInfo2 = fragment.findViewById(R.id.OnMessageInfo2);
        mOnMessageInfo3 = fragment.findViewById(R.id.OnMessageInfo3);

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Usable width is the display width minus the fragment padding on both sides; for example,
        // 1080 with padding 32 gives 1016.
        final int screenWidth = size.x - (getFragmentPadding() * 2);
        // Status and navigation bar heights come back as 0 when the platform has no such
        // dimension, and the full display height is then used.
        int screenHeight = size.y - (getStatusBarHeight() + getMenuBarHeight());

        mTopY = (float) (screenHeight * 0.4);

        Bitmap bitmapLeft = BitmapFactory.decodeResource(getResources(), R.drawable.left);
        Bitmap bitmapMiddle = BitmapFactory.decodeResource(getResources(), R.drawable.middle);
        final Bitmap bitmapButton = BitmapFactory.decodeResource(getResources(), R.drawable.logobutton);

        int widthLeft = bitmapLeft.getWidth();
        int widthMiddle = bitmapMiddle.getWidth();
        int middleHeight = bitmapMiddle.getHeight();
        final int widthButton = bitmapButton.getWidth();

        // Sizes the middle piece so that the left cap, the middle and a right cap of the same
        // width span screenWidth. The +2 covers the one-pixel overlap at each seam, because the
        // middle starts at widthLeft - 1. With screenWidth 1016, widthLeft 100 and widthMiddle 50
        // this gives 818/50 = 16.36 and a width of 818, running from 99 to 917, while the right
        // cap starts at 916.
        float middleStretch = (float) (screenWidth - widthLeft - widthLeft + 2) / widthMiddle;
        int middleStretchedWidth = (int) (widthMiddle * middleStretch);

        bitmapMiddle = Bitmap.createScaledBitmap(bitmapMiddle, middleStretchedWidth, middleHeight, true);
        mMiddleImage.setImageBitmap(bitmapMiddle);

        mRightX = screenWidth - widthLeft;
        // middleHeight / 2 is integer division, so an odd height rounds down by half a pixel.
        mCenterY = mTopY + (middleHeight / 2);

        mLeftImage.setX(0);
        mLeftImage.setY(mTopY);

        mMiddleImage.setX(widthLeft - 1);
        mMiddleImage.setY(mTopY);

        mRightImage.setX(mRightX);
        mRightImage.setY(mTopY);

        // The subtraction and division are done in int before widening, so the result is
        // truncated; 1016 - 150 = 866 gives 433.
        mButtonCenterX = (screenWidth - widthButton) / 2;
        // Centres the button vertically on the bar, using the button's width as its height.
        mButtonCenterY = mCenterY - (widthButton / 2);
        // Commit margin: a release within 10% of screenWidth of either end selects that side. With
        // 1016 that is 101.6 pixels.
        final float maxToGlue = (float) (screenWidth * 0.1);

        mButtonImage.setY(mButtonCenterY);
        mButtonRedImage.setY(mButtonCenterY);
        mButtonGreenImage.setY(mButtonCenterY);

        // Must run after mButtonCenterX is computed, since it places all three button images at
        // that x.
        setInitialPos();

        // Touch handling for slider icon.
        mButtonImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mEnabled) {
                    float currentTouchX;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Stops the entrance shake so the drag starts from the button's real
                            // position.
                            mButtonImage.clearAnimation();

                            // Vibrate when click/touch on slider icon.
                            vibrate();

                            // exitOnTouch is read when the touch arrives, so it reflects the value
                            // onViewCreated stored.
                            if (exitOnTouch) {
                                // When exitOnTouch is enabled when touch action works as OK button.
                                onOK();
                            } else{
                                // Capture lastTouchX.
                                mLastTouchX = event.getRawX();
                                // Change slider icon to different image. Just to show that slider
                                // requires some action.
                                mButtonImage.setImageBitmap(bitmapButton);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            currentTouchX = event.getRawX();
                            float currentLogoX = mButtonImage.getX();

                            // Moves the button by the finger's change since the last accepted
                            // event. With the button at 433, last touch 500 and current touch 470,
                            // newX is 403.
                            float newX = currentLogoX - (mLastTouchX - currentTouchX);
                            float distanceFromCenter = 0;

                            // At exactly mButtonCenterX neither branch runs, so the overlays keep
                            // their state and the distance stays 0.
                            if (newX < mButtonCenterX) {
                                mButtonRedImage.setVisibility(View.VISIBLE);
                                mButtonGreenImage.setVisibility(View.INVISIBLE);
                                distanceFromCenter = mButtonCenterX - newX;
                            }
                            if (newX > mButtonCenterX) {
                                mButtonGreenImage.setVisibility(View.VISIBLE);
                                mButtonRedImage.setVisibility(View.INVISIBLE);
                                distanceFromCenter = newX - mButtonCenterX;
                            }
                            // A move that would put the button at or past either end is dropped
                            // without updating mLastTouchX. The next move is then measured from
                            // the last accepted point.
                            if (newX > 0 && newX < (screenWidth - widthButton)) {
                                mButtonImage.setX(newX);
                                mButtonRedImage.setX(newX);
                                mButtonGreenImage.setX(newX);

                                // The plain button fades fully at half of mButtonCenterX from
                                // centre. With a centre of 433 the limit is 216.5, so newX 303
                                // gives a distance of 130 and an alpha of about 0.40.
                                float maxDistance = mButtonCenterX / 2;
                                if (distanceFromCenter > maxDistance) {
                                    distanceFromCenter = maxDistance;
                                }

                                float alpha = 1 - (distanceFromCenter / maxDistance);
                                mButtonImage.setAlpha(alpha);

                                mLastTouchX = currentTouchX;
                            }
                            break;

                        case MotionEvent.ACTION_UP:
                            // The decision uses where the button sits at release, not where the
                            // finger is.
                            float upX = mButtonImage.getX();

                            // Left commit zone: with a margin of 101.6, any release with upX below
                            // that cancels. onCancel runs only when the red overlay's animation
                            // ends.
                            if (upX < maxToGlue) {
                                // Move red button to the edge and then start callback to listener.
                                mButtonRedImage.animate().setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Call listener callback.
                                        onCancel();
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                })
                                .translationX(0)
                                .setDuration(100)
                                .start();
                            } else {
                                // Right commit zone starts at the far resting edge minus the
                                // margin, for example 866 - 101.6 = 764.4. onOK runs only when the
                                // green overlay's animation ends.
                                if (upX > (screenWidth - widthButton) - maxToGlue) {
                                    // Move green button to the edge and then start callback to listener.
                                    mButtonGreenImage.animate().setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Give one more vibration click when OK is selected.
                                            vibrate();

                                            // Call listener callback.
                                            onOK();
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    })
                                    .translationX(screenWidth - widthButton)
                                    .setDuration(100)
                                    .start();
                                } else {
                                    // Move slider icon to starting position when gesture is cancelled.
                                    setInitialPos();

                                    // Change slider icon to different image. Just to show that slider
                                    // requires some action.
                                    mButtonImage.animate().setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {
                                            // Puts the button's bitmap back once the bounce
                                            // finishes.
                                            mButtonImage.setImageBitmap(bitmapButton);
                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {
                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {
                                        }
                                    })
                                    .translationX(mButtonCenterX)
                                    .setInterpolator(new BounceInterpolator())
                                    .setDuration(200)
                                    .start();
                                }
                            }
                            break;
                    }
                }
                // Every event is consumed, including while disabled, so this view keeps receiving
                // the move and up events of the gesture it started.
                return true;
            }
        });

        // Shake the slider icon when it appears.
        mShake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        // The shake plays each time the view is created.
        mButtonImage.startAnimation(mShake);

        return fragment;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so all views are already bound here. It relies on arguments set
        // by newInstance.
        exitOnTouch = getArguments().getBoolean("exit");
        String title = getArguments().getString("title", "");
        String amount = getArguments().getString("amount", "");
        String info1 = getArguments().getString("info1", "");
        String info2 = getArguments().getString("info2", "");
        String info3 = getArguments().getString("info3", "");

        mOnMessageTitle.setText(title);
        mOnMessageAmount.setText(amount);
        mOnMessageInfo1.setText(info1);
        mOnMessageInfo2.setText(info2);
        mOnMessageInfo3.setText(info3);

        // In exit mode the whole bar is hidden and only the button remains.
        mLeftImage.setVisibility(exitOnTouch ? View.INVISIBLE : View.VISIBLE);
        mMiddleImage.setVisibility(exitOnTouch ? View.INVISIBLE : View.VISIBLE);
        mRightImage.setVisibility(exitOnTouch ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, with a message naming the
            // activity.
            mListener = (OnSliderFragmentInteractionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSliderFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that an animation ending after detach does not call back into the activity;
        // onCancel and onOK both check for null.
        mListener = null;
    }

    /**
     * Needs onCreateView to have bound the images and set mButtonCenterX.
     */
    public void setInitialPos() {
        mButtonImage.setX(mButtonCenterX);
        mButtonRedImage.setX(mButtonCenterX);
        mButtonGreenImage.setX(mButtonCenterX);

        mButtonImage.setAlpha(1);
        mButtonRedImage.setVisibility(View.INVISIBLE);
        mButtonGreenImage.setVisibility(View.INVISIBLE);
    }

    private int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the platform has no such dimension, and the method then
        // returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getMenuBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private int getFragmentPadding() {
        return getResources().getDimensionPixelSize(R.dimen.frame_container_horizontal_padding);
    }

    /**
     * Does nothing once detached, as when an animation ends after the activity is gone.
     */
    private void vibrate() {
        if (getActivity() == null) {
            return;
        }
        Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates for 100 ms.
        v.vibrate(100);
    }

    /**
     * Disables touches before notifying, so a later touch cannot send a second result.
     */
    private void onCancel() {
        // Disable touch so that multiple actions are not sent to the listeners
        // when user touches the slider again.
        mEnabled = false;

        if (mListener != null) {
            mListener.onSliderCancel();
        }
    }

    private void onOK() {
        // Disable touch so that multiple actions are not sent to the listeners
        // when user touches the slider again.
        mEnabled = false;

        if (mListener != null) {
            mListener.onSliderOK();
        }
    }
}
