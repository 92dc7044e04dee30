/*
 * Turns touches on the mini-player's controls into either a horizontal swipe of mView or a tap
 * dispatched by view id. onTouch tracks the gesture in mDownX and mSwiping. DOWN records the
 * start, and MOVE starts swiping once past the touch slop, then drags and fades mView. UP either
 * dismisses, snaps back or treats the touch as a tap.
 */
package eu.symevia.sds.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import eu.symevia.sds.client.R;

/**
 * Touch listener of the audio mini-player. A horizontal swipe on any view it is attached to moves
 * and fades the view given to the constructor; released past half its width, that view slides out,
 * onDismiss is called and the view is put back in place (hidden by the caller). A touch without a
 * swipe is a tap on the touched control.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final View mView;
    private final DismissCallbacks mCallbacks;
    private final int mSlop;
    private final long mAnimationTime;
    private float mDownX;
    private boolean mSwiping;

    public interface DismissCallbacks {

        void onDismiss(View view);

        void onTextClicked();

        void onPreviousClicked();

        void onPauseClicked();

        void onResumeClicked();

        void onNextClicked();
    }

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        mView = view;
        mCallbacks = callbacks;
        // Movement within this system slop still counts as a tap.
        mSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        mAnimationTime = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Uses raw screen coordinates because mView itself moves, and a view-relative X would
        // shift under the finger. On DOWN this value is stale and unused.
        float deltaX = event.getRawX() - mDownX;
        int width = mView.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mSwiping && Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    // Once swiping starts, ancestors stop intercepting the rest of the gesture.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // Alpha reaches 0 at half the width: with width 400 and deltaX 100 it is 0.5.
                    // max(width, 1) avoids dividing by zero before layout.
                    mView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / Math.max(width, 1)));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!mSwiping) {
                    onTap(v);
                } else if (Math.abs(deltaX) > width / 2) {
                    mView.animate().translationX(deltaX > 0 ? width : -width).alpha(0f)
                            .setDuration(mAnimationTime).setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The listener is cleared first, so a later animation on the
                                    // same animator does not call onDismiss again. The view is
                                    // then reset for reuse.
                                    mView.animate().setListener(null);
                                    mCallbacks.onDismiss(mView);
                                    mView.setTranslationX(0f);
                                    mView.setAlpha(1f);
                                }
                            });
                } else {
                    mView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
                }
                mSwiping = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture always snaps back and never counts as a tap.
                mView.animate().translationX(0f).alpha(1f).setDuration(mAnimationTime).setListener(null);
                mSwiping = false;
                return true;
            default:
                // Other actions, such as extra pointers, are not consumed.
                return false;
        }
    }

    private void onTap(View v) {
        // A tap on an id other than these four does nothing.
        int id = v.getId();
        if (id == R.id.view_player_text) {
            mCallbacks.onTextClicked();
        } else if (id == R.id.image_player_previous) {
            mCallbacks.onPreviousClicked();
        } else if (id == R.id.image_player_next) {
            mCallbacks.onNextClicked();
        } else if (id == R.id.image_player_play) {
            // The activity keeps the tag at the drawable the button shows.
            if (Integer.valueOf(R.drawable.ic_pause_black_24dp).equals(v.getTag())) {
                mCallbacks.onPauseClicked();
            } else {
                mCallbacks.onResumeClicked();
            }
        }
    }
}
