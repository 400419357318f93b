/*
 * A RecyclerView that clears its adapter whenever it is detached from the window, so the adapter
 * and its views are released with it.
 */
package com.ixlerel.dev6308.app609973;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes the current child views and recycles them, so no view holds on to
        // the old adapter.
        swapAdapter(null, true);
    }
}
