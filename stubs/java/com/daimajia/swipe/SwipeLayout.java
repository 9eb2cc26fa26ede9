/*
 * Small stand-in for the com.daimajia.swipe (AndroidSwipeLayout) library, written from the app's
 * own calls only; the library itself is not available to this build.
 */
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * A FrameLayout whose first child is the bottom view (the action buttons) and whose last child is
 * the surface. A horizontal drag, or open(), slides the surface aside to show the bottom view;
 * a drag back, a tap on the open surface or close() slides it back. The surface moves towards
 * the side away from the bottom view: with the bottom view on the right (the usual case) the
 * surface slides left by the bottom view's width.
 * <p>
 * While closed the bottom view is INVISIBLE, so taps never reach the hidden buttons. A tap on a
 * closed row inside an AdapterView is passed on as an item click, because this layout takes the
 * touch to follow drags.
 */
public class SwipeLayout extends FrameLayout {

    private static final int ANIMATION_DURATION = 200;

    private final ArrayList<SimpleSwipeListener> swipeListeners = new ArrayList<>();

    private int touchSlop;

    private boolean swipeEnabled = true;
    private boolean opened = false;

    private boolean dragging = false;
    private float downX;
    private float downY;
    private float downTranslation;

    public SwipeLayout(Context context) {
        super(context);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        View bottom = getBottomView();
        if (bottom != null) {
            bottom.setVisibility(INVISIBLE);
        }
    }

    public void addSwipeListener(SimpleSwipeListener listener) {
        swipeListeners.add(listener);
    }

    /**
     * When false, drags are ignored and touches go on as if this were a plain FrameLayout.
     */
    public void setSwipeEnabled(boolean swipeEnabled) {
        this.swipeEnabled = swipeEnabled;
    }

    /**
     * Shows the bottom view, animated when smooth. Calling it again while open only puts the
     * surface back in its open place (nothing is reported twice).
     */
    public void open(boolean smooth) {
        if (getSurfaceView() == null) return;

        if (!opened) {
            opened = true;
            getBottomView().setVisibility(VISIBLE);

            for (SimpleSwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onStartOpen(this);
            }
        }

        moveSurface(getOpenOffset(), smooth);
    }

    /**
     * Covers the bottom view again, animated when smooth.
     */
    public void close(boolean smooth) {
        if (getSurfaceView() == null) return;

        if (opened) {
            opened = false;

            for (SimpleSwipeListener listener : new ArrayList<>(swipeListeners)) {
                listener.onStartClose(this);
            }
        }

        moveSurface(0, smooth);
    }

    private View getBottomView() {
        return getChildCount() >= 2 ? getChildAt(0) : null;
    }

    private View getSurfaceView() {
        return getChildCount() >= 2 ? getChildAt(getChildCount() - 1) : null;
    }

    private boolean canSwipe() {
        return swipeEnabled && getChildCount() >= 2;
    }

    /**
     * The surface's translation when open: minus the bottom view's width when the bottom view is
     * on the right (or fills the row), plus its width when it sits on the left.
     */
    private float getOpenOffset() {
        View bottom = getBottomView();
        if (bottom == null) return 0;

        boolean onLeft = bottom.getLeft() <= getPaddingLeft() && bottom.getRight() < getWidth() - getPaddingRight();

        return onLeft ? bottom.getWidth() : -bottom.getWidth();
    }

    private void moveSurface(float translation, boolean smooth) {
        View surface = getSurfaceView();

        surface.animate().cancel();

        if (smooth) {
            surface.animate().translationX(translation).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    hideBottomIfClosed();
                }
            }).start();
        } else {
            surface.setTranslationX(translation);
            hideBottomIfClosed();
        }
    }

    private void hideBottomIfClosed() {
        View bottom = getBottomView();

        if (!opened && !dragging && bottom != null) {
            bottom.setVisibility(INVISIBLE);
        }
    }

    // Touch handling

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onInterceptTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                // Takes the gesture from a child (e.g. a clickable surface) once it is a
                // horizontal drag.
                return startDragIfHorizontal(ev);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return false;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!canSwipe()) return super.onTouchEvent(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTouch(ev);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) startDragIfHorizontal(ev);
                if (dragging) drag(ev);
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    settle();
                } else {
                    tap();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    settle();
                }
                return true;
        }

        return true;
    }

    private void startTouch(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downTranslation = getSurfaceView().getTranslationX();
        dragging = false;
    }

    private boolean startDragIfHorizontal(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;

        if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
            dragging = true;

            // Keeps a scrolling parent (e.g. a ListView) from taking the rest of the gesture.
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }

            getSurfaceView().animate().cancel();
            getBottomView().setVisibility(VISIBLE);

            // Measured from here, so the surface does not jump by the slop.
            downX = ev.getX();
            downTranslation = getSurfaceView().getTranslationX();
        }

        return dragging;
    }

    private void drag(MotionEvent ev) {
        float openOffset = getOpenOffset();
        float translation = downTranslation + (ev.getX() - downX);

        if (openOffset < 0) {
            translation = Math.max(openOffset, Math.min(0, translation));
        } else {
            translation = Math.min(openOffset, Math.max(0, translation));
        }

        getSurfaceView().setTranslationX(translation);
    }

    /**
     * After a drag: open when the surface has moved more than half way, otherwise close.
     */
    private void settle() {
        float openOffset = getOpenOffset();

        if (openOffset != 0 && Math.abs(getSurfaceView().getTranslationX()) > Math.abs(openOffset) / 2) {
            open(true);
        } else {
            close(true);
        }
    }

    /**
     * A tap without a drag: closes an open layout; otherwise reports an item click to the
     * AdapterView holding this row, or a click on this layout when there is none.
     */
    private void tap() {
        if (opened) {
            close(true);
            return;
        }

        View child = this;
        ViewParent parent = getParent();

        while (parent instanceof View) {
            if (parent instanceof AdapterView) {
                AdapterView<?> adapterView = (AdapterView<?>) parent;
                int position = adapterView.getPositionForView(child);

                if (position != AdapterView.INVALID_POSITION) {
                    adapterView.performItemClick(child, position, adapterView.getItemIdAtPosition(position));
                }
                return;
            }

            child = (View) parent;
            parent = parent.getParent();
        }

        performClick();
    }
}
