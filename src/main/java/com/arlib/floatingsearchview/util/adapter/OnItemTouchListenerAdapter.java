package com.arlib.floatingsearchview.util.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;

/**
 * No-op adapter for the recycler view's item touch listener; subclasses override only what they need
 */
public abstract class OnItemTouchListenerAdapter implements RecyclerView.OnItemTouchListener {

    /**
     * Called when an item in the RecycleView is touched
     * @param rv the RecycleView that the touch originated from
     * @param e  the motion event associated with the touch
     * @return   true if event is to be consumed
     */
    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Returning false here means the recycler view never hands this listener the rest of the
        // gesture through the second method.
        return false;
    }

    /**
     * Handles a touch event passed on by the RecycleView
     * @param view the RecycleView that is passing the event
     * @param e    the touch event
     */
    @Override
    public void onTouchEvent(RecyclerView view, MotionEvent e) {}

    /**
     * Called when a child of RecyclerView does not want RecyclerView and it's ancestors
     * to intercept touch events
     * @param disallowIntercept true if the child wants to prevent ancestors from intercepting
     *                          touch events
     */
    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
