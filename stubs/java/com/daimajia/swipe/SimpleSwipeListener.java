/*
 * Small stand-in for the com.daimajia.swipe (AndroidSwipeLayout) library, written from the app's
 * own calls only; the library itself is not available to this build.
 */
package com.daimajia.swipe;

/**
 * Callbacks of a SwipeLayout. Override the ones needed; the others do nothing.
 */
public class SimpleSwipeListener {

    /**
     * The layout has started to open (by a drag or by open()).
     */
    public void onStartOpen(SwipeLayout layout) {
    }

    /**
     * The layout has started to close (by a drag, a tap on the open surface or close()).
     */
    public void onStartClose(SwipeLayout layout) {
    }
}
