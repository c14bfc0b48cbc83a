// Small working replacement for a drag-to-reorder layout library that no registry here serves,
// written from its one caller, ActivityDocksOrder.
package com.jmedeisis.draglinearlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * A vertical LinearLayout whose draggable children the user moves by their handles. Dragging a
 * child past half of a neighbour swaps the two and reports the swap.
 */
public class DragLinearLayout extends LinearLayout {

    public interface OnViewSwapListener {
        /**
         * firstView is the dragged view and firstPosition its position before the swap.
         */
        void onSwap(View firstView, int firstPosition, View secondView, int secondPosition);
    }

    private OnViewSwapListener swapListener;
    private final Set<View> draggableChildren = new HashSet<>();

    public DragLinearLayout(Context context) {
        this(context, null);
    }

    public DragLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnViewSwapListener(OnViewSwapListener swapListener) {
        this.swapListener = swapListener;
    }

    /**
     * Removing all the views also drops their drag registrations, so a child added back drags only
     * once it is made draggable again.
     */
    @Override
    public void removeAllViews() {
        super.removeAllViews();
        draggableChildren.clear();
    }

    /**
     * A touch that does not move past the touch slop is left to the handle's own clicks.
     */
    public void setViewDraggable(final View child, View handle) {
        final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        draggableChildren.add(child);
        handle.setOnTouchListener(new OnTouchListener() {
            private float startY;
            private boolean dragging;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!draggableChildren.contains(child)) {
                    return false;
                }
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // The handle keeps the gesture, so a scrolling parent does not take it.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        startY = event.getRawY();
                        dragging = false;
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        float offset = event.getRawY() - startY;
                        if (!dragging && Math.abs(offset) > touchSlop) {
                            dragging = true;
                            v.cancelLongPress();
                        }
                        if (dragging) {
                            startY += swapPast(child, offset);
                            child.setTranslationY(event.getRawY() - startY);
                        }
                        return dragging;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        child.setTranslationY(0);
                        return dragging;
                }
                return false;
            }
        });
    }

    /**
     * Swaps the dragged child with the neighbour it has moved past, if any, by moving the
     * neighbour, and returns how far the child's slot moved.
     */
    private float swapPast(View child, float offset) {
        int position = indexOfChild(child);
        int neighbourPosition = offset > 0 ? position + 1 : position - 1;
        if (position < 0 || neighbourPosition < 0 || neighbourPosition >= getChildCount()) {
            return 0;
        }
        View neighbour = getChildAt(neighbourPosition);
        if (Math.abs(offset) < neighbour.getHeight() / 2f) {
            return 0;
        }
        removeViewAt(neighbourPosition);
        addView(neighbour, position);
        if (swapListener != null) {
            swapListener.onSwap(child, position, neighbour, neighbourPosition);
        }
        return offset > 0 ? neighbour.getHeight() : -neighbour.getHeight();
    }
}
