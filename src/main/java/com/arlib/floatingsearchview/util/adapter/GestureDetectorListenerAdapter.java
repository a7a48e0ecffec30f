package com.arlib.floatingsearchview.util.adapter;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * No-op adapter for {@link GestureDetector.OnGestureListener}; subclasses override only what they need
 */
public abstract class GestureDetectorListenerAdapter implements GestureDetector.OnGestureListener {

    /**
     * Needs no setup; every callback below is a stub with a neutral default.
     */
    public GestureDetectorListenerAdapter() {
    }

    /**
     * Called when a touch screen motion event occurs (by ViewGroup)
     * @param event The motion event.
     * @return Return true if the event is consumed, false if the event should continue to propagate.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        // Returning false means the detector gets no further events for this gesture from this
        // listener, so a subclass that wants scroll or fling callbacks must override this.
        return false;
    }

    /**
     * Called when the user first touches the screen
     * @param event The initial on down motion event.
     */
    @Override
    public void onShowPress(MotionEvent event) {

    }

    /**
     * Called when a tap occurs with the up MotionEvent that triggered it
     * @param event the up event that caused this to be called
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * Both events are passed through unused here; distances are the change since the previous
     * scroll callback, not since the down event.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        // False leaves the scroll unconsumed so an enclosing view can still react to it.
        return false;
    }

    /**
     * Called on a long press
     * @param event the initial on down motion event that started the longpress.
     */
    @Override
    public void onLongPress(MotionEvent event) {

    }

    /**
     * Called when the user makes a fling
     * @param e1 The first down motion event that started the fling.
     * @param e2 The move motion event that triggered the current onFling.
     * @param velocityX The velocity of this fling measured in pixels per second
     *            along the x axis.
     * @param velocityY The velocity of this fling measured in pixels per second
     *            along the y axis.
     * @return true if the event is consumed, else false
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        // Subclasses that handle flings should return true so the gesture is not treated as
        // unhandled.
        return false;
    }
}
