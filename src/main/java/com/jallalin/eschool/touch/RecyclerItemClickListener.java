/*
 * Turns touches on a RecyclerView into item tap and long-press callbacks. onInterceptTouchEvent
 * records the child under each event and feeds the event to a GestureDetector. A completed single
 * tap reports onItemClick at once. A long press is reported later by the detector, using the child
 * and RecyclerView recorded from the latest event.
 */
package com.jallalin.eschool.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds support for tap and long-tap listeners to RecyclerView list items.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private OnItemClickListener listener;
    private GestureDetector gestureDetector;
    private View childView;
    private RecyclerView recyclerView;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, OnItemClickListener onItemClickListener) {
        listener = onItemClickListener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                super.onLongPress(e);
                if (childView != null && listener != null) {
                    listener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                }
            }

            // Returning true makes gestureDetector.onTouchEvent report the finger-up of a single
            // tap, and that is what triggers onItemClick.
            @Override
            public boolean onSingleTapUp(MotionEvent e) { return true; }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
        this.recyclerView = recyclerView;

        if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
        }

        // Never intercepts, so scrolling and the items' own touch handling continue.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {}

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
}
