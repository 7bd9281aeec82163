/*
 * Watches the touches on their way to a RecyclerView without taking them, passing each one to a
 * GestureDetector whose listener answers true only on single-tap-up. When that happens over a
 * child view, the row and its adapter position go to the OnItemClickListener.
 * onInterceptTouchEvent always returns false, so the list still scrolls and its children still get
 * their own touches. The other two callbacks do nothing.
 */
package pl.com.valrerio.ashley.custom;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a single tap on a row of a RecyclerView into onItemClick with the row and its adapter
 * position. Scrolls and long presses are not taps.
 */
public class CustomRecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public CustomRecyclerItemClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Every other SimpleOnGestureListener callback keeps its false default, so
                // gestureDetector.onTouchEvent returns true only for the up event of a tap.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {
        // The row is looked up for every event, but it is used only when the detector reports a
        // tap; a tap on empty space between rows has no child and is ignored.
        View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
        // The detector sees every event, so it can tell a tap from the start of a scroll.
        if (gestureDetector.onTouchEvent(e) && child != null) {
            // getChildAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row's adapter
            // position is not known, and that value reaches the listener unchanged.
            listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
